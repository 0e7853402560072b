package com.mivorio.dev341420.app415676;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The playlist screen of the Audio48540 section. Audio48540_PlaylistManager loads the saved
 * playlist, or expands it from the section's arrays and saves it. A tapped track plays through
 * AudioService, and the controls follow its broadcasts. A row's context menu shows the track's
 * info through Audio48540$16-$19: dialog 3 while it is read, dialog 2 with it.
 */
public class Audio48540 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String FILENAME = "Audio48540_playlist.json";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev341420.app415676.extra.TRACK_INDEX";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE";

    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    private View trackInfoView;

    /** The track info lookup that runs, or null. */
    TrackInfoLoader trackInfoTask;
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

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            showPlaylist(playlist);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio48540_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (action.startsWith(Audio48540_PlaylistManager.getActionPrefix())) {
                showPlaylist(Audio48540_PlaylistManager.getCurrentPlaylist());
            } else {
                updateControls();
                // A track that can't be played tells why in place of its title.
                if (intent.hasExtra(EXTRA_ERROR_MESSAGE) && isPlayingThisPlaylist()) {
                    ((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra(EXTRA_ERROR_MESSAGE));
                }
            }
        }
    };

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateControls();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio48540_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        controls.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.next, R.id.prev}) {
            findViewById(id).setOnClickListener(this);
        }
        // The section has no shuffle or repeat modes, and its seek bar only shows where the track is.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        findViewById(R.id.seekbar).setEnabled(false);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Audio48540_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio48540_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio48540_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioService.class), connection, Context.BIND_AUTO_CREATE);
        // The saved playlist is taken however old it is; without one the manager says NOT_LOADED.
        startService(Audio48540_PlaylistManager.createLoadIntent(this, FILENAME));
    }

    @Override
    public void onStart() {
        super.onStart();
        updateControls();
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(progressUpdater);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        broadcastManager.unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /** The manager expands the playlist from the section's arrays, then saves it. */
    private void expandPlaylist() {
        Audio48540_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(this, getClass().getName(), "Audio48540/playlist").build());
        startService(new Intent(Audio48540_PlaylistManager.ACTION_EXPAND, null, this, Audio48540_PlaylistManager.class)
                .putExtra(Audio48540_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio48540_track_files)
                .putExtra(Audio48540_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio48540_track_titles)
                .putExtra(Audio48540_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio48540_track_descriptions)
                .putExtra(Audio48540_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio48540_track_types)
                .putExtra(Audio48540_PlaylistManager.EXTRA_FILENAME, FILENAME)
                .putExtra(Audio48540_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    /**
     * Shows a playlist. While the player holds the same playlist, its copy is shown, so that both
     * share the current track.
     */
    private void showPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        playlist = audioService != null && newPlaylist.isSamePlaylist(audioService.getPlaylist()) ? audioService.getPlaylist() : newPlaylist;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio48540));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        updateControls();
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The controls show the player while it plays or pauses this playlist, else no track. While it
     * plays they are shown again each second.
     */
    private void updateControls() {
        boolean active = isPlayingThisPlaylist() && audioService.isActive();
        boolean playing = active && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.track_title)).setText(active ? audioService.getNowPlayingText() : getString(R.string.no_track));
        int position = active ? audioService.getCurrentPosition() : 0;
        int duration = active ? audioService.getDuration() : 0;
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setMax(Math.max(duration, 0));
        seekBar.setProgress(Math.max(position, 0));
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.formatTime(position));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.formatTime(duration));
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        handler.removeCallbacks(progressUpdater);
        if (playing) {
            handler.postDelayed(progressUpdater, 1000);
        }
    }

    private void playTrack(int position) {
        if (audioService != null && playlist != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayFromCache(false);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class).putExtra(EXTRA_TRACK_INDEX, position));
        }
    }

    @Override
    public void onItemClick(int position) {
        playTrack(position);
    }

    /** Play plays the current track, or the first; the other controls work while this playlist plays. */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        } else if (isPlayingThisPlaylist()) {
            String action = id == R.id.pause ? audioService.getPauseAction() : id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        menu.setHeaderTitle(playlist.getItem(position).title);
        // The item's id is the track's position.
        menu.add(0, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        getTrackInfo(playlist.getItem(menuItem.getItemId()));
        return true;
    }

    /**
     * Reads a track's info while dialog 3 shows and the screen stays on: a live stream's status
     * page, or the tags of a track in the assets. A track that can't be opened shows its title and
     * description alone.
     */
    private void getTrackInfo(AudioItem item) {
        showDialog(3);
        if (item == null) {
            // The track has left the playlist since its menu was made.
            handler.post(new Audio48540$19(this));
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!item.type.isLiveStream()) {
            try {
                trackInfoTask = new AssetInfoTask(new Audio48540$17(this, item));
                trackInfoTask.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                handler.post(new Audio48540$18(this, item));
            }
        } else if (!item.uri.equals(downloadErrorMessage)) {
            trackInfoTask = new Downloader(new Audio48540$16(this, item));
            trackInfoTask.execute(item.uri);
        } else {
            showTrackInfo(item, TrackResult.empty());
        }
    }

    /** Shows a live stream's status: the title it plays now, whether it is on the air, its listeners and bitrate. */
    void showTrackInfo(AudioItem item, TrackResult result) {
        removeDialog(3);
        restoreAutoSleep();
        String song = result.getSongTitle();
        infoTitle = song.length() > 0 ? item.title + "\n\n" + song : item.title;
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = "";
        if (result != TrackResult.empty()) {
            infoComment = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + "\n" + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + "\n" + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + "\n" + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + "\n" + getString(R.string.metadata_bitrate, result.bitrate);
        }
        infoDescription = item.description;
        showTrackInfoDialog();
        trackInfoLoaded = true;
        updateOptionItemsVisibility();
        showDialog(2);
    }

    /** The lookup is over: no task runs for it, and the screen may sleep again. */
    void restoreAutoSleep() {
        trackInfoTask = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Puts the track info on dialog 2, from its top: a row shows only when it has a value. */
    void showTrackInfoDialog() {
        if (trackInfoView == null) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle);
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, "");
        showRow(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
        trackInfoView.scrollTo(0, 0);
    }

    private void showRow(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** The options menu is made again, so that the items it shows follow the screen's state. */
    void updateOptionItemsVisibility() {
        supportInvalidateOptionsMenu();
    }

    /** Dialog 2 shows the track info, dialog 3 that it is being read. */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoLoaded = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoLoaded = false;
                        }
                    }).create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling ends the lookup; the next lookup makes the dialog anew.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    restoreAutoSleep();
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return new MivorioActivity.ActivityHelper().isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio48540_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
