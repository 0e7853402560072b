/*
 * Closes dialog 3 and tells the user in a toast that the track info could not be got.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

    final class Podcast30464ToastTask
        implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast30464ToastTask(Podcast30464 podcast30464)
    {
        outer = podcast30464;
    }

    final Podcast30464 outer;
}
