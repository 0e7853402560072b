package com.mivorio.dev341420.app415676;

final class Audio49252ShowInfoTask implements Runnable {
    final Audio49252 this$0;
    final AudioItem current;

    Audio49252ShowInfoTask(Audio49252 audio49252, AudioItem audioitem) {
        this$0 = audio49252;
        current = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, then dialog 2 is shown with only the captured item's title and
        // description. Artist, album, year and Shoutcast are blank.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfo();
        this$0.trackInfoTitle = current.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = current.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
