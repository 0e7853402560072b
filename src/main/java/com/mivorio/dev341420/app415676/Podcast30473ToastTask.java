/*
 * Closes dialog 3 and shows a long toast (duration 1) saying the track info could not be got.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Podcast30473ToastTask
implements Runnable {
    final Podcast30473 outer;

    Podcast30473ToastTask(Podcast30473 podcast30473) {
        this.outer = podcast30473;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
