/*
 * Shows track info built only from the item's own title and description, blanking artist, album,
 * year and shoutcast, then refreshes the views, marks info as showing and opens dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class TrackInfoFallbackTask implements Runnable {
    final Podcast30474 owner;
    final AudioItem item;
    TrackInfoFallbackTask(Podcast30474 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here notifyTrackInfoChanged runs before the fields are filled, unlike in
        // TrackInfoLoadListener.
        owner.notifyTrackInfoChanged();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
