/*
 * Shows one podcast episode from a playlist, plays it through AudioService and downloads, caches
 * or deletes its audio through AudioCacheService. onStart binds both services and registers three
 * local broadcast receivers, and onStop undoes all of that, so service references, bind flags and
 * receivers are only live between those two calls. The shown episode is `playlist` plus
 * `trackIndex`, and the item's URI is the key for every cache lookup and for every broadcast
 * filter. UI state comes from three places in turn: the cache entry's stored state and position,
 * the service's live state read on connect or in showEpisode, and state-change broadcasts that
 * later correct it.
 */
package com.mivorio.dev341420.app415676;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast30467_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate looks up the activity index, and onCreate only does so while it is
     * still -1. showEpisode reads it when building the page title.
     */
    int analyticsId = -1;

    /**
     * -1 means no episode is shown. showEpisode sets it only after playlist.getItem returns an
     * item, so a bad index leaves the previous episode in place. The same value is compared with
     * the service's trackIndex and with playlist.getCurrentIndex() to decide whether this screen
     * owns the running playback.
     */
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the share entry instead of styling it.
     */
    private boolean showShareOption = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable passes
     * itself and a fixed key to it.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    private int toolbarColor;
    /**
     * The tint for the controls and text until applyToolbarColor replaces it. If the theme lookup
     * there gives 0, this starting value is kept.
     */
    private int toolbarIconColor = 0xdfffffff;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Podcast30467_activity_title);
        return title;
    }

    /**
     * A swatch of -1 means no colour was found, and the two backgrounds keep their layout colour.
     * The text swatch is always passed on, and applyToolbarColor treats -1 as "read the colour
     * from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTextSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null)
                headerLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(toolbarTextSwatch);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer first so its runnable no longer toggles the time label of an
        // activity being torn down.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Ids of the context menu items built in onCreateContextMenu and dispatched in
     * onContextItemSelected. They must stay distinct because addMenuItem skips an id that is
     * already in the menu.
     */
    protected static final int MENU_PLAY = 15;
    protected static final int MENU_STREAM = 14;
    protected static final int MENU_DOWNLOAD = 11;
    protected static final int MENU_DOWNLOAD_NO_PROGRESS = 12;
    protected static final int MENU_CANCEL_DOWNLOAD = 13;
    protected static final int MENU_PAUSE = 16;
    protected static final int MENU_STOP = 17;
    protected static final int MENU_REWIND = 18;
    protected static final int MENU_DELETE = 19;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Items depend on two sources: the cache entry state of the shown episode and whether the
        // audio service is on this exact playlist index. Without both services and a playlist the
        // menu has only its header.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        // The header is set before the null checks, so even an empty menu gets a title.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        // Streamable means a remote item with no cached copy; a missing item counts as not
        // streamable and takes the local branch below.
        boolean streamable = item == null
                ? false
                : (item.isRemote() && !audioCacheService.isCached(getCurrentFileName()));

        if (streamable) {
            // Both download entries need the static switch plus a state that is not QUEUED,
            // DOWNLOADING, DOWNLOADED or PLAYING; a CANCELLED or NONE entry can therefore be
            // downloaded again.
            if (downloadEnabled && canDownload(getCurrentFileName())) {
                // Download + Play
                addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download_and_play);

                // Download
                addMenuItem(menu, MENU_DOWNLOAD_NO_PROGRESS, R.string.audio_context_menu_download);
            }

            // isQueued is true for QUEUED and for DOWNLOADING, so cancel is offered for a download
            // that has already started.
            if (isQueued(getCurrentFileName())) {
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            String filename = getCurrentFileName();
            CacheItem.CacheState streamState;
            // The state is read once, inside the first comparison, and reused by the others.
            // Stream is hidden while the entry is already streaming, downloading, downloaded,
            // playing or paused.
            boolean canStream = audioCacheService != null
                    && (streamState = audioCacheService.getEntryState(filename)) != CacheItem.CacheState.STREAMING
                    && streamState != CacheItem.CacheState.DOWNLOADING
                    && streamState != CacheItem.CacheState.DOWNLOADED
                    && streamState != CacheItem.CacheState.PLAYING
                    && streamState != CacheItem.CacheState.PAUSED;
            if (canStream) {
                // Stream
                addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }

            // Pause needs the service to be on this playlist index and actually playing; Stop also
            // accepts a paused service.
            if (isPlayingThisEpisode() && audioService.isPlaying()) {
                // Pause
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisEpisode() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        else {
            if (audioService == null) {
                if (!isPlayingThisEpisode() || !audioService.isPlaying()) {
                    // Play
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isPlayingThisEpisode() || !audioService.isPlaying()) {
                    // Play
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }

                if (isPlayingThisEpisode() && audioService.isPlaying()) {
                    // Pause
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisEpisode() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind depends only on the seek bar, whose progress may be a saved position restored
        // from the cache rather than live playback.
        if (seekBar != null && seekBar.getProgress() > 0) {
            // Rewind
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        // Delete is offered whenever a cached copy exists, whatever the playback state.
        if (audioCacheService.isCached(getCurrentFileName())) {
            // Delete
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds nothing when the id is present, so the same entry never appears twice if the superclass
     * or an earlier branch added it. Group and order are both 0, so entries keep insertion order.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, titleId);
    }

    /**
     * Compares the playlist's own current index with the shown track; the service is not
     * consulted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its playback state or
     * track.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds to isPlaylistPlaying that the service's track index equals the shown one; playing,
     * paused or stopped are not told apart here.
     */
    private boolean isPlayingThisEpisode() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * False while the cache service is unbound. Otherwise any state other than QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING allows a download, for example NONE, CANCELLED or ERROR.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getEntryState(filename);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    private boolean isCurrentFile(String filename) {
        // A null or empty name never matches, so when getCurrentFileName returns "" for a missing
        // item, broadcasts without a file are not taken for this episode.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFileName());
    }

    /**
     * Only DOWNLOADING counts here; a QUEUED entry gives false.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getEntryState(filename);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Covers both waiting and running downloads, which is what cancel needs.
     */
    private boolean isQueued(String filename) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getEntryState(filename);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Returns the shown item's URI, the key used for cache entries and broadcast matching, or ""
     * when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileName() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * NONE stands in while the cache service is not bound, so callers need no null check.
     */
    private CacheItem.CacheState getCacheStatus(String filename) {
        if (audioCacheService != null)
            return audioCacheService.getEntryState(filename);
        return CacheItem.CacheState.NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        switch (item.getItemId()) {
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        // The PendingIntent gets a request code from IdGenerator.next();
                        // PendingIntents that match on request code and intent are shared by the
                        // platform.
                        int requestCode = IdGenerator.next();

                        // The pending intent plays this track once the download is done; it
                        // travels with the request both on the direct call and as the
                        // AUTOPLAY_INTENT extra of the fallback intent.
                        PendingIntent pendingIntent = Podcast30467.createPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, requestCode);

                        if (audioCacheService != null)
                            audioCacheService.startDownload(getCurrentFileName(), false, true, pendingIntent);
                        else {
                            intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case MENU_DOWNLOAD_NO_PROGRESS:
                // Download only: the second argument false and the AUTOPLAY extra false mean
                // nothing is played when it finishes.
                if (audioCacheService != null)
                    audioCacheService.downloadFile(getCurrentFileName(), false);
                else {
                    intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case MENU_CANCEL_DOWNLOAD:
                // Cancel has no intent fallback, so while the cache service is unbound the
                // selection is accepted and does nothing.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileName());
                break;

            case MENU_PLAY:
                // Play uses the preferred mode read in onStart, while Stream below forces STREAM
                // regardless of that preference.
                playEpisode(playMode);
                getActivityTitleForAnalytics();
                break;

            case MENU_STREAM:
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;

            case MENU_PAUSE:
                // pausePlayback checks the same condition again, so a menu left open after the
                // service moved on does nothing.
                if (isPlayingThisEpisode())
                    pausePlayback();
                break;

            case MENU_STOP:
                // Stop is sent when the service holds this playlist, even if it is on another
                // episode of it.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case MENU_REWIND:
                if (isPlaylistPlaying()) {
                    // The seek targets whatever the service is playing in this playlist, and the
                    // stored position reset is for the playlist's current item, which may differ
                    // from the shown episode. The visible bar is only zeroed when the shown
                    // episode is the one playing.
                    audioService.seekTo(0);
                    // Reset the saved position too
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setEntryInt(currentItem.uri, 0);
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingThisEpisode()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;

            case MENU_DELETE:
                // Removes the cached copy; the DELETED broadcast later updates the status line and
                // menu.
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                else {
                    intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Static, so it gates download entries for every instance: in the context menu and in
     * onPrepareOptionsMenu.
     */
    protected static boolean downloadEnabled = true;

    /**
     * STREAM until onStart loads the preferred mode; playEpisode reads it only for remote items
     * that are not cached.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * The seek bar holds the resume point, filled from the cache by restoreProgress or from the
     * service by updateSeekBar. 0 when the bar is missing.
     */
    private int getSavedSeekPosition() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Fills every field of the detail view for one playlist item, then refreshes cache status,
     * duration, stored progress and menus, and syncs with the service last. The order matters:
     * syncWithService can replace the stored progress with live state, so it must run after
     * restoreProgress. Returns without change when there is no playlist or no item at the index.
     */
    private void showEpisode(int trackIndex) {
        if (playlist == null)
            return;
        AudioItem episode = playlist.getItem(trackIndex);
        if (episode == null)
            return;
        this.trackIndex = trackIndex;

        String title = episode.title;
        String description = episode.description;

        String pubDate = "";
        // A parsable date is shown relative to now, with a minute as the smallest unit and
        // abbreviated words; an unparsable one is shown as the raw feed text, and an empty one
        // hides the date view below.
        if (episode.date != null && episode.date.length() > 0) {
            Date date = DateParser.parse(episode.date);
            Date now = new Date();
            if (date != null)
                pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                pubDate = episode.date;
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null)
            titleView.setText(title);

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The index is zero-based, so the string gets index plus one: trackIndex 0 in a
            // 12-item playlist is passed as 1 and 12.
            String trackXofN = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

            if (trackTextView != null) {
                trackTextView.setText(trackXofN);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackTextView != null)
                trackTextView.setVisibility(View.GONE);
        }

        TextView pubDateTextView = (TextView) findViewById(R.id.date_text);
        // An empty date string hides the view so no blank line is left in the header.
        if (pubDate != null && pubDate.length() > 0) {
            if (pubDateTextView != null) {
                pubDateTextView.setText(pubDate);
                pubDateTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (pubDateTextView != null)
                pubDateTextView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // Only null gets the placeholder; an empty description is shown as empty text.
            if (description == null)
                description = getString(R.string.no_description);

            descriptionView.setText(description);
        }

        String artistName = episode.artist != null ? episode.artist : "";
        TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        // Heading, divider and text are shown or hidden together, keyed on a non-empty artist.
        if (artistName.length() > 0) {
            if (artistHeadingTextView != null)
                artistHeadingTextView.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(artistName);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeadingTextView != null)
                artistHeadingTextView.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        updateCacheStatus(episode.uri);
        // A progress bar left over from another episode's download is hidden unless this episode
        // is downloading; the next PROGRESS broadcast shows it again.
        if (getCacheStatus(episode.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();

        // Duration is in seconds and the bar counts milliseconds: 1800 s gives a max of 1,800,000.
        // A duration of 0 leaves the previous total text and max in place.
        if (episode.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(episode.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(episode.duration * 1000);
            }
        }
        // Puts the stored position on the bar before the service sync, which may overwrite it with
        // the live position.
        restoreProgress(episode.uri);

        updateGotoTrackItem();
        updateMenuItems();

        // Synchronize with the audio service
        this.syncWithService();

        getActivityTitleForAnalytics();
        String pageTitle = "Podcast (" + AppInfo.getAppName(this, analyticsId) + ")";
    }

    /**
     * Set on the play button and, while idle, on the whole button container by
     * updatePlayPauseButtons.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // Uses the preferred play mode, the same path as the context menu's Play.
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Set on the pause button and, while playing, on the container.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
                // pausePlayback returns early unless the service is on this episode.
                pausePlayback();
        }
    }

    /**
     * Picks a playback path for the shown item. Assets and expandable types are played directly;
     * remote downloadable items are played from the cache when cached, else streamed or downloaded
     * according to the mode. Each play path sends the seek bar position as SEEK_TO and stores it
     * in the cache entry, so playback resumes where the bar shows. Items that fit neither case are
     * left alone.
     */
    private void playEpisode(PlayerType playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        if (audioService != null) {
            // The playlist is handed to the service before the PLAY intent so that its TRACK_INDEX
            // refers to this playlist; player type 2 is the value AudioServiceReceiver and the
            // connection callback later check for.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.enableKeepAlive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            Intent intent;
            if (item.isAsset() || item.type.isExpandable()) {
                // Play from local storage
                intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
                int savedSeekPosition = getSavedSeekPosition();
                intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", savedSeekPosition);
                if (audioCacheService != null)
                    audioCacheService.setEntryInt(item.uri, savedSeekPosition);
                // The status is shown at once, before the service confirms; STATE_CHANGED
                // broadcasts correct it afterwards.
                showCacheStatus(CacheItem.CacheState.PLAYING);
                startAndBindAudio(intent);
            }
            else {
                // A remote downloadable item needs the bound cache service; without it a toast
                // reports that the cache can't be reached and nothing starts.
                if (item.isDownloadable() && item.isRemote()) {
                    // Play from URI
                    if (audioCacheService != null) {
                        // We can use audioCacheService to check cache status
                        if (audioCacheService.isCached(item.uri)) {
                            // Play from cached file
                            intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
                            int savedSeekPosition = getSavedSeekPosition();
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", savedSeekPosition);
                            audioCacheService.setEntryInt(item.uri, savedSeekPosition);
                            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                            // Even for a cached file, the status reads STREAMING when the
                            // service's current item is this file and it is still streaming it.
                            if (isCurrentFile(audioService != null ? audioService.getCurrentItem().uri : "") && audioService.isStreaming())
                                // The service is still buffering this file
                                status = CacheItem.CacheState.STREAMING;
                            showCacheStatus(status);
                            startAndBindAudio(intent);
                        } else {
                            // Not cached: STREAM mode plays from the URI, any other mode downloads
                            // with autoplay (second argument true) and plays once the file is
                            // there.
                            if (playMode == PlayerType.STREAM) {
                                intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
                                int savedSeekPosition = getSavedSeekPosition();
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", savedSeekPosition);
                                audioCacheService.setEntryInt(item.uri, savedSeekPosition);
                                CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                                // The reverse of the cached case: if the service already plays
                                // this file from a local copy, PLAYING is shown instead of
                                // STREAMING.
                                if (isCurrentFile(audioService != null ? audioService.getCurrentItem().uri : "") && audioService.isLocal())
                                    status = CacheItem.CacheState.PLAYING;
                                showCacheStatus(status);
                                startAndBindAudio(intent);
                            } else {
                                // When the entry is already queued, downloading, downloaded or
                                // playing, nothing happens and no message is shown.
                                if (canDownload(item.uri)) {
                                    String filename = item.uri;
                                    if (filename != null && filename.length() > 0) {
                                        // The download needs external storage; the position is
                                        // stored first so playback after the download starts from
                                        // it.
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            int seekPosition = getSavedSeekPosition();
                                            audioCacheService.setEntryInt(item.uri, seekPosition);
                                            boolean downloading = audioCacheService.downloadFile(filename, true);
                                            if (!downloading)
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The service is started as well as bound, so it keeps running after this activity unbinds. A
     * bind is only requested when none is established, and audioBinding marks it as pending for
     * onStart and onStop; when already bound, the seek bar is refreshed at once because no
     * connection callback will come.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * The PAUSED state is written to the cache entry before the intent is sent, so the stored
     * state is right even before the service answers.
     */
    private void pausePlayback() {
        if (!isPlayingThisEpisode())
            return;
        if (audioCacheService != null) {
            String fileName = getCurrentFileName();
            audioCacheService.setEntryState(fileName, CacheItem.CacheState.PAUSED);
        }
        Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * Brings buttons, seek bar, blink timer and status text in line with the service's current
     * state. An episode the service is not on is shown idle. Preparing returns early without
     * showCacheStatus so the buffering text stays, and any other state changes nothing.
     */
    private void syncWithService() {
        if (audioService == null)
            return;
        // The service is on another episode: this one shows as idle.
        if (!isPlayingThisEpisode()) {
            updatePlayPauseButtons(false);
            stopBlinking();
            return;
        }

        // Show the play or pause button
        updatePlayPauseButtons(audioService.isPlaying());

        String stateText = "";
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        AudioService.PlaybackState servicePlaybackState = audioService.getState();
        if (servicePlaybackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            String filePath = getCurrentFileName();
            CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
            // A stored cache state takes precedence over PLAYING, so a downloaded file that is
            // playing still reads DOWNLOADED.
            state = resolveCacheState(filePath, newState);
        }
        else if (servicePlaybackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            state = CacheItem.CacheState.PAUSED;
        }
        else if (servicePlaybackState == AudioService.PlaybackState.Stopped) {
            // Stopped puts the bar and time back at the start, unlike Paused, which leaves them
            // and blinks the time.
            resetProgress();
            stopBlinking();
            String filePath = getCurrentFileName();
            CacheItem.CacheState newState = CacheItem.CacheState.STOPPED;
            state = resolveCacheState(filePath, newState);
        }
        else if (servicePlaybackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Buffering text is only shown for a remote item without a cached copy; local or
                // cached items keep the current status.
                if (item != null && item.isRemote()) {
                    boolean cached = false;
                    if (audioCacheService != null) {
                        cached = audioCacheService.isCached(item.uri);
                    }
                    if (!cached) {
                        stateText = getString(R.string.buffering);
                        setStatusText(stateText);
                    }
                }
            }
            return;
        }
        else {
            return;
        }
        showCacheStatus(state);
    }

    /**
     * Returns the cache entry's state unless it is NONE or the cache is unbound, in which case the
     * given fallback is returned. Example: entry DOWNLOADED with fallback STOPPED gives
     * DOWNLOADED; entry NONE with fallback PLAYING gives PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String filePath, CacheItem.CacheState newState) {
        CacheItem.CacheState state;
        if (audioCacheService != null)
            state = audioCacheService.getEntryState(filePath);
        else
            state = CacheItem.CacheState.NONE;
        if (state != CacheItem.CacheState.NONE)
            newState = state;
        return newState;
    }

    /**
     * Runs once the bind from onStart or startAndBindAudio completes. The service comes from the
     * binder's reference, and a null reference leaves the activity unbound. With its own playlist,
     * the activity reconciles it with the service's: an empty service playlist gets this one, an
     * equal one replaces this screen's copy so indexes agree, and a different one is only replaced
     * when the service is not preparing, playing or paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null)
                return;
            audioBound = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Pre-load playlist in audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist))
                    playlist = servicePlaylist;
                else if ( servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    // Use the intent playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Asks for onPrepareOptionsMenu again now that audioService is set, so the
                // go-to-track entry is re-evaluated.
                supportInvalidateOptionsMenu();

                // Blink the time if this episode is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // Set some features in the UI to reflect what is playing now
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without its own playlist, the activity adopts the service's playlist when the
                // service uses player type 2 and that playlist names this class or a folder found
                // in its class name, then shows the service's current index.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.playerType == 2) {
                        String serviceActivity = getClass().getName();
                        if (serviceActivity.equals(servicePlaylist.activityClassName) || serviceActivity.contains(servicePlaylist.folder)) {
                            playlist = servicePlaylist;
                            showEpisode(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioBinding is not cleared here, so onStop still calls unbindService for this
            // connection.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Loads the shared cache file, then merges in the file of this feed; the select must come
     * first. It then refreshes status and menus for the shown item, and restores the stored
     * position only when the service is not on this episode, so a live position is not
     * overwritten.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // Set even when the reference is null, which keeps onStart from requesting a second
            // bind.
            cacheConnected = true;

            if (audioCacheService != null) {
                // Load the cache lists
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast30467_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean resumeFromService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!resumeFromService)
                            restoreProgress(item.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Reacts to cache service broadcasts. Every branch except LOADED compares the URI extra with
     * getCurrentFileName, so events for other episodes are ignored; LOADED reacts only to the two
     * cache files this screen loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast30467_cache.dat"))
                        updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri1 = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                // Only the menu changes here; status and progress come from STATUS_CHANGE and the
                // downloader's PROGRESS broadcast.
                if (fromUri1 != null && fromUri1.length() > 0 && fromUri1.equals(getCurrentFileName())) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri2 = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (fromUri2 != null && fromUri2.length() > 0 && fromUri2.equals(getCurrentFileName())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    // Store the playback position along with the downloaded state
                    if (audioCacheService != null && playlist != null) {
                        // -1 stands for no live position: when the service is on this episode, its
                        // position is stored with the DOWNLOADED state; otherwise only the state
                        // is written and the saved position is kept.
                        int position = isPlayingThisEpisode() ? audioService.getCurrentPosition() : -1;
                        if (position != -1)
                            audioCacheService.setEntryIntState(fromUri2, position, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setEntryState(fromUri2, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Handled like DOWNLOADED, so a file that was cached all along ends up in the same
                // state.
                String fromUri3 = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (fromUri3 != null && fromUri3.length() > 0 && fromUri3.equals(getCurrentFileName())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        int position = isPlayingThisEpisode() ? audioService.getCurrentPosition() : -1;
                        if (position != -1)
                            audioCacheService.setEntryIntState(fromUri3, position, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setEntryState(fromUri3, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUriCancelled = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (fromUriCancelled != null && fromUriCancelled.length() > 0 && fromUriCancelled.equals(getCurrentFileName())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri4 = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (fromUri4 != null && fromUri4.length() > 0 && fromUri4.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A message in the broadcast is shown in the error template; without one
                        // the generic ERROR label is used.
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            }
          else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
              String filePath = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
              if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileName())) {
                  String statusText = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATUS");
                  if (statusText != null) {
                      // The extra must be the exact name of a CacheState constant; Enum.valueOf
                      // throws IllegalArgumentException for any other text.
                      CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusText);
                      showCacheStatus(state);
                      updateMenuItems();
                  }
              }
          }
          else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
              String filePath = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
              if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileName())) {
                  // The deleted notice stays for 4.5 seconds, then the handler replaces it with
                  // playing, paused or the entry's cache state and refreshes the menu.
                  setStatusText(context.getString(R.string.status_deleted));
                  if (handler != null) {
                      handler.postDelayed(new Runnable() {
                          public final void run() {
                              if (audioService != null) {
                                  if (audioService.isPlaying()) {
                                      showCacheStatus(CacheItem.CacheState.PLAYING);
                                  }
                                  else if (audioService.isPaused()) {
                                      showCacheStatus(CacheItem.CacheState.PAUSED);
                                  }
                                  else if (audioCacheService != null) {
                                      CacheItem.CacheState state = audioCacheService.getEntryState(getCurrentFileName());
                                      showCacheStatus(state);
                                  }
                              }
                              else if (audioCacheService != null) {
                                  CacheItem.CacheState state = audioCacheService.getEntryState(getCurrentFileName());
                                  showCacheStatus(state);
                              }
                              updateMenuItems();
                          }
                      }, 4500L);
                  }
                  Toast.makeText(Podcast30467_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
              }
          }
        }
    }

    /**
     * Reacts to download progress, cancel and error broadcasts for the shown episode's URI only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri1 = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (fromUri1 != null && fromUri1.length() > 0 && fromUri1.equals(getCurrentFileName())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.TOTAL_BYTES", 0);
                    // With a known total, the text reads done of total and the bar is updated;
                    // with an unknown total of 0, only bytes received are shown and the bar is
                    // left alone.
                    if (totalBytes > 0) {
                        String statusText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(statusText);

                        // Both byte counts go through the same conversion to int, because
                        // ProgressBar takes int values.
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int total = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar hides once progress reaches the total: progress equal to
                            // total gives GONE.
                            boolean visible = progress < total;
                            downloadProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String statusText = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(statusText);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri3 = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (fromUri3 != null && fromUri3.length() > 0 && fromUri3.equals(getCurrentFileName())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri4 = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (fromUri4 != null && fromUri4.length() > 0 && fromUri4.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * The label is looked up once and kept; onStop does not clear it.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(timeStr);
    }

    /**
     * Shows exactly one of play and pause and points the container's click at the matching
     * listener, so a tap anywhere on it does what the visible button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(timeStr);
    }

    /**
     * The go-to-track entry is shown when the service holds this playlist and its current index
     * differs from the shown episode. The menu is invalidated only when the visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem == null)
            return;

        boolean preVisibile = gotoTrackItem.isVisible();
        boolean visible = false;

        if (audioService != null) {
            if (trackIndex != -1) {
                if (isPlaylistPlaying()) {
                    if (!isCurrentTrack())
                        visible = true;
                }
            }
        }

        if (preVisibile != visible) {
            gotoTrackItem.setVisible(visible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache state, hides all three
     * while the cache or playlist is missing, and invalidates the menu only if something changed.
     * The invalidation leads to onPrepareOptionsMenu, which recomputes these items again.
     */
    private void updateMenuItems() {
        boolean changed = false;

        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean streamable = item != null && item.isRemote() && !audioCacheService.isCached(filename);

            if (downloadItem != null) {
                boolean preVisibile = downloadItem.isVisible();
                boolean visible = streamable && canDownload(filename);
                if (preVisibile != visible) {
                    downloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean preVisibile = cancelDownloadItem.isVisible();
                // Here cancel needs DOWNLOADING; a queued but not started entry does not show it.
                boolean visible = streamable && isDownloading(filename);
                if (preVisibile != visible) {
                    cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean preVisibile = deleteItem.isVisible();
                boolean visible = audioCacheService.isCached(getCurrentFileName());
                if (preVisibile != visible) {
                    deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                boolean visible = false;
                downloadItem.setVisible(visible);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                boolean visible = false;
                cancelDownloadItem.setVisible(visible);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                boolean visible = false;
                deleteItem.setVisible(visible);
                changed = true;
            }
        }
        if (changed)
            supportInvalidateOptionsMenu();
    }

    private void setStatusText(String statusText) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setText(statusText);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            String statusText = "";
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
                statusText = status.getLabel(this);
            statusView.setText(statusText);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while the cache service is unbound, leaving the previous text.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getEntryState(fileName);
            showCacheStatus(status);
        }
    }

    /**
     * Puts the stored position of the file on the seek bar and time label, or zero when none is
     * stored. Positions are in seek bar units, the same ones the service and the bar listener
     * store. Nothing happens while the cache is unbound.
     */
    private void restoreProgress(String fileName) {
        if (audioCacheService != null) {
            int savedPosition = audioCacheService.getEntryInt(fileName);
            if (savedPosition > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormatter.formatTime(savedPosition));
                }
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Polls the service once a second while it is playing and moves the bar only when the service
     * is on this episode. The chain ends when the service pauses or stops, or when onStop clears
     * seekBar and audioService.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (seekBar == null || audioService == null)
                return;

            boolean isPlaying = audioService.isPlaying() || audioService.isPaused();
            if (isPlaying) {
                boolean controllingPlayer = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean curTrack = controllingPlayer && audioService.trackIndex == trackIndex;
                if (curTrack) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        // formatTime gets the same value the bar holds, so label and bar always
                        // agree.
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the seek bar up again, then fills it from the service when it is prepared on this
     * episode, or from the stored cache position otherwise. It attaches a fresh change listener
     * each time, replacing the earlier one, and sets the buttons. Returns early, without listener
     * or buttons, while the service is unbound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;
        // Sync seek bar with audio service
        boolean controllingPlayer = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

        boolean curTrack = controllingPlayer && audioService.trackIndex == trackIndex;
        if (audioService.isPrepared() && curTrack) {
            // The service's duration replaces the max set from the feed's duration in showEpisode.
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatTime(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                String durationString = TimeFormatter.formatTime(duration);
                setTotalTime(durationString);
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Without the cache service or an item the bar is zeroed but the time label is left as
            // it was.
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                int savedPosition = audioCacheService.getEntryInt(item.uri);
                if (savedPosition > 0) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormatter.formatTime(savedPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
                seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user act. Example: dragging to 90000 seeks the service there
                // if it is on this episode, updates the label, and stores 90000 as the saved
                // position even when nothing is playing, so the next play starts there.
                if (fromUser && audioService != null) {
                    boolean controllingPlayer = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean curTrack = controllingPlayer && audioService.trackIndex == trackIndex;
                    if (curTrack)
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null)
                        audioCacheService.setEntryInt(getCurrentFileName(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The buttons show pause only when the service is playing this episode.
        boolean isPlaying = audioService.isPlaying() && curTrack;
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Turns service broadcasts into UI changes: state changes, position updates, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev341420.app415676.extra.CURRENT_ITEM");
                boolean sameTrack = false;
                // The broadcast counts for this screen only when this playlist's current index is
                // the shown episode and the service's current item equals that item.
                if (playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex) {
                    sameTrack = currentItem.isSameAs(playlist.getCurrentItem());
                }
                // Any other player type, a missing playlist or item, or another track puts the
                // screen back to idle.
                if (playerType != 2 || playlist == null || currentItem == null || !sameTrack) {
                    // Currently playing something else - revert to default state
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                } else {
                    // The state extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws IllegalArgumentException otherwise.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState status = CacheItem.CacheState.NONE;
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        String filePath = getCurrentFileName();
                        CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                        status = resolveCacheState(filePath, newState);
                        showCacheStatus(status);
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        status = CacheItem.CacheState.PAUSED;
                        showCacheStatus(status);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        String filePath = getCurrentFileName();
                        CacheItem.CacheState newState = CacheItem.CacheState.STOPPED;
                        status = resolveCacheState(filePath, newState);
                        showCacheStatus(status);
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                boolean cached = false;
                                if (audioCacheService != null) {
                                    cached = audioCacheService.isCached(item.uri);
                                }
                                if (!cached) {
                                    // Status stays NONE and the buffering text is set directly, as
                                    // in syncWithService.
                                    status = CacheItem.CacheState.NONE; // "Buffering..."
                                    String stateText = getString(R.string.buffering);
                                    setStatusText(stateText);
                                }
                            }
                        }
                    }
                    // The go-to-track entry is only recomputed when playback starts.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
            }
            else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
                // Only positions for the shown file are applied; each one is also stored so
                // reopening the episode resumes there.
                if (isCurrentFile(filePath)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setEntryInt(filePath, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1.
                int trackIndex1 = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", -1);
                // TRACK_CHANGED redraws the episode only when the service moved to a different
                // index of this playlist than the one shown.
                if (trackIndex1 != trackIndex && isPlaylistPlaying())
                    showEpisode(trackIndex1);
            }
            else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
                // The error status is only shown while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * The blink runnable is driven by the timer; its interval is set in BlinkTimer.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the label visible, so stopping mid-blink never leaves the time hidden. Nothing
     * happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Toggles the time label on each tick. blinkVisible starts false, so the first tick hides the
     * label and sets the flag to true, and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;

    /**
     * Looks up the bar if needed; the time label is reset even when the bar is missing.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * The activity is about to become visible.
     */
    @Override
    public void onStart() {
        // Shows the episode before the services are bound, so it uses whatever references are
        // present; the connection callbacks refresh status and progress when binding completes. A
        // trackIndex kept from onCreate or an earlier start wins over the intent extra.
        super.onStart();
        if (playlist == null)
            playlist = Podcast30467_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            if (trackIndex != -1)
                showEpisode(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showEpisode(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; audioBinding stops a second bind
        // while the first is pending.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound with BIND_IMPORTANT, so it keeps running after
        // onStop unbinds. When already connected, the cache files are reloaded instead.
        if (cacheConnected == false && cacheBindRequested == false) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);

            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheConnected && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast30467_cache.dat");
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts from this process arrive.
        // Each is registered once per start; onStop unregisters and nulls it so the next start
        // registers a new one.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Returns early until the audio service is connected; onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {

        // Saves the cache before unbinding, because audioCacheService is nulled below.
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds whether the bind completed or is still pending, then clears both flags so
        // onStart binds again.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            this.audioBound = audioBinding = false;
            this.audioService = null;
        }
        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are looked up again after the next start.
        statusView = null;
        seekBar = null;
    }

    /**
     * Looks the bar up once; onStop clears the field so it is looked up again later.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Set in onCreate, before onStart registers receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;
    /**
     * Created with the activity on the main thread's looper; used to delay the status update after
     * a delete.
     */
    private final Handler handler = new Handler();

    /**
     * audioBound is set in onServiceConnected, audioBinding when a bind is requested; onStop
     * clears both.
     */
    private boolean audioBound;
    private boolean audioBinding;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * cacheConnected is set in onServiceConnected, cacheBindRequested when onStart binds; onStop
     * clears both.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;

    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusView;
    private ProgressBar downloadProgress;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * These stay null until onCreateOptionsMenu, so every user checks them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast30467_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showEpisode(trackIndex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30467_activity_title);

        // Inflates the controls into the stub; with an inflated id of -1 the inflated view keeps
        // the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            View playerView = viewStub.inflate();
            if (playerView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and their container are registered, so a long press on any of them opens
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (analyticsId == -1) {
            analyticsId = AppInfo.getActivityIndex(this, "com.mivorio.dev341420.app415676.Podcast30467");
        }

        if (savedInstanceState != null) {
            // The restored index is shown by onStart, which uses trackIndex once it is no longer
            // -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showEpisode(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30467_PlaylistManager.getCurrentPlaylist();
                showEpisode(intentTrackIndex);
            }
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Theme colours are used until onToolbarSwatchReady brings a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Tints play and pause and colours five text views with one colour, so the controls stay
     * readable on the toolbar-coloured background.
     */
    private void applyToolbarColor(int color) {
        // -1 means: take the text color from the toolbar theme
        if (color == -1) {
            int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                // ThemeUtils turns the theme attribute into a background colour and derives a
                // foreground colour from it; a theme index of 0 keeps the previous colour.
                int themeResId = ThemeUtils.getThemeBackgroundColor(this, themeIndex);
                color = ThemeUtils.getForegroundColor(themeResId);
                toolbarIconColor = color;
            }
        }
        else
            toolbarIconColor = color;
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(toolbarIconColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(toolbarIconColor);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(toolbarIconColor);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(toolbarIconColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(toolbarIconColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back into trackIndex.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Keeps the go-to-track, download, cancel and delete items for updateMenuItems,
     * updateGotoTrackItem and onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Jumps to the playlist's current index; -1 means there is none and a toast says so.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int trackIndex1 = playlist.getCurrentIndex();
                    if (trackIndex1 != -1) {
                        showEpisode(trackIndex1);
                    } else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return true;

            case R.id.download:
                // Download only, with the same fallback intent as the context menu's Download.
                Intent intent;
                if (audioCacheService != null)
                    audioCacheService.downloadFile(getCurrentFileName(), false);
                else {
                    intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileName());
                return true;

            case R.id.rewind:
                // Same steps as the context menu's rewind, including resetting the playlist's
                // current item rather than the shown one.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    // Reset the saved position too
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setEntryInt(currentItem.uri, 0);
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingThisEpisode()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                else {
                    intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent i = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;

            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;

            case R.id.share:
                // The shared text is the episode title, details in parentheses, then the URI.
                // Example: title T, artist A, album B and a parsable date give "T (A, B, date)
                // uri"; only album B gives "T (B) uri"; an unparsable date alone gives "T () uri".
                // Without a playlist the activity title is used, and the result is wrapped in the
                // listening_to string.
                String title = getTitle().toString();

                if (playlist != null) {
                    // Include details for the current track in the playlist, if any
                    String itemText = "";
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        itemText = currentItem.title;
                        String author = currentItem.artist;
                        String editor = currentItem.album;
                        String pubDate = currentItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasEditor = editor != null && editor.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        boolean hasDetails = hasAuthor || hasEditor || hasPubDate;

                        if (hasDetails) {
                            itemText += " (";

                            if (hasAuthor) {
                                itemText += author;

                                if (hasEditor)
                                    itemText += ", " + editor;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasEditor) {
                                itemText += editor;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                    itemText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            itemText += ")";
                        }

                        itemText += " " + currentItem.uri;
                    }
                    // With a playlist but no item at trackIndex, the text is empty rather than the
                    // activity title.
                    title = itemText;
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                title = getString(R.string.listening_to, title);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sharingIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets the go-to-track, download, cancel and delete entries from the current state each time
     * the menu is prepared. All download entries are hidden when the static switch is off or the
     * cache service or playlist is missing. Cancel here shows for both queued and running
     * downloads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show goto current track option
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean hasCurrentTrack = currentTrack != -1;
                boolean visible = playingThisPlaylist && hasCurrentTrack && currentTrack != trackIndex;
                gotoTrackItem.setVisible(visible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean streamable = item != null && item.isRemote() && !audioCacheService.isCached(filename);

            if (downloadItem != null) {
                boolean visible = streamable && canDownload(filename);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                boolean visible = streamable && isQueued(filename);
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                boolean visible = audioCacheService.isCached(getCurrentFileName());
                deleteItem.setVisible(visible);
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
