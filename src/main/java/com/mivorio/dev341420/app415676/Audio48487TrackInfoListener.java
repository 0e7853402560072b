/*
 * Fills the owner's track info fields from a tag lookup result for one item and shows them in
 * dialog 2, with the title and uri taken from the item.
 */
package com.mivorio.dev341420.app415676;

final class  Audio48487TrackInfoListener implements TrackInfoListener {

final Audio48487 owner;
    final AudioItem item;

     Audio48487TrackInfoListener(Audio48487 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.owner.removeDialog(3);
        this.owner.restoreAutoSleep();
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and genre blank, the same as when no lookup is made.
        if (info != null)
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoGenre = info.genre;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        // Year stays blank even when a result is present.
        this.owner.trackInfoYear = "";
        this.owner.trackInfoUrl = this.item.uri;
        this.owner.showTrackInfoDialog();
        // Set before updateOptionItemsVisibility runs, the reverse of the show-info task's order.
        this.owner.showingTrackInfo = true;
        this.owner.updateOptionItemsVisibility();
        this.owner.showDialog(2);
    }

}
