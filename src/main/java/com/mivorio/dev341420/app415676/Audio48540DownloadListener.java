package com.mivorio.dev341420.app415676;

final class Audio48540DownloadListener implements Downloader.DownloadListener2
{
    final Audio48540 this$0;
    final AudioItem val$ai;

    Audio48540DownloadListener(Audio48540 audio, AudioItem item)
    {
        this$0 = audio;
        val$ai = item;
    }

    @Override
    public final void onResult(TrackResult downloadresult)
    {
        this$0.showTrackInfo(val$ai, downloadresult);
    }

    @Override
    public final void onError(final String message, final int reason)
    {
        // Only reasons -3 and -1 record the stream's address, so its page is not asked again. Any
        // other reason is ignored here.
        if(reason == -3 || reason == -1) {
            this$0.downloadErrorMessage = message;
        }
    }
}
