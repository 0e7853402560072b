/*
 * Ends a failed track info lookup by removing dialog 3 and showing a long toast.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Audio51673ToastTask implements Runnable {
    final Audio51673 audio;

    Audio51673ToastTask(Audio51673 audio) {
        this.audio = audio;
    }

    @Override
    final public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
