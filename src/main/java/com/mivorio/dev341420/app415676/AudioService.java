package com.mivorio.dev341420.app415676;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind to it, hand it their playlist,
 * send it the play, pause, stop, next and previous actions, and follow its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String PREFIX = "com.mivorio.dev341420.app415676.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	/** The cache file the podcast screens share; a downloaded episode plays from its entry there. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/** The service that runs now, for the playlist managers' static calls. */
	private static AudioService running;

	/** Which kind of screen handed over the playlist: 0 an audio section, 2 a podcast. */
	public int playerType;
	/** The index of the track played last, or -1. */
	public int trackIndex = -1;

	private Playlist playlist;
	private AudioItem currentItem = AudioItem.empty();
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared;
	private boolean playFromCache = true;
	private boolean playingLocal;
	private boolean keepAlive;
	private int startPosition;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A manager loaded a saved copy of a playlist: when this service plays the same playlist, the
	 * copy takes over its current track.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		AudioService service = running;
		if (service != null && loaded != null && loaded.isSamePlaylist(service.playlist)) {
			loaded.setCurrentIndex(service.playlist.getCurrentIndex());
		}
	}

	/** A manager expanded a playlist anew; the same rule as for a loaded one. */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		}
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			if (state == PlaybackState.Paused && (index == -1 || playlist == null || currentItem.isSameAs(playlist.getItem(index)))) {
				resume();
			}
			else if (playlist != null && playlist.isValidIndex(index)) {
				startPosition = intent.getIntExtra(EXTRA_SEEK_TO, 0);
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_NEXT.equals(action)) {
			advance(Playlist.AdvanceReason.MANUAL);
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous() != -1) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** False: remote tracks are always streamed, even when the cache holds them. */
	public void setPlayFromCache(boolean playFromCache) {
		this.playFromCache = playFromCache;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** A remote track that is not played from a downloaded copy. */
	public boolean isStreaming() {
		return currentItem.isRemote() && !playingLocal;
	}

	/** An asset, or a remote track played from its downloaded copy. */
	public boolean isLocal() {
		return playingLocal;
	}

	/** A track is playing or paused. */
	public boolean isActive() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** Tells the screens the state again, so they redraw what follows it. */
	public void setStateChanged(boolean changed) {
		if (changed) {
			setState(state);
		}
	}

	/** Keeps the device awake while a track plays. */
	public void enableKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			intent.putExtra(PREFIX + "extra.FILE", currentItem.uri);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/** The title of the current track, or its uri when it has none. */
	public String getNowPlayingText() {
		String title = currentItem.title;
		return title != null && title.length() > 0 ? title : currentItem.uri;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void play(int index) {
		releasePlayer();
		playlist.setCurrentIndex(index);
		trackIndex = index;
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		if (keepAlive) {
			player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		}
		AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
		String cached = playFromCache && cache != null && cache.isCached(currentItem.uri) ? cache.getPath(currentItem.uri) : "";
		playingLocal = currentItem.isAsset() || new File(cached).isFile();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else {
				player.setDataSource(playingLocal ? cached : currentItem.uri);
			}
			setState(PlaybackState.Preparing);
			broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
			broadcastNowPlaying();
			player.prepareAsync();
		}
		catch (IOException e) {
			fail(e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		advance(Playlist.AdvanceReason.END_OF_TRACK);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_unable_to_play_track));
		return true;
	}

	/** Plays the next track; with none, playback stops. */
	private void advance(Playlist.AdvanceReason reason) {
		if (playlist == null) {
			return;
		}
		int index = playlist.next(reason);
		if (index != -1) {
			play(index);
		}
		else {
			stop();
		}
	}

	private void resume() {
		if (prepared) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent intent = broadcast("ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNowPlaying() {
		Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
