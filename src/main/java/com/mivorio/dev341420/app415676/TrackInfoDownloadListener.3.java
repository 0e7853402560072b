/*
 * Passes a finished download for one audio item to its owner's track info display. On error code
 * -3 or -1 it keeps the returned data in the owner's lastBadHtml, and it ignores all other errors.
 */
package com.mivorio.dev341420.app415676;

final class TrackInfoDownloadListener implements DownloadListener2 {
    final Podcast30474 owner;
    final AudioItem item;
    TrackInfoDownloadListener(Podcast30474 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(TrackResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String data, int error) {
        if (error == -3 || error == -1) {
            owner.lastBadHtml = data;
        }
    }
}
