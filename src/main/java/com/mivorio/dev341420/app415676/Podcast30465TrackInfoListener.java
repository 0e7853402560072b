/*
 * Takes the result of a track-info lookup for one item, fills the owner's info fields from it and
 * from the item, clears the pending task and item, and then opens dialog 2, so all fields are set
 * before showDialog is called.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30465TrackInfoListener implements TrackInfoListener
{
    final Podcast30465 owner;
    final AudioItem item;

    Podcast30465TrackInfoListener(Podcast30465 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.infoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty rather
        // than left over from an earlier item.
        if (info != null)
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        owner.infoShoutcast = "";
        owner.infoDescription = item.description;

        owner.infoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
