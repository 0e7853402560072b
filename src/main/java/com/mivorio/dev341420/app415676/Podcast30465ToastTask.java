/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Podcast30465ToastTask implements Runnable
{
    final Podcast30465 owner;

    Podcast30465ToastTask(Podcast30465 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
