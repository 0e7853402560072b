package com.mivorio.dev341420.app415676;

final class Audio49252TrackInfoListener implements TrackInfoListener {
    final Audio49252 this$0;
    final AudioItem current;

    Audio49252TrackInfoListener(Audio49252 audio49252, AudioItem audioitem) {
        this$0 = audio49252;
        current = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item captured at construction, and a null trackinfo leaves artist, album and year empty.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = current.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = current.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfo();
        this$0.showDialog(2);
    }
}
