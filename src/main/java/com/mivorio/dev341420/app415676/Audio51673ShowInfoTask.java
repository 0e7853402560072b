/*
 * Shows dialog 2 for one captured item with only its title and description, after removing dialog
 * 3 and clearing the owner's two lookup references.
 */
package com.mivorio.dev341420.app415676;

final class Audio51673ShowInfoTask implements Runnable {
    final Audio51673 audio;
    final AudioItem item;

    Audio51673ShowInfoTask(Audio51673 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The stored scroll offset goes back to 0 each time, so no earlier track's position
        // carries over.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
