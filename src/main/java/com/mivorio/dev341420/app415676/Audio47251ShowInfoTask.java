/*
 * Shows dialog 2 for a track with only its item's title and description, and clears the running
 * lookup task and pending item first.
 */
package com.mivorio.dev341420.app415676;

final class Audio47251ShowInfoTask implements Runnable {
    @Override
    public final void run() {
        // Same result as the track-info listener, but every lookup field is blanked.
        this.outer.removeDialog(3);
        // Both are cleared before the fields are filled, the same way the track-info listener
        // clears them.
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Resets the stored scroll position to 0, as the track-info listener does.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
    Audio47251ShowInfoTask(Audio47251 audio47251, AudioItem audioItem) {
        this.outer = audio47251;
        this.item = audioItem;
    }
    final Audio47251 outer;
    final AudioItem item;
}
