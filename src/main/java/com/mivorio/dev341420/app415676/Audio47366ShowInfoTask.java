/*
 * Shows one Audio47366 row's own title and description in dialog 2, scrolled to the top, after
 * ending the lookup; showTrackInfo runs it first, then puts in the stream's title and status.
 */
package com.mivorio.dev341420.app415676;

final class Audio47366ShowInfoTask implements Runnable {
	final Audio47366 outer;
	final AudioItem item;
	
	Audio47366ShowInfoTask(Audio47366 owner, AudioItem item) {
		outer = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideLoading();
		outer.refreshTrackInfoDisplay();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
