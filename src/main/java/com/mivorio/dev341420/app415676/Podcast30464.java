package com.mivorio.dev341420.app415676;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The shows of a podcast feed. Podcast30464_PlaylistManager loads the saved playlist, or expands
 * it from the section's arrays and saves it. A tap opens the show's Podcast30464_Episode screen,
 * which plays it; a row's context menu shows its track info (dialog 3 while it is read, then
 * dialog 2).
 */
public class Podcast30464 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static final String PLAYLIST_FILENAME = "Podcast30464_playlist.json";
	/** The playlist's key: its asset folder, then its name. */
	private static final String PLAYLIST_KEY = "Podcast30464/podcast_playlist_23";
	private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app415676.PlaylistManager.extra.";
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/** The context menu's group for track info; the item id is the row. */
	private static final int IDENTIFIER_GROUP_TRACK_INFO = 6;

	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private RecyclerView recyclerView;
	private Playlist playlist;
	private View trackInfoView;
	/** The item whose track info is read, and the task that reads it; null when none is. */
	AudioItem trackInfoItem;
	TrackInfoLoader trackInfoTask;
	/** The last live stream whose status page could not be read: it is not asked again. */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The AudioService's PLAY request for a track of the playlist, as a PendingIntent. Callers pass
	 * a fresh request code, as with flags 0 an equal earlier one comes back with its old extras.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", playlist.id);
		if (title != null && !title.isEmpty())
			intent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast30464_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, null, R.layout.podcast_list_row_podcast30464));

		if (savedInstanceState != null)
		{
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
		}

		// The saved playlist, whatever its age; PLAYLIST_NOT_LOADED expands it anew.
		startService(Podcast30464_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(Podcast30464_PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_LOADED");
			filter.addAction(Podcast30464_PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(Podcast30464_PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		if (trackInfoView != null)
			outState.putInt("TrackInfoScrollY", trackInfoView.getScrollY());
	}

	/**
	 * Shows the playlist the manager loaded or expanded; one it could not load is expanded from the
	 * section's arrays and saved.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ((Podcast30464_PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				Podcast30464_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Podcast30464.this, null, PLAYLIST_KEY).build());
				Intent expand = new Intent(Podcast30464_PlaylistManager.getKeyPrefix() + "action.EXPAND", null, Podcast30464.this, Podcast30464_PlaylistManager.class);
				expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Podcast30464_track_files);
				expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Podcast30464_track_titles);
				expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Podcast30464_track_descriptions);
				expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Podcast30464_track_types);
				expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
				expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
				startService(expand);
			}
			else if (Podcast30464_PlaylistManager.getCurrentPlaylist() != null)
			{
				playlist = Podcast30464_PlaylistManager.getCurrentPlaylist();
				((PlaylistAdapter2) recyclerView.getAdapter()).setPlaylist(playlist);
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		if (position < 0) return;

		// The episode screen takes the playlist from the manager, and the show by TRACK_INDEX.
		Intent intent = new Intent(this, Podcast30464_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast30464_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.launch(this, new ActivityLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int track)
	{
		if (playlist != null && playlist.isValidIndex(track))
			menu.add(IDENTIFIER_GROUP_TRACK_INFO, track, Menu.NONE, R.string.audio_context_menu_track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getGroupId() != IDENTIFIER_GROUP_TRACK_INFO || playlist == null)
			return super.onContextItemSelected(item);
		trackInfoItem = playlist.getItem(item.getItemId());
		showDialog(DIALOG_GET_TRACK_INFO);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closed, it is not shown again after a restore.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// The cancelled task hands no result, so no info dialog follows.
						if (trackInfoTask != null)
							trackInfoTask.cancel(true);
						clearTrackInfo();
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null)
		{
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			// Posted, so that it scrolls once the text is laid out.
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			scrollView.post(new Runnable()
			{
				@Override
				public void run()
				{
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			AudioItem item = trackInfoItem;
			if (item == null)
			{
				// A dialog brought back after a restore has no item to read.
				handler.post(new Podcast30464ToastTask(this));
			}
			else if (item.isAsset())
			{
				AssetInfoTask task = new AssetInfoTask(new Podcast30464TrackInfoListener(this, item));
				trackInfoTask = task;
				try
				{
					task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
				}
				catch (IOException e)
				{
					// Its own title and description are shown, once dialog 3 is up.
					clearTrackInfo();
					handler.post(new Podcast30464ShowInfoTask(this, item));
				}
			}
			else if (!item.type.isLiveStream() || isNewBadHtml(item.uri))
			{
				// A live stream's Shoutcast status page, or a file's own stream headers.
				Podcast30464DownloadListener listener = new Podcast30464DownloadListener(this, item);
				trackInfoTask = item.type.isLiveStream() ? new Downloader(listener) : new StreamTrackInfoTask(listener);
				trackInfoTask.execute(item.uri);
			}
			else
			{
				showTrackInfo(item, TrackResult.empty());
			}
		}
	}

	/** Shows a field of dialog 2 under its heading, or hides both when it is empty. */
	private void showTrackInfoField(int headingId, int lineId, int textId, String text)
	{
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Swaps dialog 3 for dialog 2, with a stream's title and server status when the result has
	 * them. It is posted, as dialog 3 may still be being prepared.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result)
	{
		clearTrackInfo();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GET_TRACK_INFO);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// Only the very TrackResult.empty() instance means no result.
				if (result != null && result != TrackResult.empty())
				{
					String crlf = System.getProperty("line.separator");
					if (result.getSongTitle().length() > 0)
						trackInfoTitle += crlf + crlf + result.getSongTitle();
					trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
						+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf
						+ getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf
						+ getString(R.string.metadata_max_listeners, result.maxListeners) + crlf
						+ getString(R.string.metadata_bitrate, result.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				updateTrackInfoViews();
				showingTrackInfo = true;
				prepareTrackInfo();
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/**
	 * Ends the track-info lookup: no task runs for it and no item waits for it.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Dialog 2 is built again with the new fields when it is next shown.
	 */
	void updateTrackInfoViews()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Dialog 2 opens at the top of its text.
	 */
	void prepareTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	private boolean isNewBadHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30464_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
