/*
 * Ends a failed track info lookup by removing dialog 3 and showing a long toast (duration 1).
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Audio51674ToastTask implements Runnable {
    final Audio51674 owner;

    Audio51674ToastTask(final Audio51674 self) {
        this.owner = self;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
