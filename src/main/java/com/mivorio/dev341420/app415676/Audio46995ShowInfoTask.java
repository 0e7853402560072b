/*
 * Runnable that fills the Audio46995 screen's track-info fields from one row's item, using its
 * title and description and leaving artist, album, year and trackInfoShoutcast blank, then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class Audio46995ShowInfoTask
    implements Runnable
{

    Audio46995ShowInfoTask(Audio46995 audio46995, AudioItem audioitem)
    {
        audio = audio46995;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after all six fields are set.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio46995 audio;
    final AudioItem item;
}
