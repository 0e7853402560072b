/*
 * Ends a failed track info lookup by removing dialog 3 and showing a long toast; no other state
 * changes.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Audio48540ToastTask
    implements Runnable
{

    final Audio48540 owner;

    Audio48540ToastTask(Audio48540 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
