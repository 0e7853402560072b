package com.mivorio.dev341420.app415676;

/**
 * Bound to one item, so results and messages are reported against the item captured at creation.
 */
final class  Audio48487DownloadListener implements Downloader.DownloadListener2 {

final Audio48487 owner;
    final AudioItem item;

     Audio48487DownloadListener(Audio48487 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        this.owner.handleDownloadResult(this.item, result);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // only the stream addresses of codes -3 and -1 are kept, so their pages are not asked again
        if ((errorCode == Downloader.ERROR_NOT_STATUS_PAGE) || (errorCode == Downloader.ERROR_UNREACHABLE))
        {
            // Only the latest matching address is kept; earlier ones are overwritten.
            this.owner.lastDownloadError = message;
        }
    }

}
