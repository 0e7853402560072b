package com.mivorio.dev341420.app415676;

import android.content.Intent;

/**
 * Playlist screen of the Audio47040 section: an AudioPlaylistScreen with the section's title, row
 * and arrays, whose playlist Audio47040_PlaylistManager loads, or expands and saves. A row's
 * context menu shows the track's info through Audio47040DownloadListener,
 * Audio47040TrackInfoListener, Audio47040ShowInfoTask and Audio47040ToastTask, which fill the
 * fields below.
 */
public class Audio47040 extends AudioPlaylistScreen {

	// What dialog 2 shows.
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** True from when dialog 2 is shown with a track's info until it is closed. */
	boolean showingTrackInfo;
	/** A live stream whose status page could not be read or was none: it is not asked again. */
	volatile String lastBadUrl;

	public Audio47040() {
		super(R.string.Audio47040_activity_title, R.layout.audio_list_row_audio47040, "Audio47040_playlist.json", "Audio47040/playlist",
				R.array.Audio47040_track_files, R.array.Audio47040_track_titles, R.array.Audio47040_track_descriptions, R.array.Audio47040_track_types);
	}

	@Override
	String getManagerPrefix() {
		return Audio47040_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent newLoadIntent(String filename) {
		return Audio47040_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Audio47040_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Audio47040_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener2 newStatusListener(AudioItem item) {
		return new Audio47040DownloadListener(this, item);
	}

	@Override
	TrackInfoListener newTagListener(AudioItem item) {
		return new Audio47040TrackInfoListener(this, item);
	}

	@Override
	Runnable newUnopenedTrack(AudioItem item) {
		return new Audio47040ShowInfoTask(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		return new Audio47040ToastTask(this);
	}

	@Override
	String getLastBadUrl() {
		return lastBadUrl;
	}

	@Override
	void onTrackInfoClosed() {
		showingTrackInfo = false;
	}

	/**
	 * Shows what a stream's server tells of it, as Audio47040DownloadListener hands it on: dialog 2
	 * as Audio47040ShowInfoTask shows the track, with the title playing now under the track's, and
	 * the stream's status.
	 */
	void onTrackLoadResult(AudioItem item, TrackResult result) {
		new Audio47040ShowInfoTask(this, item).run();
		trackInfoTitle = getStreamTitle(item, result);
		trackInfoShoutcast = getStreamStatus(result);
		showTrackInfoText();
	}

	/** Ends the track-info lookup: no task reads for it any more, and the screen may sleep again. */
	void cancelLockCheck() {
		endTrackInfoLookup();
	}

	/** Dialog 2 opens at the top of its text. */
	void scheduleLockCheck() {
		scrollTrackInfoToTop();
	}

	/** Puts the track's info in dialog 2: a field that is empty is hidden with its heading. */
	void showTrackInfoText() {
		showTrackInfoRows(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, null, trackInfoShoutcast, trackInfoDescription, null);
	}
}
