/*
 * Copies a track lookup for one item into the activity, then swaps the busy dialog for the info
 * dialog.
 */
package com.mivorio.dev341420.app415676;

final class TrackInfoLoadedListener implements com.mivorio.dev341420.app415676.TrackInfoListener {
	final Audio48542 activity;
	final AudioItem item;
	TrackInfoLoadedListener(Audio48542 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the busy dialog, dialog 2 shows the track info
		activity.removeDialog(3);
    	activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (null != trackInfo) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		// resetTrackInfoFields runs after the view refresh here, whereas the fallback calls it
		// before assigning any field.
		activity.resetTrackInfoFields();
		activity.showDialog(2);
	}
}
