/*
 * Runs one download at a time on the IntentService worker thread and reports each stage as a local
 * broadcast that echoes the request intent's extras. onHandleIntent reads the request and calls
 * downloadFile, which resolves the destination, holds a wifi lock, sends DOWNLOADING and hands the
 * transfer to Downloader.download with a BroadcastingListener that sends PROGRESS. Cancel intents
 * are answered in onStartCommand on the main thread before queueing, by setting the cancelled
 * flags that the worker reads. When the download returns, onHandleIntent sends CANCELLED if the
 * flag is set, otherwise DOWNLOADED with the final path.
 */
package com.mivorio.dev872461.app1007508;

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
 * Downloads a file, checking for cancellation using a flag that can be externally set.
 * Also uses the {@link Downloader} class to do the lower level downloading.
 */
public class FileDownloader extends IntentService {

    /**
     * Broadcast actions sent through broadcastManager, one for each stage of a download.
     */
    public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev872461.app1007508.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_PROGRESS = "com.mivorio.dev872461.app1007508.FileDownloader.broadcast.PROGRESS";
    public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev872461.app1007508.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_CANCELLED = "com.mivorio.dev872461.app1007508.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev872461.app1007508.FileDownloader.broadcast.ERROR";
    /**
     * An intent with this action is matched against the running download in onStartCommand rather
     * than started as a download.
     */
    public final static String ACTION_CANCEL = "com.mivorio.dev872461.app1007508.FileDownloader.action.CANCEL";
    /**
     * Request extras; the broadcasts copy all of them and then overwrite FROM_URI and TO_PATH with
     * the values in use.
     */
    public final static String EXTRA_FROM_URI = "com.mivorio.dev872461.app1007508.extra.FROM_URI";
    public final static String EXTRA_TIMESTAMP = "com.mivorio.dev872461.app1007508.extra.TIMESTAMP";
    public final static String EXTRA_TO_PATH = "com.mivorio.dev872461.app1007508.extra.TO_PATH";
    public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev872461.app1007508.extra.ACCEPT_HEADER";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev872461.app1007508.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_OVERWRITE = "com.mivorio.dev872461.app1007508.extra.OVERWRITE";
    public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev872461.app1007508.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES ="com.mivorio.dev872461.app1007508.extra.TOTAL_BYTES";
    public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev872461.app1007508.extra.ERROR_MESSAGE";

    /**
     * Written on the main thread in onStartCommand and onDestroy and read on the worker thread
     * after the download, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Written by the worker in onHandleIntent and read in onStartCommand to decide whether a
     * cancel request applies to the running download.
     */
    private volatile String downloadUrl;
    private volatile long requestTimestamp;
    /**
     * Set in onCreate; every broadcast goes through it, so only receivers registered in this app's
     * process get them.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download in downloadFile and null until the first one starts.
     */
    BroadcastingListener progressListener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signal to the currently running thread to stop.
        cancelled = true;
        // The listener has its own flag, which is what stops PROGRESS broadcasts during a
        // transfer.
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handle the cancel action; other intents are queued for onHandleIntent.
            if (action != null && action.equals(ACTION_CANCEL)) {
                // Check for cancel of current or just any previous request. Cancel only takes
                // effect if it is called from the current request or after the current request.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A missing timestamp reads as 0, and a 0 on either side skips the check; with a
                // request stamped 1000, a cancel stamped 900 is ignored while 1000 or 1200
                // cancels.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean timestampOk = timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp;
                // A null URI cancels whatever is running; an empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUrl) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // Uses the running download's URL, which is null if none has started, with the
                    // cancel intent's extras.
                    broadcastCancelled(downloadUrl, intent);
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent here, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was answered in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored before the download starts so that a cancel arriving meanwhile can be matched
        // against it.
        downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // An absent extra means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (downloadUrl == null || toPath == null) {
            // downloadUrl may still be null here, and the broadcast carries it as is.
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Do the actual download (progress broadcasts are sent from progressListener)
        File partFile = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked after downloadFile returns, so a cancel wins even when a file was returned.
        if (cancelled) {
            broadcastCancelled(downloadUrl, intent);
        } else if (partFile != null) {
            // Pass along the final filename, which may be different from toPath if it was the name of a directory.
            String url = downloadUrl;
            String path = partFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // Request extras go in first so the two putExtra calls below replace the request's
                // URI and path.
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, url);
            downloadedIntent.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Progress callback for one download, holding its URI and a copy of the request intent so each
     * PROGRESS broadcast echoes the request extras.
     */
    final class BroadcastingListener implements Downloader.ProgressListener {
        /**
         * Set by the outer service on cancel or destroy.
         */
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        BroadcastingListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // 5% of the total size, at least 2 MiB.
        @Override
        public final int getChunkSize() {
            // For 104857600 total bytes this gives 5242880; for 10485760 it gives 2097152, since
            // 5% is only 524288. Before setTotalBytes runs totalBytes is 0, so the chunk is
            // 2097152, and a result past the int range is clamped by the cast.
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Also sets the total reported in each PROGRESS broadcast.
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress calls send nothing more.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    progressIntent.putExtras(requestIntent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            // The flag goes back to the caller on every progress call.
            return cancelled;
        }
    }

    /**
     * Returns the destination file after a download or when an existing file is kept, and null on
     * null input or after an IOException, which is first broadcast as ERROR.
     */
    private File downloadFile(String fromURI, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromURI == null || toPath == null)
            return null;

        // Handle case of destinationPath being (potentially) a file or directory.
        // This file variable represents the destination.
        File file = new File(toPath);
        // For a directory /sdcard/Download and a URL ending in report.pdf, the guessed name gives
        // /sdcard/Download/report.pdf.
        if (file.isDirectory()) {
            // Determine the name of the file to save it as based on the URL.
            String filename = URLUtil.guessFileName(fromURI, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // Keep an existing file unless overwriting is allowed.
        if (!overwrite && file.exists()) {
            // No DOWNLOADING or PROGRESS broadcasts are sent for a kept file, but onHandleIntent
            // still reports it as DOWNLOADED.
            return file;
        }

        // Hold a wifi lock during the download.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the wifi radio active while the worker thread is blocked in the
        // download.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it whatever
                // happened before.
                wifiLock.setReferenceCounted(false);
                // Ignore devices that do not support acquiring the lock.
                try { wifiLock.acquire(); } catch (UnsupportedOperationException e) { e.printStackTrace(); }
            }

            // DOWNLOADING carries the resolved path, which differs from the requested one when a
            // directory was given.
            String path = file.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                downloadingIntent.putExtras(requestIntent.getExtras());
            }
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromURI);
            downloadingIntent.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(downloadingIntent);

            // No need to synchronize in this method, because we can't be doing multiple downloads in parallel.
            progressListener = new BroadcastingListener(fromURI, new Intent(requestIntent));
            // Blocks the worker thread until the transfer ends or throws.
            Downloader.download(fromURI, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message may be null, and the ERROR broadcast carries it as is.
            broadcastError(fromURI, e.getMessage(), requestIntent);
        } finally {
            // Runs on every exit; isHeld skips the release when acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        // Reached only after an IOException.
        return null;
    }

    /**
     * Sends CANCELLED from either thread: from onStartCommand with the cancel intent, or from
     * onHandleIntent with the request intent.
     */
    private void broadcastCancelled(String fromURI, Intent requestIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // putExtras(Intent) copies that intent's extras, and FROM_URI is then replaced below.
            cancelledIntent.putExtras(requestIntent);
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromURI);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sends ERROR with the message and the request extras, FROM_URI replaced by the given URI.
     */
    private void broadcastError(String fromURI, String errorMessage, Intent requestIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            errorIntent.putExtras(requestIntent);
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromURI);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
