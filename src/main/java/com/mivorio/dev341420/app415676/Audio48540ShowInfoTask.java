package com.mivorio.dev341420.app415676;

final class Audio48540ShowInfoTask
    implements Runnable
{

    final Audio48540 owner;
    final AudioItem item;

    Audio48540ShowInfoTask(Audio48540 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Gives the same blank metadata as a null trackInfo, but here updateOptionItemsVisibility
        // runs before the fields are filled.
        owner.removeDialog(3);
        owner.restoreAutoSleep();
        owner.updateOptionItemsVisibility();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.showTrackInfoDialog();
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
