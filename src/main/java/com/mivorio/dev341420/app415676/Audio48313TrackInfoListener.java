/*
 * Puts the tags read for one Audio48313 row into that screen's track fields, beside the row's
 * title and description, then calls createDownloadDialog and opens dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class Audio48313TrackInfoListener
  implements TrackInfoListener
{
  final Audio48313 activity;
  final AudioItem item;

  Audio48313TrackInfoListener(Audio48313 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.deleteTrackInfoFile();
    this.activity.trackTitle = this.item.title;
    // A null TrackInfo blanks artist, album and year; one from AssetInfoTask may hold null for a
    // missing tag.
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackYear = info.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.createDownloadDialog();
    this.activity.showingTrackInfo = true;
    this.activity.deleteTrackImageFile();
    this.activity.showDialog(2);
  }
}
