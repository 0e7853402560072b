/*
 * A Runnable that resets the form's track info to the item's own title and description with empty
 * artist, album, year and shoutcast, clearing the downloader; it removes dialog 3 first and shows
 * dialog 2 last.
 */
package com.mivorio.dev341420.app415676;

final class ResetDialogTask implements Runnable {
	private final Podcast30469 form;
	private final AudioItem item;

	public ResetDialogTask(Podcast30469 form, AudioItem item) {
		this.form = form;
		this.item = item;
	}
	
	@Override
	public final void run() {    	
		
		form.removeDialog(3);
		form.clearTrackInfoDownloader();
		form.setArtistTitleTextViews();
		form.trackInfoTitle = item.title;
		form.trackInfoArtist = "";
		form.trackInfoAlbum = "";
		form.trackInfoYear = "";
		form.trackInfoShoutcast = "";
		form.trackInfoDescription = item.description;
		form.tryToDisplayTrackInfoImage();
		form.showingTrackInfo = true;		
		form.showDialog(2); 
	}
}
