/*
 * Fills the track info dialog from a TrackInfo result: title and description always come from the
 * AudioItem, artist, album and year from info, and shoutcast is cleared before dialog 2 is shown.
 */
package com.mivorio.dev341420.app415676;

final class TrackInfoCallback implements TrackInfoListener
{
    final Audio47332 audio;
    final AudioItem item;

    TrackInfoCallback(Audio47332 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackTitle = this.item.title;

        // A null info still shows the dialog, with artist, album and year left blank.
        if (info != null)
        {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackYear = info.year;
        }
        else
        {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }

        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // Unlike ShowTrackInfoTask, the dialog is prepared only after the fields are set and the
        // views refreshed.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
