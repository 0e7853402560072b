/*
 * Fills Audio48540's info fields from a tag lookup for one item, taking the title and description
 * from the item, and shows them in dialog 2 through showTrackInfoRows.
 */
package com.mivorio.dev341420.app415676;

final class Audio48540TrackInfoListener
    implements TrackInfoListener
{
    final Audio48540 owner;
    final AudioItem item;

    Audio48540TrackInfoListener(Audio48540 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.restoreAutoSleep();
        owner.infoTitle = item.title;
        // A null result blanks artist, album and genre, giving the same rows as
        // Audio48540ShowInfoTask.
        if(trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // Blank here; only showTrackInfo puts a live stream's status in it.
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.showTrackInfoDialog();
        // The loaded flag is set before updateOptionItemsVisibility and before dialog 2 is shown.
        owner.trackInfoLoaded = true;
        owner.updateOptionItemsVisibility();
        owner.showDialog(2);
    }
}
