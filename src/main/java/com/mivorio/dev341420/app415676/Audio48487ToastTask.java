/*
 * Ends a failed track info lookup: dialog 3 is removed and a long toast (duration 1) tells the
 * user.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class  Audio48487ToastTask implements Runnable {

final Audio48487 owner;

     Audio48487ToastTask(Audio48487 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        int id = R.string.unable_to_get_track_info;
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, id, 1).show();
    }

}
