package com.mivorio.dev341420.app415676;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ICY metadata of a stream over HTTP: its bitrate (icy-br) and the StreamTitle of the
 * first metadata block. A server that sends no ICY headers gives TrackResult.empty().
 */
public class StreamTrackInfoTask extends TrackInfoLoader {
	private final TrackInfoListener tagListener;

	public StreamTrackInfoTask(Listener listener) {
		super(listener);
		tagListener = null;
	}

	/** The listener is handed the stream's title as the track's title, or null when it tells none. */
	public StreamTrackInfoTask(TrackInfoListener listener) {
		super(null);
		tagListener = listener;
	}

	@Override
	protected TrackResult doInBackground(Object... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL((String) urls[0]).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			try {
				String bitrate = connection.getHeaderField("icy-br");
				String metaInt = connection.getHeaderField("icy-metaint");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || (bitrate == null && metaInt == null)) {
					return TrackResult.empty();
				}
				TrackResult result = new TrackResult();
				result.status = 1;
				if (bitrate != null) {
					result.bitrate = Integer.parseInt(bitrate.split(",")[0].trim());
				}
				if (metaInt != null) {
					result.setStreamTitle(readStreamTitle(connection.getInputStream(), Integer.parseInt(metaInt.trim())));
				}
				return result;
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException | RuntimeException e) {
			return TrackResult.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackResult result) {
		if (tagListener == null) {
			super.onPostExecute(result);
			return;
		}
		TrackInfo info = null;
		if (result.getSongTitle().length() > 0) {
			info = new TrackInfo();
			info.title = result.getSongTitle();
		}
		tagListener.onTrackInfo(info);
	}

	/** Skips metaInt bytes of audio, then reads StreamTitle='...'; from the metadata block. */
	static String readStreamTitle(InputStream in, int metaInt) throws IOException {
		for (long skipped = 0; skipped < metaInt; ) {
			long n = in.skip(metaInt - skipped);
			if (n <= 0) {
				if (in.read() < 0) {
					return "";
				}
				n = 1;
			}
			skipped += n;
		}
		int length = in.read() * 16;
		byte[] block = new byte[Math.max(length, 0)];
		for (int read = 0; read < block.length; ) {
			int n = in.read(block, read, block.length - read);
			if (n < 0) {
				break;
			}
			read += n;
		}
		String metadata = new String(block, "UTF-8");
		int start = metadata.indexOf("StreamTitle='");
		if (start < 0) {
			return "";
		}
		start += "StreamTitle='".length();
		int end = metadata.indexOf("';", start);
		return end >= 0 ? metadata.substring(start, end) : metadata.substring(start).trim();
	}
}
