/*
 * Closes dialog 3 on the Audio47251 screen and shows a long toast saying the track info could not
 * be got.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Audio47251ToastTask implements Runnable {
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    Audio47251ToastTask(Audio47251 audio47251) {
        this.outer = audio47251;
    }
    final Audio47251 outer;
}
