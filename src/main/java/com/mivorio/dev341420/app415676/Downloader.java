package com.mivorio.dev341420.app415676;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page, /7.html, for the stream at a URL:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A page that can't be read or parsed gives TrackResult.empty(); a DownloadListener2 is told why
 * first.
 */
public class Downloader extends TrackInfoLoader {
	/** The server can't be reached or read. */
	public static final int ERROR_UNREACHABLE = -1;
	/** The server answers the status page with an HTTP error. */
	public static final int ERROR_HTTP = -2;
	/** The server's page is not a status page. */
	public static final int ERROR_NOT_STATUS_PAGE = -3;

	/** Also told, before the empty result, why a stream's status could not be read. */
	public interface DownloadListener2 extends Listener {
		void onError(String url, int errorCode);
	}

	private final Listener listener;
	private String url;
	private int errorCode;

	public Downloader(Listener listener) {
		super(listener);
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackResult result) {
		if (errorCode != 0 && listener instanceof DownloadListener2) {
			((DownloadListener2) listener).onError(url, errorCode);
		}
		super.onPostExecute(result);
	}

	@Override
	protected TrackResult doInBackground(Object... urls) {
		url = (String) urls[0];
		errorCode = ERROR_UNREACHABLE;
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// Shoutcast answers the status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_HTTP;
					return TrackResult.empty();
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder page = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					page.append(line);
				}
				errorCode = ERROR_NOT_STATUS_PAGE;
				TrackResult result = parse(page.toString().replaceAll("<[^>]*>", ""));
				if (result != TrackResult.empty()) {
					errorCode = 0;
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

	static TrackResult parse(String body) {
		String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return TrackResult.empty();
		}
		TrackResult result = new TrackResult();
		result.currentListeners = Integer.parseInt(fields[0].trim());
		result.status = Integer.parseInt(fields[1].trim());
		result.peakListeners = Integer.parseInt(fields[2].trim());
		result.maxListeners = Integer.parseInt(fields[3].trim());
		result.uniqueListeners = Integer.parseInt(fields[4].trim());
		result.bitrate = Integer.parseInt(fields[5].trim());
		result.setStreamTitle(fields[6].trim());
		return result;
	}
}
