package com.mivorio.dev341420.app415676;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Playlist screen of the Audio46800 section. Audio46800_PlaylistManager loads its saved playlist,
 * or expands it from the section's arrays and saves it; a tapped track plays through AudioService,
 * whose broadcasts the controls follow.
 */
public class Audio46800 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static final String PLAYLIST_FILENAME = "Audio46800_playlist.json";
	private static final String PLAYLIST_KEY = "Audio46800/playlist";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev341420.app415676.broadcast.";

	private Playlist playlist;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View playButton;
	private View pauseButton;
	private final Handler handler = new Handler();

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			updateControls();
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			showPlaylist(playlist);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	/** The playlist manager's broadcasts: no saved playlist is expanded, a loaded or expanded one shown. */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audio46800_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			}
			else {
				showPlaylist(Audio46800_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	/** AudioService's broadcasts, while it plays this screen's playlist. */
	private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ((BROADCAST_PREFIX + "ERROR").equals(intent.getAction())) {
				trackTitleView.setText(intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE"));
			}
			else {
				updateControls();
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio46800_activity_title);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.music_controls);
		controls.inflate();
		// The controls show the track, its time, play or pause and the arrows; the modes are not
		// this screen's.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setEnabled(false);
		trackTitleView = (TextView) findViewById(R.id.track_title);
		currentTimeView = (TextView) findViewById(R.id.time_current);
		totalTimeView = (TextView) findViewById(R.id.time_total);
		playButton = findViewById(R.id.play);
		pauseButton = findViewById(R.id.pause);
		// The controls take the colour of the toolbar's text, on the bar of the toolbar's colour.
		int color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)));
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			((ImageView) findViewById(id)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
			findViewById(id).setOnClickListener(this);
		}
		trackTitleView.setTextColor(color);
		currentTimeView.setTextColor(color);
		totalTimeView.setTextColor(color);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio46800));
		updateControls();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(playlistReceiver, filter(Audio46800_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				Audio46800_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio46800_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
		startService(Audio46800_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	public void onStart() {
		super.onStart();
		bindService(new Intent(this, AudioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		broadcastManager.registerReceiver(audioReceiver, filter(BROADCAST_PREFIX + "STATE_CHANGED", BROADCAST_PREFIX + "ERROR"));
	}

	@Override
	public void onStop() {
		super.onStop();
		unbindService(serviceConnection);
		broadcastManager.unregisterReceiver(audioReceiver);
		handler.removeCallbacks(progressUpdater);
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** Has the manager expand the section's arrays into the playlist, and save it. */
	private void expandPlaylist() {
		Audio46800_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(this, getClass().getName(), PLAYLIST_KEY).build());
		Intent intent = new Intent(Audio46800_PlaylistManager.ACTION_EXPAND, null, this, Audio46800_PlaylistManager.class);
		intent.putExtra(Audio46800_PlaylistManager.EXTRA_FILES_ID, R.array.Audio46800_track_files);
		intent.putExtra(Audio46800_PlaylistManager.EXTRA_TITLES_ID, R.array.Audio46800_track_titles);
		intent.putExtra(Audio46800_PlaylistManager.EXTRA_DESCRIPTIONS_ID, R.array.Audio46800_track_descriptions);
		intent.putExtra(Audio46800_PlaylistManager.EXTRA_TRACK_TYPES_ID, R.array.Audio46800_track_types);
		intent.putExtra(Audio46800_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Audio46800_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	/** Shows a playlist; while the service holds the same playlist, its copy, which plays, is shown. */
	private void showPlaylist(Playlist shown) {
		if (shown != null && audioService != null && shown.isSamePlaylist(audioService.getPlaylist())) {
			shown = audioService.getPlaylist();
		}
		playlist = shown;
		((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		updateControls();
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** The controls show the service's track while it plays this playlist, else no track. */
	private void updateControls() {
		boolean current = isPlayingCurrentPlaylist();
		AudioService.PlaybackState state = current ? audioService.getState() : AudioService.PlaybackState.Stopped;
		boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		trackTitleView.setText(state != AudioService.PlaybackState.Stopped ? audioService.getNowPlayingText() : getString(R.string.no_track));
		// Both are -1 until the track is prepared.
		int position = current ? Math.max(audioService.getCurrentPosition(), 0) : 0;
		int duration = current ? Math.max(audioService.getDuration(), 0) : 0;
		seekBar.setMax(duration);
		seekBar.setProgress(position);
		currentTimeView.setText(TimeFormatter.formatTime(position));
		totalTimeView.setText(TimeFormatter.formatTime(duration));
		handler.removeCallbacks(progressUpdater);
		if (state == AudioService.PlaybackState.Playing) {
			handler.postDelayed(progressUpdater, 1000);
		}
	}

	private void playTrack(int position) {
		if (audioService == null || playlist == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 0;
		audioService.setPlayFromCache(false);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", position);
		startService(playIntent);
	}

	@Override
	public void onItemClick(int position) {
		playTrack(position);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.play) {
			// The paused track resumes; else the current one, or the first, plays.
			playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
		}
		else if (isPlayingCurrentPlaylist()) {
			String action = id == R.id.pause ? audioService.getPauseAction()
					: id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction();
			startService(new Intent(action, null, this, AudioService.class));
		}
	}

	/** The section's rows have no context menu. */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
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
		return getString(R.string.Audio46800_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
