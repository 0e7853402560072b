package com.mivorio.dev341420.app415676;

// Receives the result of fetching info for a track.
    final class Podcast30464DownloadListener
        implements Downloader.DownloadListener2
{

    /**
     * Passes the fetched result to the outer activity together with the item it was requested for.
     */
    @Override
    public final void onResult(TrackResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the stream's url for these error codes, so it is not asked again.
        if(i == Downloader.ERROR_NOT_STATUS_PAGE || i == Downloader.ERROR_UNREACHABLE)
            outer.lastBadHtml = s;
    }

    Podcast30464DownloadListener(Podcast30464 podcast30464, AudioItem audioitem)
    {
        outer = podcast30464;
        item = audioitem;
    }

    final AudioItem item;
    final Podcast30464 outer;
}
