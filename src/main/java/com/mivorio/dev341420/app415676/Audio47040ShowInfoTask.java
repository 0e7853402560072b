/*
 * Shows dialog 2 for a track using only the item's title and description: it removes dialog 3,
 * ends the lookup, scrolls the text to the top and blanks the other fields before rendering them.
 */
package com.mivorio.dev341420.app415676;

final class Audio47040ShowInfoTask implements Runnable {

	final Audio47040 audio;
	final AudioItem item;

	Audio47040ShowInfoTask(Audio47040 pActivity, AudioItem pItem) {
		super();
		this.audio = pActivity;
		this.item = pItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.cancelLockCheck();
		audio.scheduleLockCheck();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
