package com.mivorio.dev341420.app415676;

final class Podcast30471ShowInfoTask implements Runnable {
    final Podcast30471 this$0;
    final AudioItem val$item;
    
     Podcast30471ShowInfoTask(Podcast30471 var1, AudioItem var2) {
        this.this$0 = var1;
        this.val$item = var2;
    }
    
    /**
     * Shows the same fields as with null track info, but prepareTrackInfo runs before the fields
     * are filled rather than after.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
