/*
 * Bound to one item, this listener passes a status lookup's outcome back to its Podcast30473
 * screen: a result goes to showTrackInfo with that item, and two failure codes leave the string in
 * lastBadHtml.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30473DownloadListener
implements Downloader.DownloadListener2 {
    final Podcast30473 outer;
    final AudioItem item;

    Podcast30473DownloadListener(Podcast30473 podcast30473, AudioItem audioItem) {
        this.outer = podcast30473;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // The captured item travels with the result, since TrackResult itself holds no item.
        this.outer.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 record the string in lastBadHtml. All other codes are ignored.
        if (n == Downloader.ERROR_NOT_STATUS_PAGE || n == Downloader.ERROR_UNREACHABLE) {
            this.outer.lastBadHtml = string;
        }
    }
}
