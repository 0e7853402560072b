package com.mivorio.dev341420.app415676;

final class  Audio48487TrackInfoListener implements TrackInfoListener {

final Audio48487 this$0;
    final AudioItem val$item;

     Audio48487TrackInfoListener(Audio48487 paramAudio48487, AudioItem paramAudioItem)
    {
        this.this$0 = paramAudio48487;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.restoreAutoSleep();
        Audio48487 localAudio48487 = this.this$0;
        String str1 = this.val$item.title;
        // The title always comes from the item, even when track info is available.
        localAudio48487.trackInfoTitle = str1;
        if (paramTrackInfo != null)
        {
            Audio48487 localAudio48487a = this.this$0;
            String str2 = paramTrackInfo.artist;
            localAudio48487a.trackInfoArtist = str2;
            Audio48487 localAudio48487b = this.this$0;
            String str3 = paramTrackInfo.album;
            localAudio48487b.trackInfoAlbum = str3;
            Audio48487 localAudio48487c = this.this$0;
            String str4 = paramTrackInfo.genre;
            localAudio48487c.trackInfoGenre = str4;
        }
        else
        {
            // With no track info, the fields are cleared so the dialog shows no values left from
            // an earlier track.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        // The year is cleared in every case.
        this.this$0.trackInfoYear = "";
        Audio48487 localAudio48487d = this.this$0;
        String str5 = this.val$item.uri;
        localAudio48487d.trackInfoUrl = str5;
        this.this$0.showTrackInfoDialog();
        // The flag is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.updateOptionItemsVisibility();
        this.this$0.showDialog(2);
    }

}
