/*
 * Fills Audio51673's info fields from a tag lookup for one item and shows dialog 2, clearing the
 * lookup's task references itself.
 */
package com.mivorio.dev341420.app415676;

final class Audio51673TrackInfoListener implements TrackInfoListener {
    final Audio51673 audio;
    final AudioItem item;

    Audio51673TrackInfoListener(Audio51673 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        // Hide the progress dialog and show the track info dialog.
        audio.removeDialog(3);
        // The lookup's task is dropped here directly, and gettingTrackInfo is cleared just before
        // dialog 2 is shown.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year; shoutcast is blank either way.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position starts again at 0 for each result shown.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
    }
}
