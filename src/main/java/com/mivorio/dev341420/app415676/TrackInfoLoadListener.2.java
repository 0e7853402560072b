/*
 * Takes resolved track info for one item and rebuilds the owner's fields. The title and
 * description come from the item, and artist, album and year come from the result. It then
 * refreshes the views, marks info as showing and opens dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Podcast30474 owner;
    final AudioItem item;
    TrackInfoLoadListener(Podcast30474 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo resolvedTrackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (resolvedTrackInfo != null) {
            owner.trackInfoArtist = resolvedTrackInfo.artist;
            owner.trackInfoAlbum = resolvedTrackInfo.album;
            owner.trackInfoYear = resolvedTrackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Runs only after every field is set and the views are updated.
        owner.notifyTrackInfoChanged();
        owner.showDialog(2);
    }
}
