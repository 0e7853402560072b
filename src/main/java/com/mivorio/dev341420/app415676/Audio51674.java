package com.mivorio.dev341420.app415676;

import android.content.Intent;

/**
 * The playlist screen of the Audio51674 section: an AudioPlaylistScreen with the section's title,
 * row and arrays, whose playlist Audio51674_PlaylistManager loads, or expands and saves. A row's
 * context menu shows the track's info through Audio51674DownloadListener,
 * Audio51674TrackInfoListener, Audio51674ShowInfoTask and Audio51674ToastTask, which fill the
 * fields below.
 */
public class Audio51674 extends AudioPlaylistScreen {

    /** The last live stream whose status page could not be read: it is not asked again. */
    volatile String trackStatusMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    /** A live stream's status as its server tells it; empty for any other track. */
    String trackInfoComment;
    String trackInfoUrl;
    boolean hasTrackInfo;

    public Audio51674() {
        super(R.string.Audio51674_activity_title, R.layout.audio_list_row_audio51674, "Audio51674_playlist.json", "Audio51674/playlist",
                R.array.Audio51674_track_files, R.array.Audio51674_track_titles, R.array.Audio51674_track_descriptions, R.array.Audio51674_track_types);
    }

    @Override
    String getManagerPrefix() {
        return "com.mivorio.dev341420.app415676.Audio51674.PlaylistManager.";
    }

    @Override
    Intent newLoadIntent(String filename) {
        return Audio51674_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audio51674_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Audio51674_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener2 newStatusListener(AudioItem item) {
        return new Audio51674DownloadListener(this, item);
    }

    @Override
    TrackInfoListener newTagListener(AudioItem item) {
        return new Audio51674TrackInfoListener(this, item);
    }

    @Override
    Runnable newUnopenedTrack(AudioItem item) {
        return new Audio51674ShowInfoTask(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new Audio51674ToastTask(this);
    }

    @Override
    String getLastBadUrl() {
        return trackStatusMessage;
    }

    @Override
    void onTrackInfoClosed() {
        hasTrackInfo = false;
    }

    /**
     * Shows a live stream's status, as Audio51674DownloadListener hands it on: dialog 2 as
     * Audio51674ShowInfoTask shows the track, with the title it plays now, whether it is on the
     * air, its listeners and bitrate.
     */
    void showTrackInfo(AudioItem item, TrackResult result) {
        new Audio51674ShowInfoTask(this, item).run();
        trackInfoTitle = getStreamTitle(item, result);
        trackInfoComment = getStreamStatus(result);
        showTrackInfoDialog();
    }

    /** The lookup is over: no task runs for it, and the screen may sleep again. */
    void restoreAutoSleep() {
        endTrackInfoLookup();
    }

    /** Puts the track info on dialog 2, from its top: a row shows only when it has a value. */
    void showTrackInfoDialog() {
        showTrackInfoRows(trackInfoTitle, trackInfoArtist, trackInfoAlbum, null, trackInfoGenre, trackInfoComment, null, trackInfoUrl);
    }

    /** The options menu is made again, so that the items it shows follow the screen's state. */
    void updateOptionItemsVisibility() {
        supportInvalidateOptionsMenu();
    }
}
