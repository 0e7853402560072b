/*
 * Shows the tags read for one Audio48415 row in dialog 2: the lookup ends, the fields take the
 * row's title, description and tags, and the dialog opens at its top.
 */
package com.mivorio.dev341420.app415676;

final class Audio48415TrackInfoListener
  implements TrackInfoListener
{
  final Audio48415 owner;
  final AudioItem item;

  Audio48415TrackInfoListener(Audio48415 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    owner.clearTrackInfo();
    this.owner.trackTitle = item.title;
    // A null TrackInfo blanks artist, album and year, so their rows are hidden.
    if (info != null)
    {
      this.owner.trackArtist = info.artist;
      this.owner.trackAlbum = info.album;
      this.owner.trackYear = info.year;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = item.description;
    owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
