package com.mivorio.dev341420.app415676;

/**
 * Bound to one item, so results and messages are reported against the item captured at creation.
 */
final class  Audio48487$16 implements DownloadCallbacks.DownloadListener2 {

final Audio48487 this$0;
    final AudioItem val$item;

     Audio48487$16(Audio48487 paramAudio48487, AudioItem paramAudioItem)
    {
        this.this$0 = paramAudio48487;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onDownloadResult(DownloadResult dr)
    {
        this.this$0.handleDownloadResult(this.val$item, dr);
    }

    @Override
    public final void onMessage(String message, int progress)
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
        // only the messages for codes -3 and -1 are kept
        if (bool)
        {
            // Only the latest matching message is kept; earlier ones are overwritten.
            this.this$0.lastDownloadError = message;
        }
    }

}
