package com.mivorio.dev341420.app415676;

/**
 * Leaves the same state as Audio51674TrackInfoListener with no track info: title and url come from
 * the item, the rest are blanked, and hasTrackInfo is set to true.
 */
final class Audio51674ShowInfoTask implements Runnable {
    final Audio51674 owner;
    final AudioItem item;

    Audio51674ShowInfoTask(final Audio51674 self, final AudioItem pItem) {
        this.owner = self;
        this.item = pItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.restoreAutoSleep();
        this.owner.updateOptionItemsVisibility();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoUrl = this.item.uri;
        this.owner.showTrackInfoDialog();
        this.owner.hasTrackInfo = true;
        this.owner.showDialog(2);
    }
}
