/*
 * Shows a lookup result in dialog 2. First it closes dialog 3 and calls cancelTrackInfoLookup,
 * then it fills the track fields from the item and the result.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30473TrackInfoListener
implements TrackInfoListener {
    final Podcast30473 outer;
    final AudioItem item;

    Podcast30473TrackInfoListener(Podcast30473 podcast30473, AudioItem audioItem) {
        this.outer = podcast30473;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.cancelTrackInfoLookup();
        this.outer.trackTitle = this.item.title;
        // When trackInfo is null, artist, album and year are set to empty strings.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        // The views are refreshed once all fields are set, and before the dialog is prepared and
        // shown.
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
