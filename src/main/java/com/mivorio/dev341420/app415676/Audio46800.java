package com.mivorio.dev341420.app415676;

import android.content.Intent;
import android.view.ContextMenu;

/**
 * Playlist screen of the Audio46800 section: an AudioPlaylistScreen with the section's title, row
 * and arrays, whose playlist Audio46800_PlaylistManager loads, or expands and saves.
 */
public class Audio46800 extends AudioPlaylistScreen {

	public Audio46800() {
		super(R.string.Audio46800_activity_title, R.layout.audio_list_row_audio46800, "Audio46800_playlist.json", "Audio46800/playlist",
				R.array.Audio46800_track_files, R.array.Audio46800_track_titles, R.array.Audio46800_track_descriptions, R.array.Audio46800_track_types);
	}

	@Override
	String getManagerPrefix() {
		return "com.mivorio.dev341420.app415676.Audio46800.PlaylistManager.";
	}

	@Override
	Intent newLoadIntent(String filename) {
		return Audio46800_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Audio46800_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Audio46800_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/** The section's rows have no context menu. */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
	}
}
