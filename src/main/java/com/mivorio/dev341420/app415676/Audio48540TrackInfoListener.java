package com.mivorio.dev341420.app415676;

final class Audio48540TrackInfoListener
    implements TrackInfoListener
{
    final Audio48540 this$0;
    final AudioItem val$ai;

    Audio48540TrackInfoListener(Audio48540 audio, AudioItem item)
    {
        this$0 = audio;
        val$ai = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.restoreAutoSleep();
        this$0.infoTitle = val$ai.title;
        // When trackInfo is null, artist, album and genre become empty strings rather than null.
        if(trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$ai.description;
        this$0.showTrackInfoDialog();
        // The loaded flag is set before updateOptionItemsVisibility and before dialog 2 is shown.
        this$0.trackInfoLoaded = true;
        this$0.updateOptionItemsVisibility();
        this$0.showDialog(2);
    }
}
