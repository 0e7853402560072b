package com.mivorio.dev341420.app415676;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a section, the one playing, and the order and modes they play in.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** Why the playlist moves on: a person asked, or the track came to its end. */
	public enum AdvanceReason {
		MANUAL,
		END_OF_TRACK
	}

	public enum LoadMode {
		AUTOMATIC,
		MANUAL,
		STOPPED
	}

	private static Random random;

	public String id;
	/** folder/name: the asset folder of the tracks, then the playlist's own name. */
	public String name;
	public String folder;
	public String author;
	public String category;
	public String imageUrl;
	public String tags;
	public String description;
	public String copyright;
	public String link;
	public String userAgent;
	public String defaultFile;
	public String filesPrefix;
	public String titlesPrefix;
	public String descriptionsPrefix;
	public String trackTypesPrefix;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** The class of the screen that shows one of the tracks, as a podcast's episode screen. */
	public String activityClassName;

	private List<AudioItem> items = new ArrayList<AudioItem>();
	/** The play order: positions in items. */
	private List<Integer> order = new ArrayList<Integer>();
	/** True when order was drawn by shuffle(). */
	private boolean shuffled;
	private int currentIndex = -1;

	/** Makes the shared random source that shuffling uses. */
	public static void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	/** True when a section's arrays hold a track that expands into more tracks. */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Two playlists are the same playlist when they have the same id, whatever their tracks; a
	 * playlist without an id, as a podcast's, is known by its name (the key its expander had).
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && (id != null ? id.equals(other.id) : name != null && name.equals(other.name));
	}

	/** True only for this very object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** True when both hold the same list of tracks, so a change to one shows in the other. */
	public boolean sharesItemsWith(Playlist other) {
		return other != null && other.items == items;
	}

	/** Puts the tracks in a new random order that starts with the current track. */
	public void shuffle() {
		ensureInitialized();
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order, random);
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
		shuffled = true;
	}

	private void resetOrder() {
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		shuffled = false;
	}

	/** List order, or a random order drawn once for a playlist in shuffle mode, however it got that mode. */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SEQUENTIAL) {
			resetOrder();
		}
		else if (!shuffled || order.size() != items.size()) {
			shuffle();
		}
		return order;
	}

	/**
	 * Moves to the next track in the play order. At the end of a track, ONE_TRACK plays it again;
	 * past the last track, ALL_TRACKS starts over and OFF has no next track.
	 *
	 * @return the new current index, or -1 when there is no next track.
	 */
	public int next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return -1;
		}
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(currentIndex) + 1;
		if (position >= playOrder.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = 0;
		}
		currentIndex = playOrder.get(position);
		return currentIndex;
	}

	/**
	 * Moves to the track before the current one in the play order; before the first, ALL_TRACKS
	 * goes to the last and OFF stays on the first.
	 *
	 * @return the new current index, or -1 when the playlist is empty.
	 */
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(currentIndex) - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.size() - 1 : 0;
		}
		currentIndex = playOrder.get(position);
		return currentIndex;
	}

	/**
	 * Builds a playlist from a section's string arrays: files, titles, descriptions and track
	 * types, one entry per track. A PLAYLIST track, an M3U file or a podcast's RSS feed in the
	 * assets or on a web server, is replaced by the tracks it lists.
	 */
	public static class PlaylistExpander {
		private enum State {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		private final Context context;
		private volatile State state = State.PENDING;
		/** Set when a list or feed could not be read: build() then gives no playlist. */
		private boolean failed;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public String id;
		/** folder/name, as in Playlist.name. */
		public String key;
		public String author;
		public String category;
		public String imageUrl;
		public String tags;
		public String description;
		public String copyright;
		public String link;
		public String userAgent;
		public String defaultFile;
		public String filesPrefix;
		public String titlesPrefix;
		public String descriptionsPrefix;
		public String trackTypesPrefix;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String detailClassName;

		public PlaylistExpander(Context context) {
			this.context = context;
		}

		public PlaylistExpander(Context context, String id, String name) {
			this.context = context;
			this.id = id;
			this.key = name;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromName(i < trackTypes.length ? trackTypes[i] : null);
				String title = i < titles.length ? titles[i] : "";
				String description = i < descriptions.length ? descriptions[i] : "";
				if (type.isExpandable()) {
					expandList(files[i], description);
				}
				else {
					items.add(new AudioItem(files[i], title, description, type));
				}
			}
			return this;
		}

		/**
		 * Adds the tracks an M3U file lists, "#EXTINF:seconds,title" lines giving the titles; any
		 * other file is read as an RSS feed.
		 */
		private void expandList(String file, String description) {
			try {
				InputStream in = isWebAddress(file)
						? new URL(file).openStream() : context.getAssets().open(folderOf(key) + "/" + file);
				try {
					if (!file.endsWith(".m3u")) {
						expandFeed(in);
						return;
					}
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line, title = "";
					while ((line = reader.readLine()) != null && !isCancelled()) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							title = line.substring(line.indexOf(',') + 1).trim();
						}
						else if (line.length() > 0 && !line.startsWith("#")) {
							boolean remote = isWebAddress(line);
							AudioItem.TrackType type = !remote ? AudioItem.TrackType.ASSET
									: line.endsWith("/") || line.indexOf('.', line.lastIndexOf('/')) < 0 ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
							items.add(new AudioItem(line, title, description, type));
							title = "";
						}
					}
				}
				finally {
					in.close();
				}
			}
			catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			}
		}

		/**
		 * Adds a feed's episodes: each item's enclosure (a web address, or a file in the playlist
		 * folder), title, description, pubDate, author and duration, as itunes:author and
		 * itunes:duration too (seconds, m:ss or h:mm:ss).
		 */
		private void expandFeed(InputStream in) throws XmlPullParserException, IOException {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			AudioItem item = null;
			String text = "";
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG && "item".equals(name)) {
					item = new AudioItem("", "", "", AudioItem.TrackType.ASSET);
				}
				else if (event == XmlPullParser.START_TAG && "enclosure".equals(name) && item != null) {
					item.uri = parser.getAttributeValue(null, "url");
					item.type = isWebAddress(item.uri) ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
				}
				else if (event == XmlPullParser.TEXT) {
					text = parser.getText().trim();
				}
				else if (event == XmlPullParser.END_TAG && item != null) {
					if ("item".equals(name)) {
						if (item.uri.length() > 0) {
							items.add(item);
						}
						item = null;
					}
					else if ("title".equals(name)) {
						item.title = text;
					}
					else if ("description".equals(name)) {
						item.description = text;
					}
					else if ("pubDate".equals(name)) {
						item.date = text;
					}
					else if ("author".equals(name)) {
						item.artist = text;
					}
					else if ("duration".equals(name)) {
						try {
							for (String part : text.split(":")) {
								item.duration = item.duration * 60 + Integer.parseInt(part.trim());
							}
						}
						catch (NumberFormatException e) {
							item.duration = 0;
						}
					}
				}
			}
		}

		/** @return the playlist, or null when a list or feed could not be read. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = key;
			playlist.folder = folderOf(key);
			playlist.author = author;
			playlist.category = category;
			playlist.imageUrl = imageUrl;
			playlist.tags = tags;
			playlist.description = description;
			playlist.copyright = copyright;
			playlist.link = link;
			playlist.userAgent = userAgent;
			playlist.defaultFile = defaultFile;
			playlist.filesPrefix = filesPrefix;
			playlist.titlesPrefix = titlesPrefix;
			playlist.descriptionsPrefix = descriptionsPrefix;
			playlist.trackTypesPrefix = trackTypesPrefix;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = detailClassName;
			playlist.items.addAll(items);
			if (state == State.RUNNING) {
				state = State.DONE;
			}
			return playlist;
		}
	}

	static boolean isWebAddress(String uri) {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	static String folderOf(String key) {
		return key != null && key.indexOf('/') >= 0 ? key.substring(0, key.lastIndexOf('/')) : "";
	}

	/**
	 * Saves a playlist to a JSON file in the app's files, and loads it again.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING,
			LOADING,
			SAVING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was last written, in milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.LOADING || state == LoaderState.SAVING;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			File file = context.getFileStreamPath(filename);
			if (!file.exists()) {
				state = LoaderState.FAILED;
				throw new FileNotFoundException(filename);
			}
			timestamp = file.lastModified();
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(data);
			}
			finally {
				in.close();
			}
			try {
				Playlist loaded = fromJson(new JSONObject(new String(data, "UTF-8")));
				if (state == LoaderState.LOADING) {
					playlist = loaded;
					state = LoaderState.DONE;
				}
			}
			catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			try {
				byte[] data = toJson(playlist).toString().getBytes("UTF-8");
				OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
				try {
					out.write(data);
				}
				finally {
					out.close();
				}
				state = LoaderState.DONE;
			}
			catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("author", playlist.author);
			json.put("category", playlist.category);
			json.put("imageUrl", playlist.imageUrl);
			json.put("tags", playlist.tags);
			json.put("description", playlist.description);
			json.put("link", playlist.link);
			json.put("copyright", playlist.copyright);
			json.put("userAgent", playlist.userAgent);
			json.put("defaultFile", playlist.defaultFile);
			json.put("filesPrefix", playlist.filesPrefix);
			json.put("titlesPrefix", playlist.titlesPrefix);
			json.put("descriptionsPrefix", playlist.descriptionsPrefix);
			json.put("trackTypesPrefix", playlist.trackTypesPrefix);
			json.put("loadMode", playlist.loadMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("activityClassName", playlist.activityClassName);
			json.put("currentIndex", playlist.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("type", item.type.name());
				track.put("artist", item.artist);
				track.put("date", item.date);
				track.put("duration", item.duration);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.name = json.optString("name", null);
			playlist.folder = folderOf(playlist.name);
			playlist.author = json.optString("author", null);
			playlist.category = json.optString("category", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.tags = json.optString("tags", null);
			playlist.description = json.optString("description", null);
			playlist.link = json.optString("link", null);
			playlist.copyright = json.optString("copyright", null);
			playlist.userAgent = json.optString("userAgent", null);
			playlist.defaultFile = json.optString("defaultFile", null);
			playlist.filesPrefix = json.optString("filesPrefix", null);
			playlist.titlesPrefix = json.optString("titlesPrefix", null);
			playlist.descriptionsPrefix = json.optString("descriptionsPrefix", null);
			playlist.trackTypesPrefix = json.optString("trackTypesPrefix", null);
			playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.activityClassName = json.optString("activityClassName", null);
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
						track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
				item.artist = track.optString("artist", null);
				item.date = track.optString("date", null);
				item.duration = track.optInt("duration");
				playlist.items.add(item);
			}
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}
	}
}
