package com.mivorio.dev341420.app415676;

import android.content.Intent;

/**
 * Playlist screen of the Audio47366 section: an AudioPlaylistScreen with the section's title, row
 * and arrays, whose playlist Audio47366_PlaylistManager loads, or expands and saves. A row's
 * context menu shows the track's info through Audio47366DownloadListener,
 * Audio47366TrackInfoListener, Audio47366ShowInfoTask and Audio47366ToastTask, which fill the
 * fields below.
 */
public class Audio47366 extends AudioPlaylistScreen {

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
	volatile String statusMessage;

	public Audio47366() {
		super(R.string.Audio47366_activity_title, R.layout.audio_list_row_audio47366, "Audio47366_playlist.json", "Audio47366/playlist",
				R.array.Audio47366_track_files, R.array.Audio47366_track_titles, R.array.Audio47366_track_descriptions, R.array.Audio47366_track_types);
	}

	@Override
	String getManagerPrefix() {
		return "com.mivorio.dev341420.app415676.Audio47366.PlaylistManager.";
	}

	@Override
	Intent newLoadIntent(String filename) {
		return Audio47366_PlaylistManager.newLoadIntent(this, filename);
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Audio47366_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Audio47366_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener2 newStatusListener(AudioItem item) {
		return new Audio47366DownloadListener(this, item);
	}

	@Override
	TrackInfoListener newTagListener(AudioItem item) {
		return new Audio47366TrackInfoListener(this, item);
	}

	@Override
	Runnable newUnopenedTrack(AudioItem item) {
		return new Audio47366ShowInfoTask(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		return new Audio47366ToastTask(this);
	}

	@Override
	String getLastBadUrl() {
		return statusMessage;
	}

	@Override
	void onTrackInfoClosed() {
		showingTrackInfo = false;
	}

	/**
	 * Shows what a stream's server tells of it, as Audio47366DownloadListener hands it on: dialog 2
	 * as Audio47366ShowInfoTask shows the track, with the title playing now under the track's, and
	 * the stream's status.
	 */
	void showTrackInfo(AudioItem item, TrackResult result) {
		new Audio47366ShowInfoTask(this, item).run();
		trackInfoTitle = getStreamTitle(item, result);
		trackInfoShoutcast = getStreamStatus(result);
		updateTrackInfoText();
	}

	/** Ends the track-info lookup: no task reads for it any more, and the screen may sleep again. */
	void hideLoading() {
		endTrackInfoLookup();
	}

	/** Dialog 2 opens at the top of its text. */
	void refreshTrackInfoDisplay() {
		scrollTrackInfoToTop();
	}

	/** Puts the track's info in dialog 2: a field that is empty is hidden with its heading. */
	void updateTrackInfoText() {
		showTrackInfoRows(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, null, trackInfoShoutcast, trackInfoDescription, null);
	}
}
