/*
 * Runnable that dismisses dialog 3, fills the owner's track fields from the item alone with
 * artist, album, year and shoutcast left empty, then shows dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class ResetTrackInfoRunnable implements Runnable {
  final Audio47133 owner;
  final AudioItem item;
  ResetTrackInfoRunnable(Audio47133 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.refreshTrackInfo();
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.updateListingPos();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
