/*
 * Shows the track info dialog for an item without lookup data, filling only title and description
 * and blanking the other fields.
 */
package com.mivorio.dev341420.app415676;

final class TrackInfoFallback implements Runnable{
	final Audio48542 activity;
	final AudioItem item;
	
	TrackInfoFallback(Audio48542 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}
	
	@Override public final void run() {
		// Dialog 3 is the busy dialog, dialog 2 shows the track info
		activity.removeDialog(3);
    	activity.clearTrackInfoState();
    	activity.resetTrackInfoFields();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Views are refreshed after every field is assigned, so the dialog opens with these
		// values.
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
