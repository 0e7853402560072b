/*
 * Opens track-info dialog 2 for an item using only its title and description, after removing
 * dialog 3 and clearing the owner's pending task and item; artist, album, year and shoutcast are
 * blanked and the scroll is reset.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30465ShowInfoTask implements Runnable
{
    final Podcast30465 owner;
    final AudioItem item;

    Podcast30465ShowInfoTask(Podcast30465 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;

        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
