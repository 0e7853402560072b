/*
 * Shows the tags read for one Audio47040 row in dialog 2: the lookup ends, the fields take the
 * row's title, description and tags, and the dialog opens at its top.
 */
package com.mivorio.dev341420.app415676;

final class Audio47040TrackInfoListener implements TrackInfoListener {

	final Audio47040 audio;
	final AudioItem item;

	Audio47040TrackInfoListener(Audio47040 pActivity, AudioItem pItem) {
		super();
		this.audio = pActivity;
		this.item = pItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo pInfo) {
		audio.removeDialog(3);
		audio.cancelLockCheck();
		audio.trackInfoTitle = item.title;
		if (pInfo == null) {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} else {
			audio.trackInfoArtist = pInfo.artist;
			audio.trackInfoAlbum = pInfo.album;
			audio.trackInfoYear = pInfo.year;
		}
		// An empty status is hidden along with its heading.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showTrackInfoText();
		audio.showingTrackInfo = true;
		audio.scheduleLockCheck();
		audio.showDialog(2);
	}
}
