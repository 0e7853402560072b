package com.mivorio.dev341420.app415676;

final class Audio47251DownloadListener implements Downloader.DownloadListener2 {
    @Override
    public final void onResult(TrackResult trackResult) {
        // Passes the result on with the item this lookup was created for.
        this.outer.showTrackInfo(item, trackResult);
    }
    @Override
    public final void onError(String url, int code) {
        // Only these two failure codes keep the url, so the next lookup of it is skipped.
        if(code != Downloader.ERROR_NOT_STATUS_PAGE && code != Downloader.ERROR_UNREACHABLE) {
            return;
        }
        // Overwrites any url kept from an earlier failure.
        this.outer.lastBadHtml = url;
    }
    Audio47251DownloadListener(Audio47251 audio47251, AudioItem audioItem) {
        this.outer = audio47251;
        this.item = audioItem;
    }
    final Audio47251 outer;
    final AudioItem item;
}
