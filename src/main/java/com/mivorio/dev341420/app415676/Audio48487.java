package com.mivorio.dev341420.app415676;

import android.content.Intent;

/**
 * The playlist screen of the Audio48487 section: an AudioPlaylistScreen with the section's title,
 * row and arrays, whose playlist Audio48487_PlaylistManager loads, or expands and saves. A row's
 * context menu shows the track's info through Audio48487DownloadListener,
 * Audio48487TrackInfoListener, Audio48487ShowInfoTask and Audio48487ToastTask, which fill the
 * fields below.
 */
public class Audio48487 extends AudioPlaylistScreen {

    /** The last live stream whose status page could not be read: it is not asked again. */
    volatile String lastDownloadError;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoYear;
    String trackInfoUrl;
    /** A live stream's status as its server tells it; empty for any other track. */
    String trackInfoShoutcast;
    boolean showingTrackInfo;

    public Audio48487() {
        super(R.string.Audio48487_activity_title, R.layout.audio_list_row_audio48487, "Audio48487_playlist.json", "Audio48487/playlist",
                R.array.Audio48487_track_files, R.array.Audio48487_track_titles, R.array.Audio48487_track_descriptions, R.array.Audio48487_track_types);
    }

    @Override
    String getManagerPrefix() {
        return Audio48487_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent newLoadIntent(String filename) {
        return Audio48487_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audio48487_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Audio48487_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener2 newStatusListener(AudioItem item) {
        return new Audio48487DownloadListener(this, item);
    }

    @Override
    TrackInfoListener newTagListener(AudioItem item) {
        return new Audio48487TrackInfoListener(this, item);
    }

    @Override
    Runnable newUnopenedTrack(AudioItem item) {
        return new Audio48487ShowInfoTask(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new Audio48487ToastTask(this);
    }

    @Override
    String getLastBadUrl() {
        return lastDownloadError;
    }

    @Override
    void onTrackInfoClosed() {
        showingTrackInfo = false;
        // The status is a live stream's alone, and Audio48487TrackInfoListener and
        // Audio48487ShowInfoTask leave it as it is: it goes with the dialog, so that the next track
        // shows none.
        trackInfoShoutcast = "";
    }

    /**
     * Shows a live stream's status, as Audio48487DownloadListener hands it on: dialog 2 as
     * Audio48487ShowInfoTask shows the track, with the title it plays now, whether it is on the
     * air, its listeners and bitrate.
     */
    void handleDownloadResult(AudioItem item, TrackResult result) {
        new Audio48487ShowInfoTask(this, item).run();
        trackInfoTitle = getStreamTitle(item, result);
        trackInfoShoutcast = getStreamStatus(result);
        showTrackInfoDialog();
    }

    /** The lookup is over: no task runs for it, and the screen may sleep again. */
    void restoreAutoSleep() {
        endTrackInfoLookup();
    }

    /** Puts the track info on dialog 2, from its top: a row shows only when it has a value. */
    void showTrackInfoDialog() {
        showTrackInfoRows(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoGenre, trackInfoShoutcast, null, trackInfoUrl);
    }

    /** The options menu is made again, so that the items it shows follow the screen's state. */
    void updateOptionItemsVisibility() {
        supportInvalidateOptionsMenu();
    }
}
