/*
 * Keeps the audio cache's entries by uri in a LinkedHashMap in insertion order, capped at
 * capacity: when an insertion goes past the cap, the earliest-added entries are removed and their
 * local files deleted, and each deletion is reported to evictionListener. Reads and writes go
 * through synchronized methods. setState tells statusListener outside the lock, and only when the
 * state really changes. save and load store the entries as JSON in a private app file. load builds
 * a map with no eviction listener and does not evict.
 */
package com.mivorio.dev341420.app415676;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of the audio cache by remote uri, at most a given number: when more are added, the
 * oldest entry goes and its file is deleted.
 */
public class AudioCacheMap {
	/** Told when an entry's file was deleted to make room. */
	public interface EvictionListener {
		void onFileDeleted(String uri, String path, boolean success);
	}

	/**
	 * With capacity 0, entry() puts a new item and evict() removes it at once, so the setters
	 * leave EMPTY empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int capacity;
	/**
	 * The default constructor keeps insertion order, and get does not reorder entries, so evict()
	 * removes the earliest-added entries first.
	 */
	private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();
	public EvictionListener evictionListener;
	public CacheStatusListener statusListener;

	public AudioCacheMap(int capacity, EvictionListener evictionListener) {
		this.capacity = capacity;
		this.evictionListener = evictionListener;
	}

	/** The folder of the cached files, in the shared storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev341420.app415676/files/AudioCache").getAbsolutePath();
	}

	public synchronized boolean contains(String uri) {
		return entries.containsKey(uri);
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = entries.get(uri);
		// A missing uri gives CacheItem.empty() and is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	public void setState(String uri, CacheItem.CacheState state) {
		synchronized (this) {
			// entry() adds a missing uri, which can evict older entries.
			CacheItem item = entry(uri);
			if (item.state == state) {
				return;
			}
			item.state = state;
		}
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, state);
		}
	}

	public synchronized boolean isCached(String uri) {
		return getItem(uri).downloaded;
	}

	public synchronized void setCached(String uri, boolean cached) {
		entry(uri).downloaded = cached;
	}

	/** The local file of an entry, or "" when it has none. */
	public synchronized String getPath(String uri) {
		CacheItem item = entries.get(uri);
		// entry() creates items with an empty file name, so only entries that addEntry or a loaded
		// file named get a path.
		return item != null && item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
	}

	public synchronized String getTag(String uri) {
		return getItem(uri).extension;
	}

	public synchronized int getInt(String uri) {
		return getItem(uri).position;
	}

	public synchronized void setInt(String uri, int value) {
		entry(uri).position = value;
	}

	public void setIntAndState(String uri, int value, CacheItem.CacheState state) {
		setInt(uri, value);
		setState(uri, state);
	}

	/** The extension of the uri's file name, as ".mp3"; ".mp3" when it has none. */
	public String getExtension(String uri) {
		String path = uri;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot) : ".mp3";
	}

	/** Gives the entry its local file name: a hash of the uri with the extension. */
	public synchronized void addEntry(String uri, String extension) {
		CacheItem item = entry(uri);
		item.extension = extension;
		// toHexString reads the hash as unsigned, so a hashCode of 255 with ".mp3" gives "ff.mp3".
		item.fileName = Integer.toHexString(uri.hashCode()) + extension;
	}

	/** Adds the other map's entries that this one lacks. */
	public synchronized void merge(AudioCacheMap other) {
		// The snapshot is taken under the other map's lock. It copies only the map, so both maps
		// then hold the same CacheItem objects.
		for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
			if (!entries.containsKey(entry.getKey())) {
				entries.put(entry.getKey(), entry.getValue());
			}
		}
		// Merged entries come after this map's own, so this map's entries are evicted first. With
		// capacity 2, a merged with b and c leaves b and c.
		evict();
	}

	private synchronized Map<String, CacheItem> snapshot() {
		return new LinkedHashMap<String, CacheItem>(entries);
	}

	/**
	 * Callers hold the lock. A new item goes last, so when the map is full, older entries are
	 * evicted first.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = entries.get(uri);
		if (item == null) {
			item = new CacheItem(uri, "", "");
			entries.put(uri, item);
			evict();
		}
		return item;
	}

	private void evict() {
		Iterator<Map.Entry<String, CacheItem>> oldest = entries.entrySet().iterator();
		while (entries.size() > capacity && oldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = oldest.next();
			// The path is read before remove() because getPath looks the entry up in the map.
			String path = getPath(entry.getKey());
			oldest.remove();
			// Entries with no existing file are dropped without telling the listener.
			if (path.length() > 0 && new File(path).exists()) {
				boolean deleted = new File(path).delete();
				if (evictionListener != null) {
					evictionListener.onFileDeleted(entry.getKey(), path, deleted);
				}
			}
		}
	}

	/** Writes the map to a file of the app's own. */
	public void save(Context context, String filename) throws IOException {
		try {
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(toJson().toString().getBytes("UTF-8"));
			}
			finally {
				out.close();
			}
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Reads a map that save wrote; FileNotFoundException when there is none. */
	public static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
		File file = context.getFileStreamPath(filename);
		if (!file.exists()) {
			throw new FileNotFoundException(filename);
		}
		// The whole file is read into one array.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
			return fromJson(new JSONObject(new String(data, "UTF-8")), capacity);
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
		finally {
			in.close();
		}
	}

	/**
	 * Synchronized so that save writes one consistent view of the entries, even though save itself
	 * does not hold the lock.
	 */
	private synchronized JSONObject toJson() throws JSONException {
		JSONArray items = new JSONArray();
		for (CacheItem item : entries.values()) {
			items.put(new JSONObject().put("uri", item.url).put("fileName", item.fileName)
					.put("extension", item.extension).put("downloaded", item.downloaded)
					.put("state", item.state.name()).put("position", item.position));
		}
		return new JSONObject().put("entries", items);
	}

	private static AudioCacheMap fromJson(JSONObject json, int capacity) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		JSONArray items = json.getJSONArray("entries");
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			CacheItem item = new CacheItem(o.getString("uri"), o.getString("fileName"), o.getString("extension"));
			item.downloaded = o.getBoolean("downloaded");
			item.state = CacheItem.CacheState.valueOf(o.getString("state"));
			item.position = o.getInt("position");
			// This put does not evict, so a file holding more entries than capacity keeps them all
			// until the next insertion. If a uri appears twice, the later item replaces the
			// earlier one's value but keeps its first place in the order.
			map.entries.put(item.url, item);
		}
		return map;
	}
}
