/*
 * Shows one Audio48415 row's own title and description in dialog 2 from its top, after ending the
 * lookup; empty fields are hidden, and showTrackInfo runs it before adding the stream's title and
 * status.
 */
package com.mivorio.dev341420.app415676;

final class Audio48415ShowInfoTask
  implements Runnable
{
  final Audio48415 owner;
  final AudioItem item;

  Audio48415ShowInfoTask(Audio48415 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
