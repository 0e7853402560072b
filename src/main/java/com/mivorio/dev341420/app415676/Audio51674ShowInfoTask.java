package com.mivorio.dev341420.app415676;

/**
 * Leaves the same state as Audio51674TrackInfoListener with no track info: title and url come from
 * the item, the rest are blanked, and hasTrackInfo is set to true.
 */
final class Audio51674ShowInfoTask implements Runnable {
    final Audio51674 this$0;
    final AudioItem item;

    Audio51674ShowInfoTask(final Audio51674 self, final AudioItem pItem) {
        this.this$0 = self;
        this.item = pItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.restoreAutoSleep();
        this.this$0.updateOptionItemsVisibility();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoUrl = this.item.uri;
        this.this$0.showTrackInfoDialog();
        this.this$0.hasTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
