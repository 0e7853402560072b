/*
 * Fills Audio49252's info fields from a tag lookup for one item and shows dialog 2; here the year
 * comes from the result.
 */
package com.mivorio.dev341420.app415676;

final class Audio49252TrackInfoListener implements TrackInfoListener {
    final Audio49252 owner;
    final AudioItem current;

    Audio49252TrackInfoListener(Audio49252 audio49252, AudioItem audioitem) {
        owner = audio49252;
        current = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = current.title;
        // With a null result, artist, album and year are blank, as the show-info task leaves them.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = current.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Called after showingTrackInfo is set and just before dialog 2 is shown.
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
