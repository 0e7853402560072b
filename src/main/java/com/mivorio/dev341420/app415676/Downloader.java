package com.mivorio.dev341420.app415676;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page, /7.html, for the stream at a URL:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A page that can't be read or parsed gives TrackResult.empty().
 */
public class Downloader extends TrackInfoLoader {
	public Downloader(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackResult doInBackground(Object... urls) {
		try {
			URL stream = new URL((String) urls[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// Shoutcast answers the status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return TrackResult.empty();
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder page = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					page.append(line);
				}
				return parse(page.toString().replaceAll("<[^>]*>", ""));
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
