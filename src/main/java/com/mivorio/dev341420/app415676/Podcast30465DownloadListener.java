package com.mivorio.dev341420.app415676;

final class Podcast30465DownloadListener implements DownloadCallbacks.DownloadListener2
{
    final Podcast30465 owner;
    final AudioItem item;

    Podcast30465DownloadListener(Podcast30465 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        Podcast30465.access$2700(owner, item, result);
    }

    @Override
    public final void onDownloadStatus(String html, int errorStatus)
    {
        // Keeps the HTML only for statuses -3 and -1. Other statuses leave lastBadHtml unchanged.
        if ((errorStatus == -3) || (errorStatus == -1))
        {
            owner.lastBadHtml = html;
        }
    }
}
