/*
 * Passes a fetched track result on to showTrackInfo together with its item.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30471DownloadListener implements Downloader.DownloadListener2 {
    final Podcast30471 owner;
    final AudioItem item;
    
     Podcast30471DownloadListener(Podcast30471 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackResult trackResult) {
        this.owner.showTrackInfo(this.item, trackResult);
    }
    
    @Override
    public final void onError(String string, int n) {
        // Both branches do the same thing: ERROR_NOT_STATUS_PAGE and ERROR_UNREACHABLE keep the
        // string in lastBadHtml. Any other code leaves it unchanged.
        if (n == Downloader.ERROR_NOT_STATUS_PAGE) {
            this.owner.lastBadHtml = string;
        } else if (n == Downloader.ERROR_UNREACHABLE) {
            this.owner.lastBadHtml = string;
        }
    }
}
