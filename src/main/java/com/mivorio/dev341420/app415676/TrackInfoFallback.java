/*
 * Shows the track info dialog using only the item's own title and source: it closes dialog 3, ends
 * the pending request, blanks the tag fields, refreshes the views, marks the info as loaded and
 * opens dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class TrackInfoFallback implements Runnable {

  final Audio47347 activity;

  final AudioItem item;

  TrackInfoFallback(Audio47347 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audio47347.finishTrackInfoRequest(this.activity);
    Audio47347.prepareTrackInfoDialog(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.infoTitle = "";
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoComment = "";
    this.activity.trackSource = this.item.source;
    Audio47347.updateTrackInfoViews(this.activity);
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
  }
}
