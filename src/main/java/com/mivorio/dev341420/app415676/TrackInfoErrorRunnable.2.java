/*
 * Closes dialog 3 on the activity and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

  final Audio47347 activity;

  TrackInfoErrorRunnable(Audio47347 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
