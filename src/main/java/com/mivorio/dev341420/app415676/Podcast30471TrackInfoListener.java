/*
 * Takes a lookup result and shows it in dialog 2. Title and description come from the item;
 * artist, album and year come from the result, or are blank when it is null.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30471TrackInfoListener implements TrackInfoListener {
    final Podcast30471 owner;
    final AudioItem item;
    
     Podcast30471TrackInfoListener(Podcast30471 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo yields empty strings, so the fields are never left null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // prepareTrackInfo runs only after the views are updated, then the dialog is shown.
        this.owner.prepareTrackInfo();
        this.owner.showDialog(2);
    }
}
