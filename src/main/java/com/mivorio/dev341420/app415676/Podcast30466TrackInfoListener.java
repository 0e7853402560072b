/*
 * Fills the podcast's track info fields from a lookup result and the item, then opens dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30466TrackInfoListener
	implements TrackInfoListener
{
	final Podcast30466 podcast;
	final AudioItem item;

	Podcast30466TrackInfoListener(Podcast30466 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.podcast.removeDialog(3);
		// The lookup that called back has ended, so trackInfoTask is no longer kept.
		this.podcast.trackInfoTask = null;
		this.podcast.trackInfoTitle = this.item.title;
		// With no result, artist, album and year become empty strings, not null.
		if (info != null)
		{
			this.podcast.trackInfoArtist = info.artist;
			this.podcast.trackInfoAlbum = info.album;
			this.podcast.trackInfoYear = info.year;
		}
		else
		{
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		// Scroll goes back to 0, so the new track's text opens at its top.
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.trackInfoItem = null;
		this.podcast.showDialog(2);
	}
}
