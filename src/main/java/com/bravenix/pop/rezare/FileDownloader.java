/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage through
 * local broadcasts that carry the request's extras plus the source URI and, where known, the
 * resolved path. onHandleIntent reads the request, downloadFile resolves the target and runs
 * UrlDownloader under a Wi-Fi lock, and ProgressListener turns its callbacks into PROGRESS
 * broadcasts. Cancel intents are matched in onStartCommand on the main thread, so they take effect
 * while a download runs. The volatile fields uri, timestamp, cancelled and progressListener are
 * the state shared between the two threads.
 */
package com.bravenix.pop.rezare;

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
     * Actions sent through the LocalBroadcastManager, so receivers must register with it; each
     * broadcast also adds CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADING = "com.bravenix.pop.rezare.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.bravenix.pop.rezare.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.bravenix.pop.rezare.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.bravenix.pop.rezare.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.bravenix.pop.rezare.FileDownloader.broadcast.ERROR";
    /**
     * Intent action for a cancel request; EXTRA_FROM_URI and EXTRA_TIMESTAMP choose which download
     * it targets.
     */
    public static final String ACTION_CANCEL = "com.bravenix.pop.rezare.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.bravenix.pop.rezare.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.bravenix.pop.rezare.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.bravenix.pop.rezare.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bravenix.pop.rezare.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.bravenix.pop.rezare.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.bravenix.pop.rezare.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.bravenix.pop.rezare.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.bravenix.pop.rezare.extra.TOTAL_BYTES";
    /**
     * A value of 0, the default when the extra is absent, turns off the stale-cancel check in
     * onStartCommand.
     */
    public static final String EXTRA_TIMESTAMP = "com.bravenix.pop.rezare.extra.TIMESTAMP";
    /**
     * URI of the request the worker is handling; onHandleIntent writes it and onStartCommand
     * compares cancels against it.
     */
    private volatile String uri;
    /**
     * Replaced for every download so a cancel can flag the transfer currently in progress.
     */
    volatile ProgressListener progressListener;
    /**
     * Set to true by a matching cancel or by onDestroy and read after downloadFile returns; the
     * shown code only ever assigns true.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before onStartCommand, so it exists before any broadcast is
     * sent.
     */
    LocalBroadcastManager broadcastManager;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file after a download or when overwrite is false and it already exists; returns
     * null when an argument is null or the transfer throws IOException, the latter after an ERROR
     * broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                // derive the file name from the source URL
                String filename = URLUtil.guessFileName(fromUri, null, null);
                // This exception is raised outside the try below, so it sends no ERROR broadcast
                // and leaves onHandleIntent.
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }
            // Example: overwrite false with the target already present returns it at once, and
            // onHandleIntent still reports DOWNLOADED with that path.
            if (!overwrite && file.exists()) {
                return file;
            }
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appkit-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting the single release in finally frees the lock; an
                    // acquire that throws UnsupportedOperationException is only logged and the
                    // download proceeds unlocked.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ue) {
                        ue.printStackTrace();
                    }
                }
                String toFilePath = file.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    // Request extras go in first so the later FROM_URI and TO_PATH win, replacing
                    // a directory path with the resolved file path.
                    broadcastIntent.putExtras(requestIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, toFilePath);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Stored in the field before the transfer starts so onStartCommand or onDestroy
                // can flag this listener; it keeps its own copy of the request intent.
                progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                UrlDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                return file;
            } catch (IOException ie) {
                ie.printStackTrace();
                // The null returned afterwards makes onHandleIntent skip the DOWNLOADED broadcast.
                broadcastError(fromUri, ie.getMessage(), requestIntent);

            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    /**
     * Called from onStartCommand when a cancel matches and from onHandleIntent after a flagged
     * download.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running listener too, so an in-flight transfer gets the cancel at its next
        // progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean cancelValid = false;
                // A cancel is stale only when both timestamps are set and it predates the request:
                // request 1000 with cancel 900 is ignored, cancel 1000 or 1200 is honored.
                if (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp) {
                    cancelValid = true;
                }
                // A null FROM_URI cancels whatever is running and skips the timestamp check;
                // otherwise the URI must be non-empty, equal the current one and pass that check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(uri) && cancelValid) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(uri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still queued by the superclass, and onHandleIntent returns early for
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancelling is handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Set before the download so cancels arriving on the main thread can match this request;
        // overwrite defaults to true.
        uri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (uri == null || toPath == null) {
            broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(uri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the success path so an interrupted transfer ends with CANCELLED rather
        // than DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(uri, intent);
            return;
        }
        // Null here means an IOException, for which ERROR was already sent.
        if (downloadedFile != null) {
            String toFilePath = downloadedFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toFilePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Bridges UrlDownloader callbacks to PROGRESS broadcasts for one download; cancelled is
     * written on the main thread and read on the worker.
     */
    final class ProgressListener implements UrlDownloader.Listener {
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressListener(String uri, Intent requestIntent) {
            this.fromUri = uri;
            this.requestIntent = requestIntent;
        }

        /**
         * Before setTotalBytes the total is 0, giving 2 MiB; for 100 MiB, 5% is 5,242,880, above
         * 2,097,152; for 10 MiB, 5% is 524,288, so the 2 MiB floor wins.
         */
        @Override
        public int getProgressInterval() {
            // report every 5% of the total, but at least 2 MB apart
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Broadcasts only while not cancelled and hands the cancel flag back to UrlDownloader on
         * each call.
         */
        @Override
        public boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    broadcastIntent.putExtras(requestIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }
    }
}
