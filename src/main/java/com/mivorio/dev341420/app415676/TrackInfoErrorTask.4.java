/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string in a toast.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Podcast30474 owner;
    TrackInfoErrorTask(Podcast30474 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
