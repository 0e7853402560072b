/*
 * Shows dialog 2 for an item without a tag lookup: the title and description come from the item,
 * and artist, album, year and shoutcast are blanked.
 */
package com.mivorio.dev341420.app415676;

final class Audio49252ShowInfoTask implements Runnable {
    final Audio49252 owner;
    final AudioItem current;

    Audio49252ShowInfoTask(Audio49252 audio49252, AudioItem audioitem) {
        owner = audio49252;
        current = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Runs before the fields are set, whereas the track info listener calls it after
        // showingTrackInfo.
        owner.prepareTrackInfo();
        owner.trackInfoTitle = current.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = current.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
