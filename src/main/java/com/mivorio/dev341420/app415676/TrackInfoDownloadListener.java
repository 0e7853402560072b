package com.mivorio.dev341420.app415676;

/**
 * Passes a finished download for one item to the owner. An error only records the stream's address
 * for codes -3 and -1; other codes are dropped and the earlier lastBadHtml stays.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener2
{
    final Audio47377 owner;
    final AudioItem item;
    
    TrackInfoDownloadListener(Audio47377 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackResult param)
    {
        owner.showTrackInfo(item, param);
    }
    
    @Override
    public final void onError(String html, int id)
    {
        // Keep the address for error codes -3 (not a status page) and -1 (unreachable)
        if((id == Downloader.ERROR_NOT_STATUS_PAGE) || (id == Downloader.ERROR_UNREACHABLE))
        {
            owner.lastBadHtml = html;
        }
    }
}
