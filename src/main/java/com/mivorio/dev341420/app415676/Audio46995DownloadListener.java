/*
 * Hands the outcome of a Downloader lookup for one Audio46995 row back to that screen, along with
 * the row's item.
 */
package com.mivorio.dev341420.app415676;

final class Audio46995DownloadListener
    implements Downloader.DownloadListener2
{

    Audio46995DownloadListener(Audio46995 audio46995, AudioItem audioitem)
    {
        audio = audio46995;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these two codes keep the string, replacing any kept before, and other errors are
        // dropped.
        if(i == Downloader.ERROR_NOT_STATUS_PAGE || i == Downloader.ERROR_UNREACHABLE)
            audio.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        audio.showTrackInfo(item, trackresult);
    }

    final Audio46995 audio;
    final AudioItem item;
}
