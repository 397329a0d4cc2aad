/*
 * Runs playlist loading, expansion and saving as queued work on a background service thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through the static
 * helpers. The static currentPlaylist links the actions: a successful load or expansion stores its
 * result there before broadcasting, and expand and save read it, so an expand needs an earlier
 * load or setCurrentPlaylist call. Cancel requests are handled on the main thread in
 * onStartCommand, because queued intents otherwise run one at a time.
 */
package com.mivorio.dev872461.app1007508;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio567488_PlaylistManager extends IntentService {
    protected final static String ACTION_PREFIX = "com.mivorio.dev872461.app1007508.Audio567488.PlaylistManager.";
    /**
     * Extras use a different prefix from actions, so senders and receivers should use these
     * constants instead of rebuilding the names.
     */
    protected final static String EXTRA_PREFIX = "com.mivorio.dev872461.app1007508.PlaylistManager.";
    protected final static String STATUS_KEY = "STATUS";
    protected final static String SHPREFS_KEY = "com.mivorio.dev872461.app1007508.Audio567488.PlaylistManager";
    protected final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    protected static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    protected static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    protected static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    protected static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    protected static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    protected static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    protected static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    protected static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    protected static final String MAX_AGE_MILLIS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it is shared by every instance of the service and by callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist p) {currentPlaylist = p;}
    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    /**
     * These are written on the worker thread and read or changed from onStartCommand and onDestroy
     * on the main thread, hence volatile. cancelled is never reset, so once it is set, every later
     * load or expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audio567488_PlaylistManager() {
        super("Audio567488_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loadTask holds the loader created by savePlaylist, so it is left alone;
        // otherwise a pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loadTask != null) &&
                (loadTask.isPending() || loadTask.isRunning()))
            loadTask.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onHandleIntent works through intents one at a time, so a queued
            // cancel would only be seen after the running load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null)
                    loadTask.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches the empty ACTION_CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Defaults to one day, 86,400,000 ms, when the extra is absent; a value of 0 or less
            // turns the age check off.
            long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLIS_EXTRA, 24 * 60 * 60 * 1000);
            // A null or empty filename fails at once; a null one is left out of the error
            // broadcast.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation outranks success: even when loadPlaylist returned a playlist, which
            // AudioService has already been told about, the result is reported as
            // CANCELLED_LOADING.
            if (cancelled || ((loadTask != null) && (loadTask.isCancelled())) ||
                    ((expandTask != null) && (expandTask.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                broadcastLoaded(playlist, filename);
            } else {
                // The status sent in STATUS_EXTRA, such as STALE, NOT_FOUND or ERROR_LOADING,
                // tells receivers why nothing was loaded.
                broadcastNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist left by an earlier load or setCurrentPlaylist;
            // without one it fails at once with no ids in the broadcast.
            Playlist playlist = currentPlaylist;
            String errorId = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                errorId = playlist.id;
            }
            // All four array ids are expected in the intent; they default to 0, which names no
            // resource.
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int namesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Saving afterwards needs both the flag and a non-empty filename; a null filename
            // passes this check, but savePlaylist then reports ERROR_SAVING.
            boolean saveAfter = !"".equals(filename) &&
                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            Playlist expanded = null;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Kept in the field so a cancel from onStartCommand or onDestroy can reach it
                    // while expand runs; it inherits the loaded playlist's asset and image bases,
                    // extensions and folder.
                    expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expandTask != null) {
                        String assetBase = playlist.assetBase;
                        String assetExtension = playlist.assetExtension;
                        String imageBase = playlist.imageBase;
                        String imageExtension = playlist.imageExtension;
                        String[] files = res.getStringArray(filesResId);
                        String[] names = res.getStringArray(namesResId);
                        String[] descs = res.getStringArray(descsResId);
                        String[] tracktypes = res.getStringArray(trackTypesResId);

                        expandTask.assetBase = assetBase;
                        expandTask.assetExtension = assetExtension;
                        expandTask.imageBase = imageBase;
                        expandTask.imageExtension = imageExtension;
                        expandTask.folder = playlist.folder;

                        expanded = expandTask.expand(files, names, descs, tracktypes).build();
                    }
                }
            }
            // A cancel during expansion wins over a built result, and a null build result counts
            // as an error; both keep the playlist id in the broadcast.
            if ((expandTask != null) && (expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, errorId);
                return;
            } else if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, errorId);
                return;
            }
            // AudioService is told before the broadcast goes out, and any requested save only
            // starts after receivers have been notified.
            setStatus(PlaylistStatus.EXPANDED);
            // Receivers of the broadcast find the expanded playlist in currentPlaylist.
            AudioService.onPlaylistExpanded(expanded);
            broadcastExpanded(expanded, filename);
            if (saveAfter)
                savePlaylist(expanded, filename);
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; if that is null or the filename is missing,
            // the result is ERROR_SAVING and an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Age is measured from just before loading, and a timestamp in the future gives a
                // negative diff, which also counts as stale. With the one-day default, a file
                // stamped 25 hours earlier gives 90,000,000 ms and is rejected as STALE with a
                // null result.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long diff = now - loadTask.timestamp;
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loadTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the fresh playlist here, before onHandleIntent
                        // checks for cancellation or broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                if (loadTask.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loadTask field for the saver, which is why onDestroy does not mark it
            // cancelled while the status is SAVING.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) return;
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
            }
        }
        // Reached only on bad input or an IOException; a successful save returns before this line.
        broadcastError(filename, null);
    }

    /**
     * The field feeds STATUS_EXTRA in broadcasts, and the persisted copy serves readStatus.
     * commit() writes synchronously, so the stored status is current before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SHPREFS_KEY, Context.MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when no status was ever stored; the stored text always comes from
     * status.name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SHPREFS_KEY, Context.MODE_PRIVATE);
        if (sp == null) return result;
        if (sp.contains(STATUS_KEY)) {
            String status = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * These read the persisted status, so any component with a context can call them, and they
     * report the last recorded step even when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio567488_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the staleness check, so a saved playlist loads whatever its
        // age.
        intent.putExtra(MAX_AGE_MILLIS_EXTRA, 0L);
        return intent;
    }

    private void broadcastLoaded(Playlist result, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending so receivers can fetch the playlist itself; the
        // intent carries only the filename and id, and result must not be null.
        setCurrentPlaylist(result);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(PLAYLIST_ID_EXTRA, result.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist result, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(result);
        intent.putExtra(PLAYLIST_ID_EXTRA, result.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status always goes with an error; filename and playlist id are added only when known, so
        // receivers must allow for either being absent.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
