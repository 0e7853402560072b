package com.mivorio.dev341420.app415676;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file, reporting the progress to a listener that may cancel it.
 */
public class DownloadHelper {
	public interface Listener {
		/** How many bytes go between two progress reports. */
		int getProgressInterval();

		void setTotalBytes(long bytes);

		/** @return true to cancel the download. */
		boolean onProgress(long bytes);
	}

	/**
	 * Writes to a .part file first and renames it when the download is whole, so a failed or
	 * cancelled download leaves no file behind. An error status or an unacceptable content type
	 * throws IOException.
	 */
	public static void download(String fromUri, File saveFile, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				String mimeType = type.split(";")[0].trim();
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType);
				}
			}
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			File partFile = new File(saveFile.getPath() + ".part");
			boolean cancelled = false;
			boolean done = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0, nextReport = listener.getProgressInterval();
				int n;
				while (!cancelled && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					bytes += n;
					if (bytes >= nextReport) {
						cancelled = listener.onProgress(bytes);
						nextReport = bytes + listener.getProgressInterval();
					}
				}
				if (!cancelled) {
					cancelled = listener.onProgress(bytes);
				}
				done = true;
			}
			finally {
				try {
					out.close();
					in.close();
				}
				finally {
					if (!done) {
						partFile.delete();
					}
				}
			}
			if (cancelled) {
				partFile.delete();
			}
			else if (!partFile.renameTo(saveFile)) {
				throw new IOException("Unable to write " + saveFile);
			}
		}
		finally {
			connection.disconnect();
		}
	}
}
