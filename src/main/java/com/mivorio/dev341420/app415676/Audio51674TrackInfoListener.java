/*
 * Fills Audio51674's info fields from a tag lookup for one item, with the title and url taken from
 * the item, and shows them in dialog 2 through showTrackInfoRows.
 */
package com.mivorio.dev341420.app415676;

final class Audio51674TrackInfoListener implements TrackInfoListener {
    final Audio51674 owner;
    final AudioItem item;

    Audio51674TrackInfoListener(final Audio51674 self, final AudioItem pItem) {
        this.owner = self;
        this.item = pItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo pTrackInfo) {
        this.owner.removeDialog(3);
        this.owner.restoreAutoSleep();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks genre, album and artist, matching Audio51674ShowInfoTask.
        if (pTrackInfo != null) {
            this.owner.trackInfoArtist = pTrackInfo.artist;
            this.owner.trackInfoAlbum = pTrackInfo.album;
            this.owner.trackInfoGenre = pTrackInfo.genre;
        } else {
            this.owner.trackInfoGenre = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoArtist = "";
        }

        this.owner.trackInfoComment = "";
        this.owner.trackInfoUrl = this.item.uri;
        this.owner.showTrackInfoDialog();
        // Set before the options menu is rebuilt; onTrackInfoClosed resets it to false.
        this.owner.hasTrackInfo = true;
        this.owner.updateOptionItemsVisibility();
        this.owner.showDialog(2);
    }
}
