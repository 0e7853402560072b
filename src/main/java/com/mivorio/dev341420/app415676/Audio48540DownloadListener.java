package com.mivorio.dev341420.app415676;

final class Audio48540DownloadListener implements Downloader.DownloadListener2
{
    final Audio48540 owner;
    final AudioItem item;

    Audio48540DownloadListener(Audio48540 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult downloadresult)
    {
        owner.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(final String message, final int reason)
    {
        // Only reasons -3 and -1 record the stream's address, so its page is not asked again. Any
        // other reason is ignored here.
        if(reason == Downloader.ERROR_NOT_STATUS_PAGE || reason == Downloader.ERROR_UNREACHABLE) {
            owner.downloadErrorMessage = message;
        }
    }
}
