/*
 * Runnable that swaps dialog 3 for dialog 2 on its Podcast30473 screen, showing only the captured
 * item's title and description with artist, album, year and shoutcast blanked.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30473ShowInfoTask
implements Runnable {
    final Podcast30473 outer;
    final AudioItem item;

    Podcast30473ShowInfoTask(Podcast30473 podcast30473, AudioItem audioItem) {
        this.outer = podcast30473;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.cancelTrackInfoLookup();
        this.outer.prepareTrackInfoDialog();
        // All six fields are written before updateTrackInfoViews, so the views never mix this item
        // with an earlier track.
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
