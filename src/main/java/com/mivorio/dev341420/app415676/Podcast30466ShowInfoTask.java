/*
 * Swaps the progress dialog 3 for the info dialog 2, filling the activity's track-info fields from
 * the item alone: its title and description, with the other fields blank.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30466ShowInfoTask
	implements Runnable
{
	final Podcast30466 podcast;
	final AudioItem item;

	Podcast30466ShowInfoTask(Podcast30466 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		// Clearing the task and item marks the lookup as ended.
		this.podcast.trackInfoTask = null;
		this.podcast.trackInfoItem = null;
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		// Zero makes dialog 2 open at the top of its text.
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		// All fields are set before the dialog opens.
		this.podcast.showDialog(2);
	}
}
