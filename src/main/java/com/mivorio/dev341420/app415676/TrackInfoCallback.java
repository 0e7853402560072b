/*
 * Listener that dismisses dialog 3 and fills the owner's track fields, taking title and
 * description from the item and artist, album and year from the received info, or empty strings
 * when it is null, then shows dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class TrackInfoCallback implements TrackInfoListener {
  final Audio47133 owner;
  final AudioItem item;
  TrackInfoCallback(Audio47133 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackTitle = item.title;
    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    }
    else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.updateListingPos();
    owner.showingTrackInfo = true;
    // Refreshes only after every field is set, so the shown info matches this track.
    owner.refreshTrackInfo();
    owner.showDialog(2);
  }
}
