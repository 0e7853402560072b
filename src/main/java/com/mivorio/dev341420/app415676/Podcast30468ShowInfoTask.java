/*
 * Runnable that swaps dialog 3 for dialog 2 on its Podcast30468 owner, writing the captured item's
 * title and description into the owner's track info fields before the dialog is shown.
 */
package com.mivorio.dev341420.app415676;

/**
 * Shows dialog 2 with only the item's title and description, every other field blank.
 */
final class Podcast30468ShowInfoTask implements Runnable {
	final Podcast30468 owner;
	final AudioItem item;

	Podcast30468ShowInfoTask(Podcast30468 podcast, AudioItem audioItem) {
		this.owner = podcast;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoFields();
		owner.clearTrackInfoDialog();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		// refreshTrackInfoViews runs only after all six fields hold this item's values.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
