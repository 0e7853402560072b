/*
 * Runnable that closes dialog 3 on its Podcast30471 owner, then shows a long toast on that owner
 * saying the track info could not be got.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Podcast30471ToastTask implements Runnable {
    final Podcast30471 owner;
    
     Podcast30471ToastTask(Podcast30471 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
