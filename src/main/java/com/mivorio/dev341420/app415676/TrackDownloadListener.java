/*
 * Download callback that passes each TrackResult to Audio47021.showTrackInfo, and stores the URL
 * as the activity's lastBadUrl when the status code is -3 or -1; other codes are ignored.
 */
package com.mivorio.dev341420.app415676;

final class TrackDownloadListener implements Downloader.DownloadListener2 {
    final Audio47021 activity;
    final AudioItem item;

    TrackDownloadListener(Audio47021 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
         Audio47021.showTrackInfo(this.activity, this.item, result);
    }

    @Override
    public final void onStatus(String url, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBadUrl = url;
        }

    }
}
