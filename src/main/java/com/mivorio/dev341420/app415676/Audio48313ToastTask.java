/*
 * Closes dialog 3 on the Audio48313 screen and shows a toast saying no track info was got.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Audio48313ToastTask
  implements Runnable
{
  final Audio48313 activity;

  Audio48313ToastTask(Audio48313 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
