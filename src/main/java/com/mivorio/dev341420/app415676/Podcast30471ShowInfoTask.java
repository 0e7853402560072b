/*
 * Shows dialog 2 from the item alone, with its title and description and blanks for artist, album,
 * year and shoutcast.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30471ShowInfoTask implements Runnable {
    final Podcast30471 owner;
    final AudioItem item;
    
     Podcast30471ShowInfoTask(Podcast30471 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Here prepareTrackInfo runs before the fields are filled, while updateTrackInfoViews
        // waits until they are all set.
        this.owner.prepareTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
