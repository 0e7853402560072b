/*
 * Ends a failed track info lookup: dialog 3 is removed and a long toast reports that the info
 * could not be got.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Audio49252ToastTask implements Runnable {
    final Audio49252 owner;

    Audio49252ToastTask(Audio49252 audio49252) {
        owner = audio49252;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
