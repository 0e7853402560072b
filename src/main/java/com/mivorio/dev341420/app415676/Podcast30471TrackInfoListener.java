package com.mivorio.dev341420.app415676;

final class Podcast30471TrackInfoListener implements TrackInfoListener {
    final Podcast30471 this$0;
    final AudioItem val$item;
    
     Podcast30471TrackInfoListener(Podcast30471 var1, AudioItem var2) {
        this.this$0 = var1;
        this.val$item = var2;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so they never appear together.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year are blanked. Title and description always
        // come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        // Views are updated before the flag is set and the dialog is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfo();
        this.this$0.showDialog(2);
    }
}
