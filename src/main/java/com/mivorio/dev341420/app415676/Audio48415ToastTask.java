/*
 * Closes dialog 3 on the Audio48415 screen and shows a toast saying no track info was got.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Audio48415ToastTask
  implements Runnable
{
  final Audio48415 owner;

  Audio48415ToastTask(Audio48415 audio)
  {
    owner = audio;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
