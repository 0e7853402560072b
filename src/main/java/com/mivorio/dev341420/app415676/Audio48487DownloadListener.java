package com.mivorio.dev341420.app415676;

/**
 * Bound to one item, so results and messages are reported against the item captured at creation.
 */
final class  Audio48487DownloadListener implements Downloader.DownloadListener2 {

final Audio48487 this$0;
    final AudioItem val$item;

     Audio48487DownloadListener(Audio48487 paramAudio48487, AudioItem paramAudioItem)
    {
        this.this$0 = paramAudio48487;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackResult dr)
    {
        this.this$0.handleDownloadResult(this.val$item, dr);
    }

    @Override
    public final void onError(String message, int progress)
    {
        boolean bool;
        int i = -3;
        int j = -1;
        if ((progress == i) || (progress == j))
        {
            bool = true;
        }
        else
        {
            bool = false;
        }
        // only the stream addresses of codes -3 and -1 are kept, so their pages are not asked again
        if (bool)
        {
            // Only the latest matching address is kept; earlier ones are overwritten.
            this.this$0.lastDownloadError = message;
        }
    }

}
