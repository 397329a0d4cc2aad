/*
 * Keeps an in-memory map of cached audio items, keyed by source URI, for one named cache file, and
 * drives downloads, saves and loads by starting helper services and listening for their local
 * broadcasts. The four inner receivers registered in onCreate update the active map, relay the
 * results as AudioCache broadcasts, and keep activeDownloads and pendingDownloads in step. When
 * the last counted download ends, the map is saved if it changed and the foreground notification
 * is removed. Maps reach the saver and loader through the static cacheMaps registry, keyed by file
 * name, so only the name travels in the intent. pendingSaveName and loadingFileName stop duplicate
 * saves and loads, and lastChangeTime against lastSavedTime decides whether a save is needed.
 */
package com.mivorio.dev872461.app1007508;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public CacheManager methods delegate to cacheMap and fall back to an empty string, an empty
 * item or false once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates, both
     * here and through getDefaultCacheSize.
     */
    private static final int                    DEFAULT_CACHE_SIZE              = 1024;


    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Shared by startForeground and the progress updates in FileDownloaderReceiver, so each
     * progress notify replaces the foreground notification rather than adding a second one.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Set in onCreate; every receiver registration and outgoing broadcast uses it, so all event
     * traffic stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per started download in showForegroundNotification and lowered by DOWNLOADED,
     * CANCELLED and ERROR events for counted URIs. It is clamped at zero, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * When set, cacheListener forwards every item status change to it after broadcasting.
     */
    private StatusListener statusListener;

    /**
     * Name under which the active cacheMap is registered; empty until setCurrentFile runs. It is
     * the default file for SAVE_CACHE and LOAD_CACHE, and it tags outgoing downloads so
     * FileDownloaderReceiver can recognise them.
     */
    private String currentFileName = "";
    /**
     * When the saver reports a result for the pending save, a non-empty value here is loaded and
     * then cleared.
     */
    private String queuedFileName = "";
    /**
     * Set only when the saver reports SAVED for pendingSaveName; compared with lastChangeTime by
     * isSaveNeeded.
     */
    private long lastSavedTime;
    /**
     * Bumped by every item status change and by every completed load or merge, which marks the
     * cache as needing a save.
     */
    private long lastChangeTime;

    /**
     * Static, so the registry is shared by every instance in the process; putCacheMap creates it
     * lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns a deletion reported by an AudioCacheMap into a DELETED broadcast on success, or into
     * an ERROR broadcast with a localized message naming the file on failure.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String filePath, boolean result) {
            if ( result) {
                broadcastDeleted(fromUri, filePath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Replaced in onCreate if it is null or EMPTY, and onCreate also attaches cacheListener,
     * because the field initializer cannot.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

    /**
     * Attached to each map that becomes active. Each change stamps lastChangeTime first, so even
     * changes that only arrive through the broadcast count toward the next save.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fileName, status);
            if ( statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * URIs whose end must lower activeDownloads. The set is created on first add and reset to null
     * when it empties, which is why isPending and every removal test for null.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File name of the save in flight, or empty. Saver results for any other name are ignored, and
     * startSave refuses to start a second save of the same name.
     */
    private String pendingSaveName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File name of the plain load in flight, or empty. loadFile skips a repeat request, and the
     * loader receiver only reports CANCELLED, FILE_NOT_FOUND and ERROR for this name.
     */
    private String loadingFileName;

    /**
     * Handles FileDownloader events. An event counts if it carries this service's current cache
     * file name (usingService) or if its URI is already in the active map; otherwise the item
     * branches do nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.AUDIO_CACHE_FILENAME");
            // For example, with currentFileName "a", an event tagged "a" gives true, while one
            // tagged "b" or with no tag gives false.
            boolean usingService = fileName != null && fileName.equals(currentFileName);

            if ( "com.mivorio.dev872461.app1007508.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0) {
                    // A download the map already knows about, even if another cache file started
                    // it, is marked DOWNLOADING and recorded as pending before the event is
                    // relayed.
                    if ( usingService || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.TO_PATH");

                        cacheMap.updateStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            else if ( "com.mivorio.dev872461.app1007508.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0) {
                    if ( usingService || cacheMap.hasItem(fromUri)) {
                        String  toPath = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.TO_PATH");

                        // The cached flag is set before the status moves to DOWNLOADED, so
                        // anything reading the item when the status changes already sees it as
                        // kept.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.updateStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Fires the caller's playback intent. A cancelled PendingIntent is caught
                        // and ignored, so playback is skipped and the rest of the handler still
                        // runs.
                        if ( intent.getBooleanExtra("com.mivorio.dev872461.app1007508.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev872461.app1007508.extra.AUTOPLAY_INTENT");
                            if ( pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the URI is removed from pendingDownloads,
                        // because isPending would be false afterwards and the count would never
                        // drop.
                        boolean fromService = usingService || isPending(fromUri);
                        if ( pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if ( fromService) {        // decrement active downloads
                            activeDownloads--;
                            // When the last counted download ends, the count is pinned at zero,
                            // any unsaved change is written, and the notification is removed along
                            // with the foreground state.
                            if ( activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if ( !usingService) {       // the download belongs to another cache file; record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.TO_PATH");
                        // Each of the three guards returns without forwarding when the cache file
                        // name, the URI or the target path is missing.
                        if ( fileName == null || fileName.isEmpty()) {
                            return;
                        }
                        else if ( fromUri == null || fromUri.isEmpty()) {
                            return;
                        }
                        else if ( toPath == null || toPath.isEmpty()) {
                            return;
                        }
                        else {
                            // Forwards the result to AudioCacheUpdater so that the cache file that
                            // started the download records it. All original extras are copied
                            // first, so the autoplay extras travel with it, and then the file
                            // name, KEY and PATH are set explicitly.
                            Intent saverIntent = new Intent("com.mivorio.dev872461.app1007508.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if ( intent != null) {
                                saverIntent.putExtras(intent.getExtras());
                            }
                            saverIntent.putExtra("com.mivorio.dev872461.app1007508.extra.AUDIO_CACHE_FILENAME", fileName);
                            saverIntent.putExtra("com.mivorio.dev872461.app1007508.extra.KEY", fromUri);
                            saverIntent.putExtra("com.mivorio.dev872461.app1007508.extra.PATH", toPath);
                            // Started as a foreground service, so on Android O and later the
                            // updater must call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev872461.app1007508.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0) {
                    if ( usingService || cacheMap.hasItem(fromUri)) {

                        // Byte counts from the downloader, narrowed to int for
                        // NotificationCompat.setProgress.
                        long progress = intent.getLongExtra("com.mivorio.dev872461.app1007508.extra.PROGRESS_BYTES",0);
                        long size = intent.getLongExtra("com.mivorio.dev872461.app1007508.extra.TOTAL_BYTES",0);
                        String shortenedFileName = "";
                        String path = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.TO_PATH");
                        if ( path != null) {
                            shortenedFileName = path;
                            // Only the last path segment is shown. For example, "/data/x/song.mp3"
                            // becomes "song.mp3", and a path with no '/' falls back to the last
                            // '\\', so "c:\\a\\b.mp3" becomes "b.mp3".
                            int offset = shortenedFileName.lastIndexOf('/');
                            if ( offset < 0) {
                                offset = shortenedFileName.lastIndexOf('\\');
                            }
                            if ( offset >= 0) {
                                shortenedFileName = shortenedFileName.substring(offset + 1);
                            }
                        }
                        // Reuses the shared builder, so the title, icon and ongoing flag set in
                        // getNotificationBuilder carry over and only the text and progress change.
                        Notification n = getNotificationBuilder().setContentText(shortenedFileName)
                                .setProgress((int) size, (int) progress,false).build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            else if ( "com.mivorio.dev872461.app1007508.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0) {
                    if ( usingService || cacheMap.hasItem(fromUri)) {
                        // The item is marked CANCELLED whenever it is known, but the pending entry
                        // and the count change only for downloads this service counted.
                        cacheMap.updateStatus(fromUri, CacheItem.Status.CANCELLED);
                        if ( usingService || isPending(fromUri)) {
                            if ( pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if ( pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if ( activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev872461.app1007508.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0) {
                    if ( usingService || cacheMap.hasItem(fromUri)) {
                        // A message from the downloader is relayed in the FILE extra of an ERROR
                        // broadcast. Without a message, broadcastError sends FILE as an empty
                        // string.
                        cacheMap.updateStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.ERROR_MESSAGE");
                        if ( errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev872461.app1007508.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev872461.app1007508.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        if ( usingService || isPending(fromUri)) {
                            if ( pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if ( pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if ( activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater jobs, keyed by the KEY extra, which holds the source
     * URI. Only SAVED broadcasts DOWNLOADED; CANCELLED and ERROR just release a pending URI and
     * its count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.mivorio.dev872461.app1007508.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.PATH");

                    // Autoplay runs before the pending check, so a download started for another
                    // cache file still triggers playback once the updater has recorded it.
                    if ( intent.getBooleanExtra("com.mivorio.dev872461.app1007508.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev872461.app1007508.extra.AUTOPLAY_INTENT");
                        if ( pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Pending URIs also lower activeDownloads, with the same zero-count save and
                    // stopForeground step as the downloader receiver.
                    if ( isPending(fromUri)) {
                        if ( pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if ( activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {      // not started by this service, just notify listeners of change
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ( "com.mivorio.dev872461.app1007508.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.KEY");
                // Unlike SAVED, these two branches do nothing for URIs that this service is not
                // tracking.
                if ( fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if ( pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if ( pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if ( activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ( "com.mivorio.dev872461.app1007508.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if ( pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if ( pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if ( activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only the name in pendingSaveName is acted on, so a late
     * result from an earlier save cannot clear the current one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.mivorio.dev872461.app1007508.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FILENAME");
                if ( fileName != null && fileName.equals(pendingSaveName)) {
                    // Only a successful save moves lastSavedTime, so after CANCELLED or ERROR
                    // isSaveNeeded stays true and the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis();

                    broadcastSaved(fileName);
                    pendingSaveName = "";
                    // Once the save has settled, any queued load starts. loadFile clears
                    // queuedFileName itself when the names match, and it is cleared again here.
                    if ( queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.mivorio.dev872461.app1007508.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FILENAME");
                if ( fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if ( queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.mivorio.dev872461.app1007508.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FILENAME");
                if ( fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if ( queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for both plain loads and merge requests, which are told
     * apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.mivorio.dev872461.app1007508.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev872461.app1007508.extra.MERGE_AND_DELETE", false);
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FILENAME");
                if ( fileName != null && fileName.length() > 0) {
                    if (!mergeAndDelete) {
                        // A plain load is applied only if its file is still the current one; a
                        // result for a file the service has since left is dropped.
                        if (fileName.equals(currentFileName)) {
                            // Merges the in-memory map into the map registered under the name. If
                            // none is registered, activateCache creates an empty one, and its
                            // loadFile call returns at once while loadingFileName still holds this
                            // name.
                            activateCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            // A load counts as a change, so the merged result is written by the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                            return;
                        }
                    }
                    else {
                        // Stays true, and nothing is broadcast, when the name is the current file
                        // or when no map is registered under it.
                        boolean mergeError = true;

                        if ( fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap mergeMap = getCacheMap(fileName);
                            if (mergeMap != null) {
                                mergeError = false;

                                mergeMap.deleteListener = mapListener;
                                mergeMap.itemStatusListener = cacheListener;
                                // The merge direction is into mergeMap from the active map.
                                // mergeMap then becomes the active map, registered under
                                // currentFileName, so the merged file's entries live on under the
                                // current name.
                                if ( mergeMap != cacheMap && cacheMap != null) {
                                    mergeMap.mergeFrom(cacheMap);
                                }
                                cacheMap = mergeMap;
                                putCacheMap(currentFileName, cacheMap);

                                File mergeFile = getFileStreamPath(fileName);
                                String filePath = mergeFile.getAbsolutePath();
                                if ( mergeFile.exists()) {
                                    // The result of deleting the merged file is ignored; the merge
                                    // is already complete in memory.
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteFinished(boolean result) {
                                        }
                                    }).execute(filePath);
                                }

                                // The file is flagged as not found even if it was already gone, so
                                // queueMerge never requests it again, and its registry entry is
                                // dropped.
                                markNotFound(AudioCacheService.this, fileName);
                                if ( cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }

                        if ( !mergeError) {
                            lastChangeTime = System.currentTimeMillis();
                            // Reports the merged file's name, not the current one. loadingFileName
                            // is left alone because queueMerge never sets it.
                            broadcastLoaded(fileName);
                            return;
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev872461.app1007508.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FILENAME");
                if ( fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ( "com.mivorio.dev872461.app1007508.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev872461.app1007508.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge request is just flagged so queueMerge skips it from
                // now on. A missing file for a plain load is reported as an error only if it is
                // the load in flight.
                if ( mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ( "com.mivorio.dev872461.app1007508.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev872461.app1007508.extra.MERGE_AND_DELETE", false);
                // Errors for merge requests are dropped without a broadcast.
                if ( !mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a binder wrapping this instance; returning true from onUnbind asks the
        // system to call onRebind on later binds.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The channel is created with low importance, no badge, no lights, no vibration and hidden on
     * the lock screen, and the receivers are registered here because every later step depends on
     * their events.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Covers the case where the field initializer left an EMPTY map, and attaches
        // cacheListener, which the initializer cannot do.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        cacheMap.itemStatusListener = cacheListener;

        // The null checks keep each receiver registered only once per instance; onDestroy
        // unregisters it and clears the field again.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1007508.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev872461.app1007508.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev872461.app1007508.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev872461.app1007508.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev872461.app1007508.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1007508.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev872461.app1007508.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev872461.app1007508.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The in-flight names are reset when their receivers are registered, so no stale
                // name blocks the first save or load.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1007508.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev872461.app1007508.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev872461.app1007508.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev872461.app1007508.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1007508.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev872461.app1007508.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev872461.app1007508.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing, and SAVE_CACHE and
     * LOAD_CACHE fall back to currentFileName when no name is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ( action.equals("com.mivorio.dev872461.app1007508.AudioCache.action.START")) {

        }
        else if ( action.equals("com.mivorio.dev872461.app1007508.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FILENAME");
            if ( (fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save runs only if a change is newer than the last
            // successful save.
            if ( intent.getBooleanExtra("com.mivorio.dev872461.app1007508.extra.ONLY_IF_CHANGED", false)) {
                if ( isSaveNeeded()) {
                    saveFile(fileName);
                }
            }
            else {
                saveFile(fileName);
            }
        }
        else if ( action.equals("com.mivorio.dev872461.app1007508.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FILENAME");
            if ( (fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        }
        else if ( action.equals("com.mivorio.dev872461.app1007508.AudioCache.action.SET_ITEM")) {

        }
        else if ( action.equals("com.mivorio.dev872461.app1007508.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra is passed as allowIndirect, which skips the already-in-cache
            // check in startDownload.
            startDownload(intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI"),
                            intent.getBooleanExtra("com.mivorio.dev872461.app1007508.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.mivorio.dev872461.app1007508.extra.AUTOPLAY", false),
                            (PendingIntent)intent.getParcelableExtra("com.mivorio.dev872461.app1007508.extra.AUTOPLAY_INTENT"));
        }
        else if ( action.equals("com.mivorio.dev872461.app1007508.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI");
            removeCached(fromUri);
        }

        // The system will not recreate the service after killing it unless further start intents
        // are pending.
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more download and reposts the foreground notification under the shared
     * id.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(DOWNLOAD_NOTIFICATION_ID, notification);
    }

    /**
     * Saves only the current file, and only if isSaveNeeded; startSave ignores the call when
     * currentFileName is empty.
     */
    private void saveIfChanged() {
        if ( isSaveNeeded()) {
            long now = System.currentTimeMillis();
            startSave(currentFileName, cacheMap);
        }
    }

    private void saveFile(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Registers the map under the name so the saver can look it up, then records the name as
     * pending. A repeat of the same name while one is pending is ignored; if a different name is
     * saved meanwhile, only the newer name is tracked and the earlier result is ignored.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if ( fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (fileName.equals(pendingSaveName))
                return;

            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            saverIntent.putExtra("com.mivorio.dev872461.app1007508.extra.FILENAME", fileName);
            pendingSaveName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Uses a plain startService, unlike the saver, and leaves loadingFileName set until the loader
     * receiver handles LOADED, CANCELLED or an error for it.
     */
    final void loadFile(String fileName) {
        if ( fileName != null && fileName.length() > 0) {
            if ( fileName.equals(loadingFileName))
                return;

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev872461.app1007508.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);

            if ( fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * A null map removes the entry, and a null or empty name is ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if ( fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
                if (cacheMaps == null) {
                    return;
                }
            }

            if ( cacheMap != null) {
                cacheMaps.put(fileName, cacheMap);
            }
            else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null when the name is empty, when nothing is registered under it, or when no map has
     * been registered at all.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if ( fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Asks the loader to load another cache file for merging into the active map; the outcome
     * arrives in AudioCacheLoaderReceiver. The name must not be null, and files flagged not found
     * or equal to the current file are skipped.
     */
    public final void queueMerge(String fileName) {
        if ( fileName.length() > 0 && !isNotFound(this, fileName)) {
            if (fileName.equals(currentFileName)) {
                return;
            }

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev872461.app1007508.extra.FILENAME", fileName);
            loaderIntent.putExtra("com.mivorio.dev872461.app1007508.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Registers the active map under the current name and starts saving it before the service
     * switches to another file.
     */
    private void saveCurrent() {
        putCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    /**
     * If a map is registered for the name, it takes over the listeners, optionally absorbs the
     * active map's items, and becomes active. Otherwise an empty map is registered and a load is
     * started. For example, switching to an unknown "b" yields an empty map, and LOADED for "b"
     * later merges it through this method with merge set to true.
     */
    private void activateCache(String fileName, boolean merge) {
        AudioCacheMap fileMap = getCacheMap(fileName);
        if ( fileMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.itemStatusListener = cacheListener;
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else {
            fileMap.deleteListener = mapListener;
            fileMap.itemStatusListener =cacheListener;
            if ( merge && cacheMap != null && fileMap != cacheMap) {
                fileMap.mergeFrom(cacheMap);
            }
            cacheMap = fileMap;
        }
        currentFileName = fileName;
    }

    /**
     * The first file chosen merges items gathered while no file was set; later switches save the
     * old file first and do not merge. The name must not be null, and with cacheMap null the file
     * is activated without saving.
     */
    public final void setCurrentFile(String fileName) {
        if ( fileName.length() > 0) {
            if (cacheMap != null) {
                if ( fileName.equals(currentFileName)) {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    activateCache(fileName, true);
                    return;
                }
                saveCurrent();
            }
            activateCache(fileName, false);
        }
    }

    private boolean isSaveNeeded() {
        // A strict comparison, so a change stamped in the same millisecond as the last save does
        // not count as unsaved.
        return (lastChangeTime > lastSavedTime) ? true : false;
    }

    /**
     * Set semantics, so adding a URI twice leaves one entry.
     */
    private void addPending(String fromUri) {
        if ( pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts a download with the cached-file check on, no autoplay and no playback intent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused. Later setContentText and setProgress calls change the shared builder,
     * so a new build keeps the last progress values unless they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null) {
            String CHANNEL_ID = NOTIFICATION_CHANNEL_ID;
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk (status READY
     * plus an ALREADY_IN_CACHE broadcast), or when a download starts. Returns false without a map
     * or URI, or with no network. With allowIndirect true, the on-disk check is skipped.
     */
    public final boolean startDownload(String fromUri, boolean allowIndirect, boolean autoStart, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if ( cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if ( !allowIndirect && cacheMap.hasFile(fromUri)) {
            String   filePath = cacheMap.getPath(fromUri);
            if ( new File(filePath).exists()) {
                cacheMap.updateStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }
        if( NetworkChecker.isAvailable()) {
            cacheMap.updateStatus(fromUri, CacheItem.Status.QUEUED);

            File dir = new File(cacheMap.getDirectory());
            // The result of mkdirs is ignored, so a directory that already exists is fine.
            dir.mkdirs();

            // The generated name is stored in the map first, so the getPath call below returns the
            // path the downloader must write to.
            String toPath = cacheMap.makeFileName(fromUri);
            cacheMap.setFileName(fromUri, toPath);
            Intent    downloader = new Intent(this, FileDownloader.class);
            downloader.putExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI", fromUri);
            downloader.putExtra("com.mivorio.dev872461.app1007508.extra.TO_PATH", cacheMap.getPath(fromUri));
            downloader.putExtra("com.mivorio.dev872461.app1007508.extra.ACCEPT_HEADER", "audio/*");
            downloader.putExtra("com.mivorio.dev872461.app1007508.extra.AUTOPLAY", autoStart);
            // Tags the download with the current cache file. If the service switches files before
            // it ends, FileDownloaderReceiver takes the usingService-false path and forwards the
            // result to the updater for this file.
            downloader.putExtra("com.mivorio.dev872461.app1007508.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloader.putExtra("com.mivorio.dev872461.app1007508.extra.TIMESTAMP", System.currentTimeMillis());
            if ( autoPlayIntent != null) {
                downloader.putExtra("com.mivorio.dev872461.app1007508.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            // Always false, whatever allowIndirect was.
            downloader.putExtra("com.mivorio.dev872461.app1007508.extra.OVERWRITE", false);

            // Passed to the downloader as MIME types it must not accept.
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            downloader.putStringArrayListExtra("com.mivorio.dev872461.app1007508.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

            // The notification is shown, and the count raised, only for a download that starts,
            // so each one is matched by its DOWNLOADED, CANCELLED or ERROR event.
            Notification notification = getNotificationBuilder().setContentText("").build();
            showForegroundNotification(notification);
            startService(downloader);
            addPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast then
     * updates the status and the count.
     */
    public final void cancelDownload(String fromUri) {
        if ( cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent downloader = new Intent("com.mivorio.dev872461.app1007508.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloader.putExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI", fromUri);
                downloader.putExtra("com.mivorio.dev872461.app1007508.extra.TIMESTAMP", System.currentTimeMillis());
                downloader.putExtra("com.mivorio.dev872461.app1007508.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloader);
            }
        }
    }

    /**
     * Returns true whenever the map records a file for the uri, even if the path is empty.
     * Deletion runs asynchronously, and the result is broadcast.
     */
    public final boolean removeCached(final String fromUri) {
        // A missing map or URI returns false before the file lookup.
        if ( cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        else if( cacheMap.hasFile(fromUri)) {
            final String   path = cacheMap.getPath(fromUri);
            if ( path != null && path.length() > 0) {
                // An existing file is deleted in the background. The callback reads the cacheMap
                // field when it runs, so it updates whichever map is active at that moment. A file
                // already gone only clears the flag and resets the status, with no broadcast.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteFinished(boolean result) {
                            if (result) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.updateStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    cacheMap.setCached(fromUri, false);
                    cacheMap.updateStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These accessors and setters pass straight through to the active map; with no map, the
     * getters return "", CacheItem.empty() or false and the setters do nothing.
     */
    public final String getCacheDirectory() {
        if ( cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        if ( cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        if ( cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    public final boolean containsFile(String fromUri) {
        if ( cacheMap != null) {
            return cacheMap.hasFile(fromUri);
        }
        return false;
    }

    /**
     * Uses the same cached flag that a finished download sets and removeCached clears.
     */
    public final void setKeep(String fromUri, boolean keep) {
        if ( cacheMap != null) {
            cacheMap.setCached(fromUri, keep);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if ( cacheMap != null) {
            cacheMap.updateProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if ( cacheMap != null) {
            cacheMap.updateStatus(fromUri, status);
        }
    }

    public final void updateItem(String fromUri, int progress, CacheItem.Status status) {
        if ( cacheMap != null) {
            cacheMap.updateProgressAndStatus(fromUri, progress, status);
        }
    }

    public final String getFilePath(String fromUri) {
        if ( cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if ( cacheMap != null) {
            return cacheMap.getName(fromUri);
        }

        return "";
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers go first, so no event touches the map during teardown. pendingSaveName is cleared
     * before saveIfChanged, so an unfinished save of the same name cannot block this one, and the
     * save must come before cacheMap is nulled because startSave needs the map. The registry still
     * holds the map afterwards.
     */
    @Override
    public void onDestroy() {
        if ( downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if ( saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }

        if ( loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if ( updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();       // for service destroy

        if ( cacheMap != null) {
            cacheMap.itemStatusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Each broadcast helper sends a local AudioCache broadcast with CATEGORY_DEFAULT; the
     * URI-based ones carry FROM_URI and TO_PATH.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1007508.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1007508.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String filePath) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev872461.app1007508.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev872461.app1007508.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the source URI in the FILE extra and the status as its enum name.
     */
    void broadcastStatusChanged(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1007508.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1007508.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1007508.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1007508.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1007508.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage, which sends
     * both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1007508.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1007508.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a flag under "notfound_" plus the name in the private "AudioCacheService"
     * preferences; apply writes in the background, and nothing here clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if ( fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for any name never flagged by markNotFound.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if ( fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Static, so it can be used without a service instance; activateCache and onCreate size new
     * maps with it.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
}
