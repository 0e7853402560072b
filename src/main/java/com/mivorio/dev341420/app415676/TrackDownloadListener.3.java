/*
 * Download listener that hands a finished download and its item to showTrackInfo.
 */
package com.mivorio.dev341420.app415676;

final class TrackDownloadListener implements Downloader.DownloadListener2
{
    final Audio47332 audio;
    final AudioItem item;

    TrackDownloadListener(Audio47332 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onFailed(String html, int code)
    {
        // Only codes -3 and -1 keep the returned html in lastBadHtml; any other failure code is
        // ignored.
        if ((code == -3) || (code == -1))
        {
            this.audio.lastBadHtml = html;
        }
    }
}
