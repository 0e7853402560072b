package com.mivorio.dev341420.app415676;

import android.content.Intent;

/**
 * The playlist screen of the Audio48540 section: an AudioPlaylistScreen with the section's title,
 * row and arrays, whose playlist Audio48540_PlaylistManager loads, or expands and saves. A row's
 * context menu shows the track's info through Audio48540DownloadListener,
 * Audio48540TrackInfoListener, Audio48540ShowInfoTask and Audio48540ToastTask, which fill the
 * fields below.
 */
public class Audio48540 extends AudioPlaylistScreen {

    /** The last live stream whose status page could not be read: it is not asked again. */
    volatile String downloadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    /** A live stream's status as its server tells it; empty for any other track. */
    String infoComment;
    String infoDescription;
    boolean trackInfoLoaded;

    public Audio48540() {
        super(R.string.Audio48540_activity_title, R.layout.audio_list_row_audio48540, "Audio48540_playlist.json", "Audio48540/playlist",
                R.array.Audio48540_track_files, R.array.Audio48540_track_titles, R.array.Audio48540_track_descriptions, R.array.Audio48540_track_types);
    }

    @Override
    String getManagerPrefix() {
        return Audio48540_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent newLoadIntent(String filename) {
        return Audio48540_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audio48540_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Audio48540_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener2 newStatusListener(AudioItem item) {
        return new Audio48540DownloadListener(this, item);
    }

    @Override
    TrackInfoListener newTagListener(AudioItem item) {
        return new Audio48540TrackInfoListener(this, item);
    }

    @Override
    Runnable newUnopenedTrack(AudioItem item) {
        return new Audio48540ShowInfoTask(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new Audio48540ToastTask(this);
    }

    @Override
    String getLastBadUrl() {
        return downloadErrorMessage;
    }

    @Override
    void onTrackInfoClosed() {
        trackInfoLoaded = false;
    }

    /**
     * Shows a live stream's status, as Audio48540DownloadListener hands it on: dialog 2 as
     * Audio48540ShowInfoTask shows the track, with the title it plays now, whether it is on the
     * air, its listeners and bitrate.
     */
    void showTrackInfo(AudioItem item, TrackResult result) {
        new Audio48540ShowInfoTask(this, item).run();
        infoTitle = getStreamTitle(item, result);
        infoComment = getStreamStatus(result);
        showTrackInfoDialog();
    }

    /** The lookup is over: no task runs for it, and the screen may sleep again. */
    void restoreAutoSleep() {
        endTrackInfoLookup();
    }

    /** Puts the track info on dialog 2, from its top: a row shows only when it has a value. */
    void showTrackInfoDialog() {
        showTrackInfoRows(infoTitle, infoArtist, infoAlbum, null, infoGenre, infoComment, infoDescription, null);
    }

    /** The options menu is made again, so that the items it shows follow the screen's state. */
    void updateOptionItemsVisibility() {
        supportInvalidateOptionsMenu();
    }
}
