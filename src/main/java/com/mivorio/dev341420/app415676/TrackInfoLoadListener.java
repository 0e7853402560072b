/*
 * Callback run when a track-info lookup finishes: title and description come from the AudioItem,
 * and artist, album and year come from the TrackInfo, or are empty strings when it is null. It
 * then applies the view, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio47021 activity;

    final AudioItem item;

    TrackInfoLoadListener(Audio47021 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio47021.dismissTrackInfoLoading(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio47021.applyTrackInfoView(this.activity);
        this.activity.showingTrackInfo = true;
        Audio47021.clearTrackInfoFields(this.activity);
        this.activity.showDialog(2);
    }
}
