/*
 * Runs when a track-info lookup fails: it removes dialog 3 and shows a long toast instead of
 * opening dialog 2.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Audio46995ToastTask
    implements Runnable
{

    Audio46995ToastTask(Audio46995 audio46995)
    {
        audio = audio46995;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio46995 audio;
}
