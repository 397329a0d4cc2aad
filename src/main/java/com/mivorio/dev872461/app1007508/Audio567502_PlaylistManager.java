/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Cancel requests are handled in onStartCommand
 * on the main thread, which flags the service and cancels the current loader or expander, while
 * onHandleIntent dispatches the queued actions. Each step records a PlaylistStatus in the volatile
 * field and in private SharedPreferences, so other components can poll it through the static
 * getStatus helpers. The last loaded or expanded playlist is kept in a static field that expand
 * and save requests read, so an expand needs an earlier successful load to have set it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a single background thread.
 * <p/>
 */
public class Audio567502_PlaylistManager extends IntentService
{
    /**
     * Written by a cancel request on the main thread and read on the worker thread, hence
     * volatile; nothing in this class resets it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Most recent loader, kept so cancel requests and onDestroy can stop it while it runs;
     * savePlaylist also puts its own writing loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirror of the status last written to preferences; error and not-loaded broadcasts read it to
     * fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance, which an IntentService stops once its queue is
     * empty; set by a successful load or expand and read by expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Shared prefix for the action and broadcast names below, which call it during static
     * initialisation, so it must not depend on any field.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev872461.app1007508.Audio567502.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Filename extra for load and save requests
    private static final String EXTRA_FILENAME = "com.mivorio.dev872461.app1007508.PlaylistManager.extra.FILENAME";

    // Max age extra for load requests
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev872461.app1007508.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras for an expand playlist requests
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev872461.app1007508.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev872461.app1007508.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev872461.app1007508.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev872461.app1007508.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev872461.app1007508.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras for broadcast of status response
    private static final String EXTRA_STATUS = "com.mivorio.dev872461.app1007508.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev872461.app1007508.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference file that holds only the status, so getStatus can read it from any context of the
     * app.
     */
    private static final String PREFS_NAME = "com.mivorio.dev872461.app1007508.Audio567502.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audio567502_PlaylistManager()
    {
        super("Audio567502_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING the loader is left alone, so a save in progress is not marked
     * cancelled; a running or pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                {
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Cancel is intercepted here because onHandleIntent handles requests in order, so a cancel
     * queued behind a long load would only be seen after that load finished. The intent still goes
     * to super, so it is also queued and later reaches the empty ACTION_CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time, so the load, expand and save
     * branches never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                // createLoadIntent always passes 0, which loadPlaylist treats as no age limit.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A missing or empty filename fails before any loader is created; the error
                // broadcast then has no filename extra when the name is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // A cancel can arrive from the main thread while loadPlaylist runs, so the
                    // result is discarded if the service flag, the loader or the expander reports
                    // cancellation, even when a playlist came back.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Publishing the playlist here is what later expand and save
                                // requests read.
                                currentPlaylist = playlist;

                                // Also broadcast the filename that was loaded
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // isLoading and isSaving also count EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                Playlist loadedPlaylist = currentPlaylist;
                // Captured before expansion so the error broadcasts below still name the playlist
                // that was being expanded.
                String loadedPlaylistId = loadedPlaylist != null ? loadedPlaylist.id : null;

                if (loadedPlaylist != null)
                {
                    // All four resource ids must be supplied: a missing extra defaults to 0, which
                    // getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before expansion starts ends the request without creating an
                    // expander.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Expand the playlist from the resource arrays
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Metadata is copied from the loaded playlist so the expanded
                                // playlist keeps its author, image, description, website and
                                // folder.
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.websiteUrl = loadedPlaylist.websiteUrl;
                                playlistExpander.folder = loadedPlaylist.folder;

                                // If the expander is cancelled during this call, the check below
                                // reports CANCELLED_EXPANDING instead of using the result.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a result that was built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast is sent and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; a null playlist or filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancel requests are handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough. Otherwise it returns null
     * and leaves the status at STALE, NOT_FOUND or ERROR_LOADING. If the loader is cancelled
     * without failing, the status stays LOADING, and onHandleIntent then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load, so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // With maxAgeMs 86,400,000, a timestamp 90,000,000 ms before now gives an age
                    // above the limit, so the result is STALE. A timestamp in the future gives a
                    // negative age and is also STALE. A maxAgeMs of 0 or less skips the check.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs))
                    {
                        // The playlist is too old to be used
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about playlists that passed the age check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // Checked apart from the branch above, so a failed loader ends as ERROR_LOADING.
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException notFound)
            {
                // Caught before its superclass IOException, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that writes it out. On success the status becomes SAVED
     * and a saved broadcast is sent. Invalid input or an IOException ends as ERROR_SAVING with an
     * error broadcast carrying the filename when it is not null. Because the loader field is
     * replaced, later cancel requests target this saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    saved = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every change is persisted as well, so components outside the service can read it through
     * getStatus.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatusValue(PREF_STATUS, newStatus);
    }

    private void saveStatusValue(String prefKey, PlaylistStatus statusValue)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(prefKey, statusValue.name());
                // commit writes synchronously, so the new status can be read as soon as setStatus
                // returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return Audio567502_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = Audio567502_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = Audio567502_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so a load from this intent accepts a playlist
     * of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio567502_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which operation failed; the filename
     * and id extras are added only when not null, so receivers find them absent rather than null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
