package com.mivorio.dev341420.app415676;

final class Audio48540ShowInfoTask
    implements Runnable
{

    final Audio48540 this$0;
    final AudioItem val$ai;

    Audio48540ShowInfoTask(Audio48540 audio, AudioItem item)
    {
        this$0 = audio;
        val$ai = item;
    }

    @Override
    public final void run()
    {
        // Gives the same blank metadata as a null trackInfo, but here updateOptionItemsVisibility
        // runs before the fields are filled.
        this$0.removeDialog(3);
        this$0.restoreAutoSleep();
        this$0.updateOptionItemsVisibility();
        this$0.infoTitle = val$ai.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$ai.description;
        this$0.showTrackInfoDialog();
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }
}
