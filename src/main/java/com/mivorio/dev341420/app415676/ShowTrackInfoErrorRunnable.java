/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
    final Audio47377 owner;
    
    ShowTrackInfoErrorRunnable(Audio47377 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        
        // Say we can't get the track info
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
