/*
 * Runnable that removes dialog 3, then shows dialog 2 filled from the AudioItem alone: title and
 * description come from the item and artist, album, year and shoutcast are cleared.
 */
package com.mivorio.dev341420.app415676;

final class ShowTrackInfoTask implements Runnable
{
    final Audio47332 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio47332 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // All fields and views are updated and showingTrackInfo set before the dialog is shown.
        this.audio.showDialog(2);
    }
}
