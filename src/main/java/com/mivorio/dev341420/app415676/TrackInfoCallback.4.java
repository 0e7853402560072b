/*
 * Fills the form with looked-up track info for the item: the title and description always come
 * from the item, and artist, album and year come from the result, or are empty strings when it is
 * null. Before that it removes dialog 3 and clears the downloader, and it ends by setting
 * showingTrackInfo and showing dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class TrackInfoCallback implements TrackInfoListener {
	private final Podcast30469 form;
	private final AudioItem item;

	public TrackInfoCallback(Podcast30469 form, AudioItem item) {
		this.form = form;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {    	

		form.removeDialog(3);
		form.clearTrackInfoDownloader();
		form.trackInfoTitle = item.title;

		if(trackInfo != null) {
			form.trackInfoArtist = trackInfo.artist;
			form.trackInfoAlbum = trackInfo.album;
			form.trackInfoYear = trackInfo.year;
		} else {
			form.trackInfoArtist = "";
			form.trackInfoAlbum = "";
			form.trackInfoYear = "";
		}

		form.trackInfoShoutcast = "";
		form.trackInfoDescription = item.description;

		form.tryToDisplayTrackInfoImage();
		form.showingTrackInfo = true;						
		form.setArtistTitleTextViews();						
		form.showDialog(2); 		
	}
}
