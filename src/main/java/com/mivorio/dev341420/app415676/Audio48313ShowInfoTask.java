/*
 * Fills the Audio48313 screen's track fields after deleteTrackInfoFile and deleteTrackImageFile,
 * using one row's title and description and leaving artist, album, year and trackShoutcast blank,
 * then calls createDownloadDialog, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class Audio48313ShowInfoTask
  implements Runnable
{
  final Audio48313 activity;
  final AudioItem item;

  Audio48313ShowInfoTask(Audio48313 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.deleteTrackInfoFile();
    this.activity.deleteTrackImageFile();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.createDownloadDialog();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
