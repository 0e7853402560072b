/*
 * Puts the tags read for one Audio46995 row into that screen's track-info fields, beside the row's
 * own title and description, then opens dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class Audio46995TrackInfoListener
    implements TrackInfoListener
{

    Audio46995TrackInfoListener(Audio46995 audio46995, AudioItem audioitem)
    {
        audio = audio46995;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo, as AssetInfoTask gives when no tag is read, blanks artist, album and
        // year; a TrackInfo from AssetInfoTask can still hold null for a tag the track lacks.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio46995 audio;
    final AudioItem item;
}
