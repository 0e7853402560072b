/*
 * Receives fetched track info for one item and shows it. It closes dialog 3, ends the pending
 * request, copies the title, artist and album from the info, blanks the comment, takes the track
 * title and source from the item, refreshes the views, marks the info as loaded and opens dialog
 * 2.
 */
package com.mivorio.dev341420.app415676;

final class TrackInfoReadyListener implements TrackInfoListener {

  final Audio47347 activity;

  final AudioItem item;

  TrackInfoReadyListener(Audio47347 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.activity.removeDialog(3);
    Audio47347.finishTrackInfoRequest(this.activity);
    this.activity.trackTitle = this.item.title;
    // A null info blanks the three tag fields, as the fallback path does.
    if(info != null) {
      this.activity.infoTitle = info.title;
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
    } else {
      this.activity.infoTitle = "";
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
    }

    this.activity.infoComment = "";
    this.activity.trackSource = this.item.source;
    Audio47347.updateTrackInfoViews(this.activity);
    this.activity.trackInfoLoaded = true;
    // Unlike the fallback, the dialog is prepared after the views are updated.
    Audio47347.prepareTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
