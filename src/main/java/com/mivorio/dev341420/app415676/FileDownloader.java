/*
 * Runs queued download requests on the IntentService worker thread: onHandleIntent reads source,
 * destination and options from the intent extras, and downloadFile holds a Wi-Fi lock while
 * DownloadHelper writes the file. Local broadcasts report start, progress, completion, error and
 * cancellation, each carrying the request's own extras. CANCEL intents are caught in
 * onStartCommand, which runs on the main thread and so can act while a download is running. It
 * sets the shared volatile cancelRequested flag and the current ProgressListener's cancelled flag,
 * which onProgress hands back to DownloadHelper. sourceUri and timestamp record the running
 * request so a cancel can be matched against it.
 */
package com.mivorio.dev341420.app415676;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * See {@link IntentService}.
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by onStartCommand
     * to match CANCEL requests; volatile so each thread sees the other's writes.
     */
    private volatile String sourceUri;
    /**
     * Set by a matching CANCEL or by onDestroy; checked after downloadFile returns so that
     * CANCELLED is sent instead of DOWNLOADED.
     */
    private volatile boolean cancelRequested;
    private volatile long timestamp;
    /**
     * Created in onCreate, and every notification path uses it, so no broadcast can be sent before
     * onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download in downloadFile, so that the main thread can set its cancelled
     * flag and stop the transfer in progress.
     */
    volatile ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when fromUri or toPath is null or the transfer throws an
     * IOException. When overwrite is false and the file exists, nothing is fetched and the
     * existing file is returned as though it had been downloaded.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null) {
            return null;
        }
        File saveFile = null;
        if (toPath != null) {
            saveFile = new File(toPath);
            // A directory destination gets a file name guessed from the URI, so the caller may
            // pass either a folder or a full path.
            if (saveFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                saveFile = new File(saveFile, filename);
            }

            if (overwrite || !saveFile.exists()) {
                // The lock is not reference counted, so the single release in finally drops it. An
                // UnsupportedOperationException from acquire is only logged, and the download goes
                // on without the lock.
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toPathAbsolute = saveFile.getAbsolutePath();

                    // Announce the download start by broadcast intent
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The request's extras are copied first, so the FROM_URI and TO_PATH values
                    // put afterwards replace any keys of the same name. TO_PATH holds the resolved
                    // absolute file path.
                    if (intent != null) {
                        downloadingIntent.putExtras(intent.getExtras());
                    }
                    downloadingIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev341420.app415676.extra.TO_PATH", toPathAbsolute);
                    broadcastManager.sendBroadcast(downloadingIntent);

                    // The listener is stored in the field before the transfer starts, so
                    // onStartCommand or onDestroy can flag it mid-download. The copied intent lets
                    // progress broadcasts carry the request's extras.
                    listener = new ProgressListener(fromUri, new Intent(intent));
                    DownloadHelper.download(fromUri, saveFile, acceptHeader, unacceptableMimeTypes, listener);
                } catch (IOException e) {
                    e.printStackTrace();
                    notifyError(fromUri, e.getMessage(), intent);
                    saveFile = null;
                } finally {
                    if(wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return saveFile;
    }

    private void notifyError(String fromUri, String error, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        errorIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void notifyCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Guards against a cancel intent that carries no extras bundle at all.
        if (intent != null && intent.getExtras() != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        cancelledIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service needs a usable Context, which it only has once
        // created.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is torn down, the running listener's onProgress starts returning true
        // to DownloadHelper.
        this.cancelRequested = true;
        if(listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL requests are fully handled in onStartCommand.
        if ("com.mivorio.dev341420.app415676.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in fields, not locals, so onStartCommand can compare a CANCEL against this request.
        // A missing timestamp reads as 0, which turns off the age check; overwrite defaults to
        // true.
        sourceUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev341420.app415676.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev341420.app415676.extra.OVERWRITE", true);

        // A missing source or destination is reported as ERROR, with sourceUri possibly null.
        if (sourceUri == null || toPath == null) {
            notifyError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File saveFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes precedence: even when downloadFile returned a file, CANCELLED is sent
        // and DOWNLOADED is not.
        if(cancelRequested) {
            notifyCancelled(sourceUri, intent);
            return;
        }
        if (saveFile != null) {
            String toPathAbsolute = saveFile.getAbsolutePath();

            // Notify on completion by broadcast intent
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADED");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadingIntent.putExtras(intent.getExtras());
            }
            downloadingIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", sourceUri);
            downloadingIntent.putExtra("com.mivorio.dev341420.app415676.extra.TO_PATH", toPathAbsolute);
            broadcastManager.sendBroadcast(downloadingIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a CANCEL acts at once instead of waiting behind the
        // running download. The intent still reaches onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if(action != null && action.equals("com.mivorio.dev341420.app415676.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                long requestTimeStamp = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.TIMESTAMP", 0);

                // Example: a cancel stamped 100 while the running download has timestamp 200 is
                // treated as stale and ignored. A stamp of 0 on either side skips the check.
                boolean forThisDownload = true;
                // Check timestamps so that a CANCEL intent issued for an older
                // download doesn't interfere with a newer one
                if(requestTimeStamp != 0 && timestamp != 0 && requestTimeStamp < timestamp) {
                    forThisDownload = false;
                }

                // A CANCEL intent without a URI cancels whatever download is running
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && forThisDownload)) {
                    this.cancelRequested = true;
                    if(listener != null) {
                        listener.cancelled = true;
                    }
                    notifyCancelled(sourceUri, intent);

                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Given to DownloadHelper, which reports the total size and the progress. Returning the
     * cancelled flag from onProgress is how a cancel reaches the transfer.
     */
    final class ProgressListener implements DownloadHelper.Listener {
        volatile boolean cancelled;
        private String url;
        private Intent extras;
        private long totalBytes;

        ProgressListener(String url, Intent extras) {
            this.url = url;
            this.extras = extras;
        }

        @Override
        public final int getProgressInterval() {
            // The step is the larger of 2 MiB and 5% of the total. With 100 MiB it is 5 MiB; with
            // 10 MiB, 5% is 0.5 MiB, so 2 MiB. Before setTotalBytes the total is 0, giving 2 MiB.
            return (int)Math.max(2 * 1024 * 1024, (double)this.totalBytes * 0.05d);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once the download is cancelled, no more PROGRESS broadcasts are sent.
            if(!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (extras != null) {
                    progressIntent.putExtras(extras.getExtras());
                }
                progressIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", url);
                progressIntent.putExtra("com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES", bytes);
                progressIntent.putExtra("com.mivorio.dev341420.app415676.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }
    }
}
