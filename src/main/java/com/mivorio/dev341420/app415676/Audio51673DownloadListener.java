/*
 * Hands a stream status result to Audio51673.showTrackInfo, or keeps the address of a failed
 * status request.
 */
package com.mivorio.dev341420.app415676;

final class Audio51673DownloadListener implements Downloader.DownloadListener2 {
    final Audio51673 audio;
    final AudioItem item;

    Audio51673DownloadListener(Audio51673 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void onResult(TrackResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    final public void onError(String url, int result) {
        // Other error codes are ignored; each match overwrites the previous lastBadUrl.
        if (result == Downloader.ERROR_NOT_STATUS_PAGE || result == Downloader.ERROR_UNREACHABLE) {
            audio.lastBadUrl = url;
        }
    }
}
