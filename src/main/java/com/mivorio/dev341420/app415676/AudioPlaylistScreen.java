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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The playlist screen of the written audio sections (Audio46800, Audio47040, Audio47366,
 * Audio48415, Audio48487, Audio48540, Audio51674). The section's PlaylistManager loads its saved
 * playlist, or expands it from the section's arrays and saves it; a tapped track plays through
 * AudioService, whose broadcasts the controls follow; a row's context menu shows the track's info
 * through the section's own DownloadListener, TrackInfoListener, ShowInfoTask and ToastTask (dialog
 * 3 while it is read, then dialog 2). A section keeps its constants, the calls to its manager, and
 * the fields and methods that those four use.
 */
public abstract class AudioPlaylistScreen extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app415676.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev341420.app415676.broadcast.";
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// The section's title, row, saved playlist, and the arrays its playlist is expanded from.
	private final int titleId;
	private final int rowLayoutId;
	private final String playlistFilename;
	private final String playlistKey;
	private final int filesId;
	private final int titlesId;
	private final int descriptionsId;
	private final int typesId;

	/** The track info lookup that runs, or null. */
	TrackInfoLoader trackInfoTask;
	private View trackInfoView;

	private Playlist playlist;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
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
			audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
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
			if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			}
			else {
				showPlaylist(getLoadedPlaylist());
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
				// A track that can't be played tells why in place of its title.
				((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE"));
			}
			else {
				updateControls();
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	};

	protected AudioPlaylistScreen(int titleId, int rowLayoutId, String playlistFilename, String playlistKey,
			int filesId, int titlesId, int descriptionsId, int typesId) {
		this.titleId = titleId;
		this.rowLayoutId = rowLayoutId;
		this.playlistFilename = playlistFilename;
		this.playlistKey = playlistKey;
		this.filesId = filesId;
		this.titlesId = titlesId;
		this.descriptionsId = descriptionsId;
		this.typesId = typesId;
	}

	/** The prefix of the section's manager's actions and broadcasts. */
	abstract String getManagerPrefix();

	/** The manager's intent that loads the saved playlist, however old it is. */
	abstract Intent newLoadIntent(String filename);

	/** The playlist the manager has loaded or expanded. */
	abstract Playlist getLoadedPlaylist();

	abstract void setLoadedPlaylist(Playlist playlist);

	// A section with track info hands on its own four track-info classes and the state they keep.
	// Audio46800, whose rows have no context menu, is asked none of them.

	/** The section's DownloadListener: hands on a live stream's status page, or a web file's stream title. */
	Downloader.DownloadListener2 newStatusListener(AudioItem item) {
		return null;
	}

	/** The section's TrackInfoListener: hands on an asset's tags. */
	TrackInfoListener newTagListener(AudioItem item) {
		return null;
	}

	/** The section's ShowInfoTask: shows the track alone, when its asset can't be opened. */
	Runnable newUnopenedTrack(AudioItem item) {
		return null;
	}

	/** The section's ToastTask: tells that the track's info can't be had. */
	Runnable newTrackInfoError() {
		return null;
	}

	/** The live stream whose status page the section's DownloadListener keeps as bad: it is not asked again. */
	String getLastBadUrl() {
		return null;
	}

	/** Dialog 2 is closed. */
	void onTrackInfoClosed() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleId);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.music_controls);
		controls.inflate();
		// The controls show the track, its time, play or pause and the arrows; the modes are not
		// these sections', and the seek bar only shows where the track is.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		findViewById(R.id.seekbar).setEnabled(false);
		// The controls take the colour of the toolbar's text, on the bar of the toolbar's colour.
		int color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)));
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			((ImageView) findViewById(id)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
			findViewById(id).setOnClickListener(this);
		}
		for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
			((TextView) findViewById(id)).setTextColor(color);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, rowLayoutId));
		updateControls();

		String prefix = getManagerPrefix() + "broadcast.";
		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(playlistReceiver,
				filter(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_EXPANDED"));
		startService(newLoadIntent(playlistFilename));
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
		// A lookup that still runs hands nothing on.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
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
		setLoadedPlaylist(new Playlist.PlaylistExpander(this, getClass().getName(), playlistKey).build());
		// The load intent names the manager.
		Intent intent = new Intent(getManagerPrefix() + "action.EXPAND").setComponent(newLoadIntent(playlistFilename).getComponent());
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesId);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesId);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsId);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", typesId);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);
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

	/**
	 * The controls show the service's track while it plays this playlist, else no track. While it
	 * plays they are shown again each second.
	 */
	private void updateControls() {
		boolean current = isPlayingCurrentPlaylist();
		AudioService.PlaybackState state = current ? audioService.getState() : AudioService.PlaybackState.Stopped;
		boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.track_title)).setText(state != AudioService.PlaybackState.Stopped ? audioService.getNowPlayingText() : getString(R.string.no_track));
		// Both are -1 until the track is prepared.
		int position = current ? Math.max(audioService.getCurrentPosition(), 0) : 0;
		int duration = current ? Math.max(audioService.getDuration(), 0) : 0;
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setMax(duration);
		seekBar.setProgress(position);
		((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.formatTime(position));
		((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.formatTime(duration));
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
		menu.setHeaderTitle(playlist.getItem(position).title);
		// The item's id is the track's position.
		menu.add(0, position, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		getTrackInfo(playlist.getItem(item.getItemId()));
		return true;
	}

	/**
	 * Reads a track's info while dialog 3 shows and the screen stays on: a live stream's status
	 * page, unless it failed before; an asset's tags; a file on the web's stream title. A track that
	 * has left the playlist since its menu was made, and an asset that can't be opened, are told by
	 * a runnable posted to run after dialog 3 is up.
	 */
	private void getTrackInfo(AudioItem item) {
		showDialog(DIALOG_GET_TRACK_INFO);
		if (item == null) {
			handler.post(newTrackInfoError());
			return;
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (item.type.isLiveStream() && item.uri.equals(getLastBadUrl())) {
			newStatusListener(item).onResult(TrackResult.empty());
		}
		else if (item.type.isLiveStream()) {
			trackInfoTask = new Downloader(newStatusListener(item));
			trackInfoTask.execute(item.uri);
		}
		else if (item.isAsset()) {
			trackInfoTask = new AssetInfoTask(newTagListener(item));
			try {
				trackInfoTask.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
			}
			catch (IOException e) {
				handler.post(newUnopenedTrack(item));
			}
		}
		else {
			trackInfoTask = new StreamTrackInfoTask(newStatusListener(item));
			trackInfoTask.execute(item.uri);
		}
	}

	/** The lookup is over: no task reads for it any more, and the screen may sleep again. */
	void endTrackInfoLookup() {
		trackInfoTask = null;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** The track's title, with the title that its stream plays now under it. */
	String getStreamTitle(AudioItem item, TrackResult result) {
		return result.getSongTitle().length() > 0 ? item.title + "\n\n" + result.getSongTitle() : item.title;
	}

	/** What a stream's server tells of it: its status, listeners and bitrate; nothing for an empty result. */
	String getStreamStatus(TrackResult result) {
		return result == TrackResult.empty() ? ""
				: getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ "\n" + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
				+ "\n" + getString(R.string.metadata_peak_listeners, result.peakListeners)
				+ "\n" + getString(R.string.metadata_max_listeners, result.maxListeners)
				+ "\n" + getString(R.string.metadata_bitrate, result.bitrate);
	}

	/**
	 * Puts a track's info in dialog 2, from its top: the title, or that it has none, and each other
	 * row only when it has a value (null for a row that the section has not).
	 */
	void showTrackInfoRows(String title, String artist, String album, String year, String genre, String status, String description, String url) {
		if (trackInfoView == null) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
				title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
		showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
		showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, album);
		showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, year);
		showTrackInfoRow(R.id.genre_heading, R.id.genre_line, R.id.genre_text, genre);
		showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, status);
		showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, description);
		showTrackInfoRow(R.id.url_heading, R.id.url_line, R.id.url_text, url);
		scrollTrackInfoToTop();
	}

	private void showTrackInfoRow(int headingId, int lineId, int textId, String text) {
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/** Dialog 2 opens at the top of its text. */
	void scrollTrackInfoToTop() {
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}

	/** Dialog 2 shows the track info, dialog 3 that it is being read. */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onTrackInfoClosed();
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
					// Cancelling ends the lookup, whose task hands on nothing; the next lookup makes
					// the dialog anew.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					endTrackInfoLookup();
					removeDialog(DIALOG_GET_TRACK_INFO);
				}
			});
			return dialog;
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
		return getString(titleId);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
