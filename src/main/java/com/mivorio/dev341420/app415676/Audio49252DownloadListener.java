/*
 * Relays a status download for one captured item to its Audio49252 owner: a result goes to
 * showTrackInfo, and only two failure codes record the message on the owner.
 */
package com.mivorio.dev341420.app415676;

final class Audio49252DownloadListener implements Downloader.DownloadListener2 {
    final Audio49252 owner;
    final AudioItem current;

    Audio49252DownloadListener(Audio49252 audio49252, AudioItem audioitem) {
        owner = audio49252;
        current = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        // The item captured at construction is passed on, whatever row is selected later.
        owner.showTrackInfo(current, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
        if (i == Downloader.ERROR_NOT_STATUS_PAGE || i == Downloader.ERROR_UNREACHABLE) {
            owner.lastBadHtml = s;
        }
    }
}
