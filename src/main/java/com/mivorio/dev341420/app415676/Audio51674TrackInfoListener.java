package com.mivorio.dev341420.app415676;

final class Audio51674TrackInfoListener implements TrackInfoListener {
    final Audio51674 this$0;
    final AudioItem item;

    Audio51674TrackInfoListener(final Audio51674 self, final AudioItem pItem) {
        this.this$0 = self;
        this.item = pItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo pTrackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.restoreAutoSleep();
        // Title and url always come from the item. Only artist, album and genre come from the
        // lookup.
        this.this$0.trackInfoTitle = this.item.title;
        if (pTrackInfo != null) {
            this.this$0.trackInfoArtist = pTrackInfo.artist;
            this.this$0.trackInfoAlbum = pTrackInfo.album;
            this.this$0.trackInfoGenre = pTrackInfo.genre;
        } else {
            // Blanked on a null result so values from an earlier track are not shown. hasTrackInfo
            // is still set to true.
            this.this$0.trackInfoGenre = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoArtist = "";
        }

        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoUrl = this.item.uri;
        this.this$0.showTrackInfoDialog();
        this.this$0.hasTrackInfo = true;
        this.this$0.updateOptionItemsVisibility();
        this.this$0.showDialog(2);
    }
}
