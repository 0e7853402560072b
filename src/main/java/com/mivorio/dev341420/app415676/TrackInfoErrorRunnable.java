/*
 * Runnable that dismisses the owner's dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio47133 owner;
  TrackInfoErrorRunnable(Audio47133 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
