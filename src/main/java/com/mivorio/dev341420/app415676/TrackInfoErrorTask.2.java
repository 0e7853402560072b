/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio47332 audio;

    TrackInfoErrorTask(Audio47332 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
