package com.mivorio.dev341420.app415676;

/**
 * Forwards a result to the screen for the captured item.
 */
final class Podcast30471DownloadListener implements Downloader.DownloadListener2 {
    final Podcast30471 this$0;
    final AudioItem val$item;
    
     Podcast30471DownloadListener(Podcast30471 var1, AudioItem var2) {
        this.this$0 = var1;
        this.val$item = var2;
    }
    
    @Override
    public final void onResult(TrackResult trackResult) {
        this.this$0.showTrackInfo(this.val$item, trackResult);
    }
    
    @Override
    public final void onError(String string, int n) {
        // Codes -3 and -1 both keep the text in lastBadHtml. Any other code is dropped.
        if (n == -3) {
            this.this$0.lastBadHtml = string;
        } else if (n == -1) {
            this.this$0.lastBadHtml = string;
        }
    }
}
