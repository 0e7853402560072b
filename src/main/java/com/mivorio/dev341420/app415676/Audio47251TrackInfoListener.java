/*
 * Puts the tags read for one Audio47251 row into that screen's track-info fields, beside the row's
 * title and description, clears trackInfoTask and pendingTrackInfoItem, resets trackInfoScrollY to
 * 0 and opens dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class Audio47251TrackInfoListener implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year; one from AssetInfoTask may still hold
        // null for a tag the track lacks.
        if(trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackInfoItem = null;
        this.outer.showDialog(2);
    }
    Audio47251TrackInfoListener(Audio47251 audio47251, AudioItem audioItem) {
        this.outer = audio47251;
        this.item = audioItem;
    }
    final Audio47251 outer;
    final AudioItem item;
}
