/*
 * Shows dialog 2 for a track without a tag lookup: the title and uri come from the item, artist,
 * album, genre and year are blanked, and the flag is set before dialog 2 opens.
 */
package com.mivorio.dev341420.app415676;

final class  Audio48487ShowInfoTask implements Runnable {

final Audio48487 owner;
    final AudioItem item;

     Audio48487ShowInfoTask(Audio48487 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.restoreAutoSleep();
        // Runs before the fields are filled, the reverse of the track info listener's order.
        this.owner.updateOptionItemsVisibility();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoUrl = this.item.uri;
        this.owner.showTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

}
