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
import android.graphics.PorterDuff;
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * Playlist screen of the Audio47040 section. Audio47040_PlaylistManager loads its saved playlist,
 * or expands it from the section's arrays and saves it; a tapped track plays through AudioService,
 * whose broadcasts the controls follow; a row's context menu shows the track's info (dialog 3 while
 * it is read, then dialog 2).
 */
public class Audio47040 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static final String PLAYLIST_FILENAME = "Audio47040_playlist.json";
	private static final String PLAYLIST_KEY = "Audio47040/playlist";
	private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app415676.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev341420.app415676.broadcast.";
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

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
	/** The track whose info is being read, and the task that reads it. */
	private AudioItem gettingTrackInfo;
	private TrackInfoLoader trackInfoTask;
	private View trackInfoView;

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
			if ((Audio47040_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			}
			else {
				showPlaylist(Audio47040_PlaylistManager.getCurrentPlaylist());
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
		setToolbarTitle(R.string.Audio47040_activity_title);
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
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio47040));
		updateControls();

		String prefix = Audio47040_PlaylistManager.getActionPrefix() + "broadcast.";
		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(playlistReceiver,
				filter(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_EXPANDED"));
		startService(Audio47040_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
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
		Audio47040_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(this, getClass().getName(), PLAYLIST_KEY).build());
		Intent intent = new Intent(Audio47040_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio47040_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio47040_track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio47040_track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio47040_track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio47040_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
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

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The group is the action, the item id the row.
			menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
		if (item.getGroupId() != CONTEXT_TRACK_INFO || audioItem == null) {
			return super.onContextItemSelected(item);
		}
		gettingTrackInfo = audioItem;
		showDialog(DIALOG_GET_TRACK_INFO);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			return dialog;
		}
		if (id == DIALOG_GET_TRACK_INFO) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancelled task hands on nothing.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					cancelLockCheck();
					removeDialog(DIALOG_GET_TRACK_INFO);
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			showTrackInfoText();
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			getTrackInfo(gettingTrackInfo);
		}
	}

	/**
	 * Starts reading a track's info: a live stream's status page, unless it failed before; an
	 * asset's tags; a file on the web's stream title. What can't be read is told by a runnable
	 * posted to run after dialog 3 is up.
	 */
	private void getTrackInfo(AudioItem item) {
		if (item == null) {
			// The screen was made anew while its info was read.
			handler.post(new Audio47040$19(this));
		}
		else if (item.type.isLiveStream() && item.uri.equals(lastBadUrl)) {
			onTrackLoadResult(item, TrackResult.empty());
		}
		else if (item.type.isLiveStream()) {
			trackInfoTask = new Downloader(new Audio47040$16(this, item));
			trackInfoTask.execute(item.uri);
		}
		else if (item.isAsset()) {
			trackInfoTask = new AssetInfoTask(new Audio47040$17(this, item));
			try {
				trackInfoTask.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
			}
			catch (IOException e) {
				handler.post(new Audio47040$18(this, item));
			}
		}
		else {
			trackInfoTask = new StreamTrackInfoTask(new Audio47040$16(this, item));
			trackInfoTask.execute(item.uri);
		}
	}

	/**
	 * Shows what a stream's server tells of it: the title playing now under the track's, and its
	 * status, listeners and bitrate; an empty result shows the track's title alone.
	 */
	void onTrackLoadResult(final AudioItem item, final TrackResult result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GET_TRACK_INFO);
				cancelLockCheck();
				String sep = System.getProperty("line.separator");
				trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + sep + sep + result.getSongTitle() : item.title;
				trackInfoShoutcast = result == TrackResult.empty() ? ""
						: getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ sep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
						+ sep + getString(R.string.metadata_peak_listeners, result.peakListeners)
						+ sep + getString(R.string.metadata_max_listeners, result.maxListeners)
						+ sep + getString(R.string.metadata_bitrate, result.bitrate);
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				showTrackInfoText();
				showingTrackInfo = true;
				scheduleLockCheck();
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/** Ends the track-info lookup: no task reads for it any more, and no track waits for it. */
	void cancelLockCheck() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/** Dialog 2 opens at the top of its text. */
	void scheduleLockCheck() {
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}

	/** Puts the track's info in dialog 2: a field that is empty is hidden with its heading. */
	void showTrackInfoText() {
		if (trackInfoView == null) {
			return;
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
				trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
	}

	private void showTrackInfoField(int headingId, int lineId, int textId, String text) {
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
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
		return getString(R.string.Audio47040_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
