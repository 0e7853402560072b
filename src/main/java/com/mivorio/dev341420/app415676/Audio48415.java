package com.mivorio.dev341420.app415676;

import android.content.Intent;

/**
 * Playlist screen of the Audio48415 section: an AudioPlaylistScreen with the section's title, row
 * and arrays, whose playlist Audio48415_PlaylistManager loads, or expands and saves. A row's
 * context menu shows the track's info through Audio48415DownloadListener,
 * Audio48415TrackInfoListener, Audio48415ShowInfoTask and Audio48415ToastTask, which fill the
 * fields below.
 */
public class Audio48415 extends AudioPlaylistScreen {

	// What dialog 2 shows.
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/** True from when dialog 2 is shown with a track's info until it is closed. */
	boolean showingTrackInfo;
	/** A live stream whose status page could not be read or was none: it is not asked again. */
	volatile String lastBadHtml;

	public Audio48415() {
		super(R.string.Audio48415_activity_title, R.layout.audio_list_row_audio48415, "Audio48415_playlist.json", "Audio48415/playlist",
				R.array.Audio48415_track_files, R.array.Audio48415_track_titles, R.array.Audio48415_track_descriptions, R.array.Audio48415_track_types);
	}

	@Override
	String getManagerPrefix() {
		return Audio48415_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent newLoadIntent(String filename) {
		return Audio48415_PlaylistManager.buildLoadIntent(this, filename);
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Audio48415_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Audio48415_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener2 newStatusListener(AudioItem item) {
		return new Audio48415DownloadListener(this, item);
	}

	@Override
	TrackInfoListener newTagListener(AudioItem item) {
		return new Audio48415TrackInfoListener(this, item);
	}

	@Override
	Runnable newUnopenedTrack(AudioItem item) {
		return new Audio48415ShowInfoTask(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		return new Audio48415ToastTask(this);
	}

	@Override
	String getLastBadUrl() {
		return lastBadHtml;
	}

	@Override
	void onTrackInfoClosed() {
		showingTrackInfo = false;
	}

	/**
	 * Shows what a stream's server tells of it, as Audio48415DownloadListener hands it on: dialog 2
	 * as Audio48415ShowInfoTask shows the track, with the title playing now under the track's, and
	 * the stream's status.
	 */
	void showTrackInfo(AudioItem item, TrackResult result) {
		new Audio48415ShowInfoTask(this, item).run();
		trackTitle = getStreamTitle(item, result);
		trackShoutcast = getStreamStatus(result);
		updateTrackInfoViews();
	}

	/** Ends the track-info lookup: no task reads for it any more, and the screen may sleep again. */
	void clearTrackInfo() {
		endTrackInfoLookup();
	}

	/** Dialog 2 opens at the top of its text. */
	void prepareTrackInfoDialog() {
		scrollTrackInfoToTop();
	}

	/** Puts the track's info in dialog 2: a field that is empty is hidden with its heading. */
	void updateTrackInfoViews() {
		showTrackInfoRows(trackTitle, trackArtist, trackAlbum, trackYear, null, trackShoutcast, trackDescription, null);
	}
}
