/*
 * Downloads a URL to a file on a background worker and reports each stage through local
 * broadcasts. onStartCommand runs first on the main thread and acts at once on a cancel action.
 * Every intent is then queued for onHandleIntent on the worker thread, which calls downloadFile
 * and broadcasts the outcome. The volatile fields and the current progress listener are shared
 * between these two threads, and a cancel only reaches a running download through them. Each
 * broadcast carries the request intent's extras plus its own.
 */
package com.welleVio;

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

public class FileDownloader extends IntentService {

    /**
     * Source URL and timestamp of the current request, written by onHandleIntent and read by
     * onStartCommand to decide whether a cancel applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    // set when the download is cancelled
    private volatile boolean cancelled;

    // transfer progress
    final class DownloadProgressListener implements Downloader.ProgressListener {
        boolean cancelled;
        private String fromUri;
        private long totalBytes;

        private Intent sourceIntent;

        /**
         * Keeps the request intent so progress broadcasts can carry its extras.
         */
        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but at least 2 MiB: a 100 MB total gives 5 MB, while a 10
            // MB total gives 0.5 MB, so 2097152 is used; before setTotalBytes the result is also 2
            // MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long sentBytes) {
            // Progress broadcasts stop once a cancel is flagged, and the flag is returned to
            // Downloader.
            if (!cancelled)
                broadcastProgress(fromUri, sentBytes, totalBytes, sourceIntent);
            return cancelled;
        }
    }
    /**
     * Listener of the current download, replaced for each request in downloadFile and reached from
     * onStartCommand and onDestroy to flag a cancel.
     */
    DownloadProgressListener progressListener;

    // broadcast helper
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so a download still running sees the cancel
        // when the service is torn down.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.welleVio.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.welleVio.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.welleVio.extra.TIMESTAMP", 0);
                // A cancel matches unless both timestamps are set and the cancel's is older: with
                // the running request at 1000, a cancel stamped 900 is ignored, while one stamped
                // 1000 or later applies.
                boolean timestampMatch = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without FROM_URI stops whatever is running; one with a URI must name
                // the current, non-empty URI.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatch)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the running URI, not the cancel's own extra, which may be null.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, a cancel included, is still passed on and queued for onHandleIntent, which
        // skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already handled in onStartCommand.
        if ("com.welleVio.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored before downloading so a cancel arriving meanwhile can be matched against them.
        fromUri = intent.getStringExtra("com.welleVio.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.welleVio.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.welleVio.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.welleVio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.welleVio.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.welleVio.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after downloadFile returns, so a cancelled request ends with CANCELLED even if
        // an ERROR broadcast was already sent.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null result here means an error was already broadcast.
        if (result != null)
            broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
    }

    /**
     * Returns the target file on success, or when it exists and overwrite is off; returns null
     * after an IOException, which is broadcast as ERROR. The IllegalArgumentException for a
     * directory target with no guessable name is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            // A directory target gets a file name guessed from the URL.
            if (file.isDirectory()) {
                String name = URLUtil.guessFileName(fromUri, null, null);
                if (name != null)
                    file = new File(file, name);
                else
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            // With overwrite off, an existing file is returned untouched and reported as
            // downloaded without any transfer.
            if (overwrite || !file.exists()) {

                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A full Wi-Fi lock keeps the radio up during the transfer; a failure to acquire
                // it is only logged.
                WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wl != null) {
                        // Not reference counted, so the single release in finally frees it
                        // whatever happened.
                        wl.setReferenceCounted(false);
                        try {
                            wl.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    broadcastDownloading(fromUri, file.getAbsolutePath(), sourceIntent);

                    // A new listener for each request, given a copy of the request intent.
                    this.progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
                    Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

                    // Reached only if the download returned without an IOException.
                    result = file;

                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), sourceIntent);
                } finally {
                    if (wl != null && wl.isHeld())
                        wl.release();
                }
            } else
                result = file;
        }
        return result;
    }

    /**
     * The cancelled and error broadcasts copy extras straight from the intent, the others from its
     * extras bundle; FROM_URI is set after the copy, overriding the request's value.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.welleVio.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra("com.welleVio.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message comes from the exception or a string resource and may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.welleVio.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra("com.welleVio.extra.FROM_URI", fromUri);
        intent.putExtra("com.welleVio.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent before the transfer starts, with the resolved target path.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.welleVio.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.welleVio.extra.FROM_URI", fromUri);
        intent.putExtra("com.welleVio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called only through the listener's onProgress, carrying the bytes so far and the total given
     * to setTotalBytes.
     */
    private void broadcastProgress(String fromUri, long sentBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.welleVio.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.welleVio.extra.FROM_URI", fromUri);
        intent.putExtra("com.welleVio.extra.PROGRESS_BYTES", sentBytes);
        intent.putExtra("com.welleVio.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * TO_PATH is the absolute path, which for a directory target includes the guessed name.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.welleVio.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.welleVio.extra.FROM_URI", fromUri);
        intent.putExtra("com.welleVio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
}
