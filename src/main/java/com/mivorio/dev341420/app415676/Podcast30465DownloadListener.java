/*
 * Forwards a finished download result for one audio item to its owner so the track info is shown;
 * on the not-a-status-page and unreachable errors it keeps the returned HTML in the owner, and it
 * ignores other errors.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30465DownloadListener implements Downloader.DownloadListener2
{
    final Podcast30465 owner;
    final AudioItem item;

    Podcast30465DownloadListener(Podcast30465 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorStatus)
    {
        if ((errorStatus == Downloader.ERROR_NOT_STATUS_PAGE) || (errorStatus == Downloader.ERROR_UNREACHABLE))
        {
            owner.lastBadHtml = html;
        }
    }
}
