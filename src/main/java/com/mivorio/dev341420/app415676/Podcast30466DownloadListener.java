/*
 * Hands a fetched track result to the podcast's showTrackInfo together with its item.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30466DownloadListener
	implements Downloader.DownloadListener2
{
	final Podcast30466 podcast;
	final AudioItem item;

	Podcast30466DownloadListener(Podcast30466 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		this.podcast.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only these two codes store the string in lastBadHtml; any other code changes nothing.
		if ((errorCode == Downloader.ERROR_NOT_STATUS_PAGE) || (errorCode == Downloader.ERROR_UNREACHABLE))
		{
			this.podcast.lastBadHtml = html;
		}
	}
}
