package com.mivorio.dev341420.app415676;

final class  Audio48487ShowInfoTask implements Runnable {

final Audio48487 this$0;
    final AudioItem val$item;

     Audio48487ShowInfoTask(Audio48487 paramAudio48487, AudioItem paramAudioItem)
    {
        this.this$0 = paramAudio48487;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        // Same steps as the track-info callback, but with no track info. Only the title and url
        // are taken from the item.
        this.this$0.removeDialog(3);
        this.this$0.restoreAutoSleep();
        this.this$0.updateOptionItemsVisibility();
        Audio48487 localAudio48487 = this.this$0;
        String str = this.val$item.title;
        localAudio48487.trackInfoTitle = str;
        // Cleared so the dialog shows no values left from an earlier track.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoYear = "";
        Audio48487 localAudio48487a = this.this$0;
        String str2 = this.val$item.uri;
        localAudio48487a.trackInfoUrl = str2;
        this.this$0.showTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

}
