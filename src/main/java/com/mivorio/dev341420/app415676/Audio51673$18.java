package com.mivorio.dev341420.app415676;

final class Audio51673$18 implements Runnable {
    final Audio51673 audio;
    final AudioItem item;

    Audio51673$18(Audio51673 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void run() {
        audio.removeDialog(3);
        Audio51673.access$5300(audio);
        Audio51673.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio51673.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
