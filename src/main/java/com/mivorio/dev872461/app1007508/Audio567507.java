/*
 * Shows a playlist of audio tracks in a RecyclerView, with a control bar, and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. onCreate either builds
 * the playlist at once from resource arrays or asks Audio567507_PlaylistManager to load or expand
 * it; the manager returns the result through its static current-playlist slot and a local
 * broadcast that PlaylistManagerReceiver handles. onStart binds both services and registers three
 * local receivers, and onStop saves the playlist, unbinds and unregisters them again. Shuffle and
 * repeat modes live in shared preferences and are copied onto both the displayed playlist and the
 * service's playlist. Context-menu actions set ringtones after permission checks, share text,
 * manage cached copies, or show track info through managed dialogs 2 and 3.
 */
package com.mivorio.dev872461.app1007508;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio567507 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means the accent colour is not resolved yet, so onCreate fills it from AppColors only on
     * the first pass. The share actions also pass it to AppColors.getName to build their fallback
     * text.
     */
    int accentColor = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio567507_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ===========================================
    // Fields
    // ===========================================
    protected LinearLayoutManager layoutManager;
    /**
     * Must be set by onCreate before anything else runs: playTrack, refreshPlaybackUi and the
     * receivers call recyclerView.getAdapter() without a null check.
     */
    protected RecyclerView recyclerView;

    /**
     * Local broadcasts only, so the service and playlist-manager messages stay inside the app;
     * onStart and onStop rely on this being set in onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The list on screen. It is replaced by the manager's result on load or expand, or by the
     * service's own instance when isSameAs matches, and can be null until a load finishes, which
     * is why most methods test it.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * bindingPending is raised before each bindService call so onStart does not bind a second time
     * while a connection is still on its way. onServiceConnected raises serviceBound but leaves
     * bindingPending set; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Taken from the binder's serviceRef in onServiceConnected. onStop does not clear it, so
     * between a restart and the next connection it can still point at the earlier instance;
     * onDestroy clears it.
     */
    private AudioService audioService;

    private PlaylistManagerReceiver playlistReceiver;
    private CacheManager cacheConnection;
    /**
     * Holds the return value of bindService, so a bind that fails leaves it false and the next
     * onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Set only through cacheServiceConnection. Callers check it for null and fall back to sending
     * an intent to AudioCacheService when it is missing.
     */
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    /**
     * State of the track-info dialog. onPrepareDialog(2) reads these strings, and
     * onSaveInstanceState stores them together with the scroll offset so that onCreate can rebuild
     * the dialog after a configuration change.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), whose prepare step
     * starts the lookup, and cleared when results arrive or the lookup is cancelled. It is saved
     * as a parcelable, so a recreated activity knows that a lookup was under way.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * When a live item's URI equals this value, onPrepareDialog(3) skips the network lookup and
     * shows the dialog with empty stream info straight away. It is restored from saved state under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the activity's main thread, so runnables posted to it can touch dialogs and views
     * even when a track-info callback arrives from a worker thread.
     */
    private final Handler handler = new Handler();

    // =======================
    // Menu options
    // =======================
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags decide which context-menu entries populateContextMenu adds, and
     * onContextItemSelected checks them again before it acts on a chosen entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True keeps the toolbar share action, shown as an icon at all times; false removes it from
     * the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item. startRefreshSpinner needs it to be
     * non-null to swap in the progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshPending keeps the refresh item in the menu. progressStartPending records a spinner
     * start asked for before the menu existed, and onCreateOptionsMenu replays it. Both flags
     * survive recreation through the saved state.
     */
    private boolean refreshPending;
    private boolean progressStartPending;

    // ===========================================
    // Activity Lifecycle
    // ===========================================

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The order matters here: views and the adapter holder come first, then saved state, and
        // only then the playlist decision, because the playlist path reads the restored track-info
        // flags.
        super.onCreate(savedInstanceState);


        // Every receiver registration and unregistration in onStart and onStop goes through this
        // single instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio567507_activity_title);

        // The control bar is a ViewStub. NO_ID keeps the id that the inflated layout already has,
        // and a stub that cannot inflate is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View result = stub.inflate();
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found lazily here and in setPlayPauseVisibility, so whichever runs first
        // caches them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // The prev, next, shuffle and repeat buttons all go to onClick, which tells them apart by
        // view id; a button missing from the layout is simply skipped.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count changes the content but not the list's own size, so RecyclerView can skip
        // re-measuring itself on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the colour has not been fetched yet; any other value is kept as it is.
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        // true while track info is shown or still being retrieved
        boolean trackInfoActive = false;
        // Restores the state that onSaveInstanceState wrote. The keys must match those strings
        // exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A managed dialog left open is shown again by the framework, and onPrepareDialog(2)
            // refills it only when this flag is true.
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A stored pendingTrack means a lookup was cut short by recreation. It counts as track
            // info being active, so the playlist load below uses a maximum age of zero.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoActive = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Putting the last title back keeps the control bar text steady across rotation until
            // the service sends a new one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restoring this flag stops a recreated activity from loading the resource playlist
            // again while the manager is still working on it.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // =====================================================================
        // Get the track to play automatically, if one was passed in
        // =====================================================================
        Intent arguments = getIntent();
        if (arguments != null) {
            // -1 means no track was requested. The request is used up by refreshPlaylistAdapter or
            // onServiceConnected, whichever first has both a playlist and a service.
            autoPlayTrack = arguments.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        // get the playlist from resources
        boolean isPlaylistExpanding = Audio567507_PlaylistManager.isLoadingOrExpanding(this);
        if (isPlaylistExpanding) {
            // On a fresh start the expandable flag is not in any bundle yet, so it is worked out
            // from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.loadFromResources(this, R.array.Audio567507_track_types, R.array.Audio567507_track_files);
                refreshPending = playlistExpandable;
            }
            // Only expansion shows the spinner; a plain load from file does not.
            if (Audio567507_PlaylistManager.isExpanding(this)){
                startRefreshSpinner();
            }
        } else {
            // loadFromResources returns whether the resource playlist is expandable. If it is, the
            // list comes from the manager; if not, it is built right here.
            playlistExpandable = Playlist.loadFromResources(this, R.array.Audio567507_track_types, R.array.Audio567507_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours. The product stays below
                // the int limit of 2,147,483,647 before it is widened to long.
                long maxAge = 1000 * 60 * 60 * 24; // maximum age of a saved playlist before it needs refreshing
                if (showingTrackInfo || trackInfoActive) {
                    // don't refresh the playlist while track info is shown or being retrieved
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, using the asset folder "Audio567507/playlist_2", so the list shows at
                // once without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio567507/playlist_2";
                // All four arrays are read index by index, so they need to list the tracks in the
                // same order.
                builder.withTracks(this, R.array.Audio567507_track_files, R.array.Audio567507_track_titles,
                        R.array.Audio567507_track_descriptions, R.array.Audio567507_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                // The modes come from getShuffleMode and getRepeatMode while the playlist is still
                // null, so the saved preferences decide them.
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // Set the stream for volume control. Without this the volume controls affect the ringtone when the music isn't
        // playing
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ads
        LinearLayout container = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Ads are loaded into the content ad container; onDelayedAdLoad repeats this for a later
        // load.
        AdHelper.load(this, container);

        // The display rotation at creation time is stored in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the tint from the toolbar theme instead of from a
        // swatch accent.
        applyThemeColors(-1);
    }
    /**
     * Works out two tints. toolbarTint comes from the toolbar theme when accent is -1 and from the
     * accent otherwise. toolbarTintAccent is toolbarTint blended with that theme, or equal to it
     * when the theme attribute does not resolve. The transport buttons and time labels get
     * toolbarTint, while shuffle and repeat start with toolbarTintAccent, which updateShuffleIcon
     * and updateRepeatIcon later switch per mode.
     */
    private void applyThemeColors(int accent) {
        // ===================================================
        // Force view elements to use colors from the theme
        // resource to avoid inheriting colors from derived themes
        // ===================================================
        if (accent == -1) {
            // If the attribute does not resolve and accent is -1, toolbarTint keeps whatever value
            // it had before.
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarTint = ThemeUtils.getColorFromTheme(ThemeUtils.getThemeRef(this, resId));
            }
        } else {
            toolbarTint = accent;
        }
        // The fallback for when the theme cannot be resolved below: both tints are the same
        // colour.
        toolbarTintAccent = toolbarTint;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTintAccent = ThemeUtils.blendTheme(ThemeUtils.getThemeRef(this, resId), toolbarTint);
        }

        // SRC_IN keeps each icon's shape and replaces its colour with the tint.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat take the blended tint here; updateShuffleIcon and updateRepeatIcon
        // switch them to toolbarTint when their mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(toolbarTintAccent, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(toolbarTintAccent, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
    }

    /**
     * Called with the toolbar's palette colours. swatchColor -1 leaves the control bar background
     * as it was, while the icon tints are applied again in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accent) {
        // Only a real swatch repaints the controls background; -1 means none was found.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // An accent of -1 passes through, so the tints fall back to the toolbar theme.
        applyThemeColors(accent);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Gives "audio_event": "Audio" in lower case followed by "_event".
     */
    private static String getAudioEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each start refreshes the player type, binds both services if needed, registers the three
     * receivers that onStop removed, and redraws the control bar from whatever service reference
     * is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a change made in settings while this screen was hidden takes
        // effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Prevents a second bind while an earlier bind is still pending or already connected.
        if ((!serviceBound) && (!bindingPending)) {
            bindingPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The same START-action
            // intent carries player type 0.
            Intent bindIntent = new Intent("com.mivorio.dev872461.app1007508.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev872461.app1007508.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // A cache bind that failed leaves cacheBound false, so it is tried again on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // =======================================
        // Listen for playback status changes
        // =======================================
        if (audioServiceReceiver == null) {
            // These five actions are everything AudioServiceReceiver tells apart in its onReceive.
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1007508.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1007508.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1007508.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1007508.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1007508.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // ======================================================================================
        // Listen for ringtone set action completion broadcast messages.
        // ======================================================================================
        if (ringtoneReceiver == null) {
            // Registered so that the ringtone service's result broadcasts have a listener while
            // this screen is started.
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1007508.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev872461.app1007508.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // ==============================================================================
        // Listen for playlist load, expand and save completed broadcast messages.
        // ==============================================================================
        if (playlistReceiver == null) {
            // PLAYLIST_SAVED is registered as well, but PlaylistManagerReceiver does nothing for
            // it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the control bar at once with the current service reference; onServiceConnected
        // draws it again when the binding completes.
        refreshPlaybackUi();
    }

    /**
     * Called only when returning from the stopped state. It resumes ads and picks the playlist
     * back up according to the manager's stored status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A playlist built locally from resources stays in memory, so only expandable playlists
        // need reloading.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio567507_PlaylistManager.getStatus(this);
            // EXPANDED expands again from the resource arrays, and SAVED reloads the file with the
            // 24-hour limit; any other status changes nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24; // maximum age of a saved playlist before it needs refreshing
                requestPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position while the layout manager still holds the visible rows.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Must run before the views go away, since it reads the first fully visible row.
        saveListPosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it when the system
        // keeps an instance across a configuration change.
        configChanging = false;
    }

    /**
     * Loads the ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Setup ads
        LinearLayout container = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.load(this, container);
    }

    /**
     * Undoes onStart in the reverse order: it saves the playlist, cancels background sync, unbinds
     * both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is saving or expanding, so a write already under way
        // is not overwritten with an older list.
        if (playlistExpandable) {
            if (!Audio567507_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with true interrupts the worker; doInBackground also checks isCancelled on
        // each track.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is called even if only a bind is pending, which drops a connection that
        // has not arrived yet; both flags are then cleared so onStart binds again.
        if (serviceBound || bindingPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and set to null, which is the signal onStart uses to
        // register it again.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are cleared so that the next refreshPlaybackUi finds them again; a
        // null trackTitleView also makes it copy the service's title.
        trackTitleView = null;
        seekBar = null;

        // Puts the refresh icon back and clears any deferred spinner start.
        stopRefreshSpinner();
    }

    /**
     * Cancels the lookup before the activity goes away, so its callback does not fill a dialog on
     * a dead screen.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change; onPause clears
        // the flag again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads. A key whose value is absent comes back from the
     * bundle as null, false or the default given in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A missing entry reads back as null in onCreate, which means no lookup was in progress.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog is visible; otherwise onCreate falls
        // back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Nothing is added here; all restoring is done in onCreate, where the playlist decision needs
     * it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio567507_PlaylistManager to build the full playlist from the resource arrays. The
     * shell playlist built here carries only the folder, expand mode, saved shuffle and repeat
     * modes and class name; the manager fills in the tracks, saves them because of
     * SAVE_AFTER_EXPANDING, and answers with PLAYLIST_EXPANDED. The spinner starts now, or later
     * once the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567507_PlaylistManager.class);

        // The tracks are not added here; the manager reads them through the resource ids placed in
        // the intent below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio567507/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist list = builder.build();

        // The shell goes through the static slot, not through the intent, and it has to be in
        // place before the service starts.
        Audio567507_PlaylistManager.setCurrentPlaylist(list);

        intent.putExtra("com.mivorio.dev872461.app1007508.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567507_track_files);
        intent.putExtra("com.mivorio.dev872461.app1007508.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567507_track_titles);
        intent.putExtra("com.mivorio.dev872461.app1007508.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567507_track_descriptions);
        intent.putExtra("com.mivorio.dev872461.app1007508.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567507_track_types);
        intent.putExtra("com.mivorio.dev872461.app1007508.PlaylistManager.extra.FILENAME", "Audio567507_playlist.json");
        // Together with FILENAME, this makes the expanded result be written to
        // "Audio567507_playlist.json", where later LOAD requests find it.
        intent.putExtra("com.mivorio.dev872461.app1007508.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
        startRefreshSpinner();
    }


    // ===========================================
    // Playlist view and item selection handling
    // ===========================================
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, so the view keeps its
        // adapter and layout state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567507));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the saved row from before, which saveListPosition wrote on the last pause.
        restoreListPosition();

        // Auto-play waits until both the playlist and the service are present; otherwise the
        // request stays for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            // The requested track plays only if the service is preparing, or paused on a different
            // playlist. For example, with AutoPlayTrack=2 and the service paused on another list,
            // playTrack(2) runs. Either way autoPlayTrack is reset to -1, so a request is used
            // only once.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack); // Play selected track
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending request there is nothing to start.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0); // Play first track
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the displayed playlist, then asks the service to play it. The
     * service gets this playlist and the index through a startService intent, so playback keeps
     * running after the activity unbinds.
     */
    private void playTrack(int position) {
        // Set first so the row highlight moves even when the service is missing and the method
        // returns early below.
        if (playlist != null) {
            playlist.setCurrent(position);
        }

        // The item is taken from the adapter; an index the adapter does not have gives null and
        // stops the request.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(position);
        }
        // Without a service, only the highlight changes; nothing is sent.
        if ((item == null) || (audioService == null)) {
            return;
        }
        // The service must hold this playlist before the play intent arrives, since TRACK_INDEX is
        // read against it.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // The action string and the target class come from the running service instance.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev872461.app1007508.extra.TRACK_INDEX", position);
        startService(intent);

        // Clearing it makes refreshPlaybackUi look the title view up again and copy the service's
        // track title.
        trackTitleView = null;

        // If not yet bound, the play intent is also used for the bind, and onServiceConnected
        // refreshes the controls once it arrives.
        if (serviceBound) {
            refreshPlaybackUi();
        } else {
            bindingPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // ===========================================
    // Shuffle Mode and Repeat Mode handling
    // ===========================================
    private SharedPreferences getActivityPreferences() {
        // A private preference file of its own, kept apart from getPreferences, which holds the
        // list position.
        return getSharedPreferences("com.mivorio.dev872461.app1007508.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and to the displayed playlist, redraws the icon,
     * stores the enum name under REPEAT_MODE and shows the optional toast. commit writes
     * synchronously, so a getRepeatMode call right after reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the repeat mode so the same value can be used later.
        SharedPreferences sharedPreferences = getActivityPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored as the enum name; getSavedRepeatMode reads it back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on the displayed playlist and on the service's playlist, shuffling
     * each when the mode is SHUFFLE, then redraws the icon, stores the mode under PLAYLIST_MODE
     * and shows the optional toast. Turning shuffle off only changes the mode field; no playlist
     * is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Only SHUFFLE reorders the list; SEQUENTIAL only records the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // When the service's list has the same content as the displayed one, it is not
            // shuffled a second time. When there is no displayed playlist, differentContent stays
            // true and the service's list is shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentContent = true;
                if (playlist != null) {
                    differentContent = !serviceList.sameContent(playlist);
                }
                if (differentContent) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the shuffle mode so the same value can be used later.
        SharedPreferences sharedPreferences = getActivityPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The saved preference wins. getSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks run only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        // Null only when getSharedPreferences gives nothing back.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: saved preference first with SEQUENTIAL as its default, then the
     * playlist, the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = getActivityPreferences();
        if (sharedPreferences != null) {
            return Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedPreferences = getActivityPreferences();
        if (sharedPreferences != null) {
            return Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Reads the row index that saveListPosition stored, 0 when nothing is stored, and scrolls to
     * it.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0); // Get currently viewed item position or 0 if not set.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity's private preferences, together with the
     * playlist's player state and current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Get the index of the first fully visible item in list
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example on an empty list,
            // so it is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Get a Preferences object that's private to this activity.  This will be created if one doesn't already exist for this activity
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // Save the index of the currently viewed item so this location can be recalled
                    // the next time the app starts (onCreate())
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // save the player state in case we need it
                        String stateStr = playlist.playerState.name();
                        // Stored as the enum name of the player state.
                        editor.putString("playerState", stateStr);
                        // save the current track index in the playlist so we can restore it on resume
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ===========================================
    // Menu Handling
    // ===========================================
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean result = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is found and kept only when sharing is enabled; otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept so that startRefreshSpinner and stopRefreshSpinner can swap its
        // action view later.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Before each display, ticks the submenu entries that match the current modes, read through
     * getShuffleMode and getRepeatMode, so stored preferences are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL ticks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    selectedItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // Modes that are not matched fall back to the "off" entry.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                selectedItem = subMenu.findItem(menuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles the toolbar items. The shuffle entries leave processed false, so they are also
     * passed on to super after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // An item that is not handled here falls through to super at the end.
        boolean processed = false;
        switch(item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.share:
                {
                    String shareString = "";
                    // The share text is chosen in order: first the service's track title with the
                    // current item's URI, then the displayed playlist's current track, then a text
                    // naming the app from AppColors.
                    if ((audioService != null) && (audioService.hasTrack())) {
                        String trackTitle = audioService.getTrackTitle();
                        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                            shareString = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ((audioItem != null) && audioItem.hasUri()) {
                            if (shareString.length() > 0) {
                                shareString = shareString + " ";
                            }
                            shareString = shareString + audioItem.uri;
                        }
                    } else if ((playlist != null) && (playlist.currentIndex() != -1)){
                        AudioItem audioItem = playlist.currentTrack();
                        shareString = buildNowPlayingText(audioItem);
                    }
                    // Used when neither source gave any text.
                    if (shareString.length() == 0) {
                        shareString = getString(R.string.listening_to, AppColors.getName(this, accentColor));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareString);

                    startActivity(intent);

                    processed = true;
                }
                break;
            // Shuffle changes go through setShuffleMode, which also stores them and updates the
            // icon.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            // Saves the scroll position first, since expansion replaces the list and
            // refreshPlaylistAdapter then restores it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAudioEventKey();
                getActivityTitleForAnalytics();
                processed = true;
                break;
        }
        // Items that were handled stop here; all others go to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Compares playlist identity only, not player state, so it is true even while the service is
     * stopped on this list.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Returns true if the same playlist that is displayed in the main screen is playing
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info) and its item id carries the row position; onContextItemSelected reads both back.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.trackAt(position);
            if (audioItem != null) {
                // The info entry is added only when the row has an item to describe.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device with telephony; notification and alarm sounds do
            // not.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Dispatches on the group id, taking the item id as the row index. Handled groups return true
     * and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();

        // An item id of -1 carries no row, so the base class handles it.
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Besides the groups added in populateContextMenu, groups 11 to 19 (cache, play, pause,
        // stop, reset and remove) are handled here.
        int groupId = menuItem.getGroupId();
        switch (groupId) {

            // ========================================
            // Set ringtone to selected item
            // ========================================
            case 1:
                // The sound types need two grants in turn: WRITE_SETTINGS here, then external
                // storage in ensureStorageAndSet. If settings are not writable, the request is
                // recorded and onActivityResult carries on after the settings screen.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSet(groupId, itemIndex);
                    } else {
                        requestWriteSettingsPermission(groupId, itemIndex);
                    }
                }
                break;

            // ========================================
            // Set notification sound to selected item
            // ========================================
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSet(groupId, itemIndex);
                    } else {
                        requestWriteSettingsPermission(groupId, itemIndex);
                    }
                }
                break;

            // ========================================
            // Set alarm sound to selected item
            // ========================================
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSet(groupId, itemIndex);
                    } else {
                        requestWriteSettingsPermission(groupId, itemIndex);
                    }
                }
                break;

            // The share text covers the chosen row, not the track that is playing.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.trackAt(itemIndex);
                        if (item != null) {
                            String shareString = buildNowPlayingText(item);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AppColors.getName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Records the item and opens the progress dialog; onPrepareDialog(3) then starts the
            // lookup for pendingTrack.
            case 6: // Show track info
                if (playlist != null) {
                    AudioItem item = playlist.trackAt(itemIndex);
                    if (item != null) {
                        // Must be set before showDialog(3), because the prepare step reads it.
                        pendingTrack = item;
                        showDialog(3);
                    }
                }
                break;

            // ========================================
            // Cache and uncache handlers
            // ========================================
            case 11: // Cache and play selected item
                if (playlist == null) {
                    break;
                }
                // Only non-live network items can be cached: assets are skipped by isStream and
                // live streams by isLive.
                AudioItem item = playlist.trackAt(itemIndex);
                // Only cache streaming (not asset) items that are not live
                if (item != null && item.isStream()) {
                    if (!item.source.isLive()) {
                        // Each request gets a new request code, because with flag 0
                        // PendingIntent.getService returns an existing matching pending intent
                        // with its old extras instead of one carrying these.
                        int requestId = IdGenerator.nextId();
                        Playlist list = playlist;
                        String title = item.title;

                        // Intent that plays the selected track once it is cached
                        Intent autoPlayIntent = new Intent("com.mivorio.dev872461.app1007508.audio.action.PLAY", null, this, AudioService.class);
                        // The AutoPlay intent says what to play once the download finishes: the
                        // row index, player type 0, the playlist id, the manager's action prefix
                        // and the title if there is one.
                        autoPlayIntent.putExtra("com.mivorio.dev872461.app1007508.extra.TRACK_INDEX", itemIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev872461.app1007508.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev872461.app1007508.extra.PLAYLIST_ID", list.id);
                        }

                        // put the playlist management action prefix for this activity in the intent
                        autoPlayIntent.putExtra("com.mivorio.dev872461.app1007508.extra.PLAYLIST_MANAGER_PREFIX", Audio567507_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev872461.app1007508.extra.TITLE", title);
                        }

                        // create "load playlist" intent to load the playlist (used to load the playlist from its file if it hasn't been loaded already)
                        Intent loadIntent = Audio567507_PlaylistManager.createLoadIntent(this, "Audio567507_playlist.json");
                        // A nested pending intent that loads "Audio567507_playlist.json", so the
                        // receiver can reload the playlist if it is not loaded when the autoplay
                        // intent fires.
                        autoPlayIntent.putExtra("com.mivorio.dev872461.app1007508.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // wrap the intent in a PendingIntent for the AudioCache service to launch when ready
                        PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carries the same URI and autoplay intent to AudioCacheService.
                        if (pendingAutoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pendingAutoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev872461.app1007508.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev872461.app1007508.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev872461.app1007508.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                startService(intent);
                            }
                            getAudioEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the download without playback; the same rule skips assets and live streams.
            case 12: // Cache selected item but don't start playing
                if (playlist == null) {
                    break;
                }
                // item is the variable declared in the case 11 block; switch cases share one
                // scope.
                item = playlist.trackAt(itemIndex);
                // Only cache streaming (not asset) items that are not live
                if (item != null && item.isStream() && (!item.source.isLive())) {
                    if (cacheService != null) {
                        cacheService.enqueueDownload(item.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev872461.app1007508.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev872461.app1007508.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            // Needs a bound cache service; no intent is sent as a fallback.
            case 13: // Uncache item
                if ((playlist != null) && (cacheService != null)) {
                    item = playlist.trackAt(itemIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14: // Play selected
                playTrack(itemIndex);
                getAudioEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15: // Play selected
                playTrack(itemIndex);
                getAudioEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the service holds this playlist and the row is playable. The pause
            // intent targets the service, not that particular row.
            case 16: // Pause playback if this item is now playing
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemIndex))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop playback if this item is now playing
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemIndex))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets stored progress for the row. If the service is on this playlist it also seeks
            // the playing track to 0; otherwise only the cache record changes, and only when the
            // cache service is bound.
            case 18: // Reset the item's play position, seeking to the start if it is now playing
                {
                    boolean positionChanged = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Seeks whichever track the service is playing, which need not be the
                            // chosen row.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            positionChanged = true;
                        } else { // selected item is not current
                            // For a row that is not current, the stored progress is the only place
                            // to reset it.
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                                positionChanged = true;
                            }
                        }
                        if (positionChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // A bound cache service removes the copy directly; otherwise a DELETE intent asks
            // AudioCacheService to do it.
            case 19: // Remove cached item
                if (playlist != null) {
                    item = playlist.trackAt(itemIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.removeCached(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev872461.app1007508.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev872461.app1007508.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;

    }

    /**
     * -1 means no request is pending. The pair carries the sound type (1 to 3) and the row across
     * the asynchronous permission dialogs and system screens.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionAction = -1;

    /**
     * Records the type and row, then either sets the sound at once, when external storage write
     * permission is held, or starts the permission request and lets onRequestPermissionsResult
     * finish. The type doubles as the request code, so codes 1 to 3 come back to the matching
     * cases.
     */
    private void ensureStorageAndSet(int type, int action) {
        pendingPermissionType = type;
        pendingPermissionAction = action;

        // This check happens after WRITE_SETTINGS has already been confirmed by the caller.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The rationale dialog is shown only after an earlier refusal; otherwise the system prompt
        // is requested straight away.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why this is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // pendingPermissionType is the type passed in, so
                                                // the result comes back under the same request code.
                                                ActivityCompat.requestPermissions(Audio567507.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                pendingPermissionType = -1;
                                                pendingPermissionAction = -1;
                                                break;
                                        }
                                    }
                                },
                        new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingPermissionType = -1;
                                        pendingPermissionAction = -1;
                                    }
                                }
                );
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission Granted
            switch (type) {
                // Maps the menu type to the RingtoneManager type: 1 ringtone, 2 notification, 3
                // alarm.
                case 1:
                    setRingtone(action, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(action, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(action, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set so that a later result cannot replay it.
            pendingPermissionType = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * The same listener is used for both buttons; it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types used by ensureStorageAndSet; the row comes from
     * pendingPermissionAction.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            case 1: // set as ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An interrupted request returns empty arrays, which counts as refused.
                    granted = true;
                }
                if (granted) {
                    setRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // set as notification ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                if (granted) {
                    setRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // set as alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                if (granted) {
                    setRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, granted or not, including codes passed to super.
        pendingPermissionType = -1;
        pendingPermissionAction = -1;
    }

    // if the WRITE_SETTINGS permission has not been granted, request it for Ringtone, Notification Sound or Alarm
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Records the type and row, then, once confirmed, opens the system screen for this package's
     * write-settings grant. onActivityResult gets REQUEST_WRITE_SETTINGS back whatever the user
     * chose there and checks the grant again.
     */
    private void requestWriteSettingsPermission(int type, int action) {

        pendingPermissionType = type;
        pendingPermissionAction = action;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI opens the grant screen for this app directly.
                                Intent action = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                action.setData(Uri.parse("package:com.mivorio.dev872461.app1007508"));
                                // The request code is what onActivityResult switches on.
                                startActivityForResult(action, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionAction = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }


    /**
     * Receives the result of an asset or stream lookup for a non-live item. Because it is an inner
     * class, the loadTrackInfo call goes to the enclosing activity rather than through the
     * activity field.
     */
    class StreamCallback implements TrackInfoCallback {
        Audio567507 activity;
        AudioItem item;

        StreamCallback(Audio567507 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void setTrackInfo(StreamInfo streamInfo) {
            // Picks the StreamInfo overload of loadTrackInfo, which clears the task and shows
            // dialog 2.
            if (isAttached()) {
                loadTrackInfo(item, streamInfo);
            }
        }

        @Override
        public boolean isAttached() {
            // Only null checks; the fields are set once in the constructor.
            return (activity != null) && (item != null);
        }
    }

    /**
     * Receives the track info retrieved for a live stream.
     */
    class ShoutcastCallback implements TrackInfoCallback {
        Audio567507 activity;
        AudioItem item;

        ShoutcastCallback(Audio567507 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        /**
         * Same forwarding as StreamCallback; onPrepareDialog(3) uses it for live items with
         * UrlTrackInfoTask.
         */
        @Override
        public void setTrackInfo(StreamInfo streamInfo) {
            if (isAttached()) {
                loadTrackInfo(item, streamInfo);
            }
        }

        @Override
        public boolean isAttached() {
            return (activity != null) && (item != null);
        }
    }

    /**
     * Finishes a lookup. It clears the task and pendingTrack, then on the main thread closes the
     * progress dialog, fills the track fields from the stream info and shows dialog 2. A null or
     * empty info gives a dialog with only the title and description.
     */
    private void loadTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared first, so that a later cancel of the progress dialog finds no task and does
        // nothing.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            // Posted because callbacks can arrive off the main thread, and dialogs must be changed
            // on it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog also drops the cached dialog, so the next showDialog(3) creates
                    // it again and runs its prepare step, which starts a fresh lookup.
                    removeDialog(3);

                    // Only real stream info fills in the status lines; otherwise the status
                    // section is left empty and hidden.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: title "Song" and description "Jazz" give "Song", two line
                        // separators, then "Jazz".
                        if (info.getDescription().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + info.getDescription()
                                    ;
                        } else {
                            trackTitle = item.title;
                        }

                        // A non-zero status selects the online string and zero the offline one;
                        // then come the listener, peak, maximum and bitrate lines, separated by
                        // line separators.
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are cleared and
                    // onPrepareDialog(2) hides them.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be true before showDialog(2), because onPrepareDialog(2) fills the view
                    // only while it is set.
                    showingTrackInfo = true;

                    // The dialog is created once by onCreateDialog(2), and each show runs
                    // onPrepareDialog(2) to refill it.
                    showDialog(2);
                    isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * Shows a track's metadata in the info dialog; TrackInfoReadyListener runs on the Handler.
     */
    void loadTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Posted to the handler so that the listener runs on the main thread, like the StreamInfo
        // overload.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new TrackInfoReadyListener(Audio567507.this, item).onTrackMetadata(metadata);
            }
        });
    }

    /**
     * Cancels and drops the running lookup.
     */
    void releaseTrackInfoLoader() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
    }

    /**
     * Refills the info dialog, once it exists, from the track fields.
     */
    void updateTrackInfo() {
        // Calls onPrepareDialog directly, which refills the views only while showingTrackInfo is
        // true.
        if (trackInfoDialog != null) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * Scrolls the info dialog back to the top.
     */
    void resetTrackInfoDialog() {
        // The scroll offset is reset too, so a later prepare or saved state does not bring back
        // the old position.
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /**
     * False for null, and false when the URL equals lastBadHtml. While lastBadHtml is null, any
     * non-null URL gives true.
     */
    private boolean isTrackInfoChanged(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }


    /**
     * The content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    View trackInfoView;
    /**
     * Set just before showDialog(2) and cleared by OK or cancel; it is saved across recreation and
     * gates the refill in onPrepareDialog(2).
     */
    boolean showingTrackInfo;
    /**
     * Kept so that updateTrackInfo can refill the dialog outside a showDialog call.
     */
    private Dialog trackInfoDialog;

    /**
     * Builds the two managed dialogs: 2 is the track-info view, and 3 is the indeterminate
     * progress shown during a lookup. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Created once and reused; onPrepareDialog(2) puts the current track fields in on each
            // show.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                // Kept for updateTrackInfo.
                trackInfoDialog = dialog;
                break;
            // The lookup does not start here but in onPrepareDialog(3), which runs on every show.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with back stops the running lookup and drops the dialog, so the next
                // showDialog(3) starts from scratch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, the cancel is left alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Id 2 fills the info views from the track fields. Id 3 starts the lookup for pendingTrack,
     * choosing UrlTrackInfoTask for live items, AssetTrackInfoTask for assets and
     * StreamTrackInfoTask for everything else.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Does nothing unless the dialog is meant to be visible and its view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                            view.setText(trackTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section shows its heading, divider and text only when its
                    // value is not empty. Example: the stream-info path sets artist, album and
                    // year to "", so all three sections are hidden.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackDescription);
                            view.setVisibility(View.VISIBLE);

                            // The saved offset is applied only here, so it is restored only when a
                            // description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll runs after the dialog has been laid
                                // out; before that the ScrollView has nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog is what starts the lookup.
            case 3:

                // Copied into a final local for the runnable below, since pendingTrack can change
                // before it runs.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // Live items are looked up by URL; all others use asset or stream metadata.
                    if (item.source.isLive()) {
                        final String urlString = item.uri;
                        // When the URL equals lastBadHtml, the network is skipped and the info
                        // dialog opens at once with empty stream info.
                        if (isTrackInfoChanged(urlString)) {
                            pendingTrack = item;
                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(new ShoutcastCallback(this, item));
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{urlString});
                        } else {
                            loadTrackInfo(item, StreamInfo.empty());
                        }
                    } else {

                        // Set again because loadTrackInfo clears it when the lookup ends.
                        pendingTrack = item;
                        TrackInfoCallback callback = new StreamCallback(this, item);
                        // Assets are opened through the AssetManager; any other non-live item is
                        // looked up by its URI.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // Example: folder "Audio567507/playlist_2" and URI "song.mp3" give
                                // "Audio567507/playlist_2/song.mp3"; an empty folder leaves the
                                // URI as it is.
                                String path = item.uri;
                                String folder = playlist.folder;
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset is missing, or when it
                                // cannot be opened as a descriptor, for example if it is stored
                                // compressed.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    // On failure, the dialog is still shown with just the title
                                    // and description, through the null-info path.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadTrackInfo(item, (StreamInfo) null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Network and file items are read from their URI.
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed on the next loop, so
                    // it does not stay on screen.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * After the write-settings screen, the grant is checked again; if it is now held, the recorded
     * type and row move on to the storage check in ensureStorageAndSet.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The result code is not used; the actual grant is what counts.
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionAction != -1)) {
                        ensureStorageAndSet(pendingPermissionType, pendingPermissionAction);
                    }
                } else {
                    // Write settings permission not granted
                    pendingPermissionType = -1;
                    pendingPermissionAction = -1;
                }
                break;
        }
        // Every result, this one included, is also passed to super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ===========================================
    // Track playback handling and the like
    // ===========================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the control bar from playback broadcasts, but only while the service is playing
         * this screen's playlist, so another playlist's playback leaves it alone.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev872461.app1007508.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.STATE");
                // valueOf needs the STATE extra to be an exact PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Stopped resets the position to 0:00, shows play and blinks the time
                        // view.
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        startTitleBlink();
                        // The title is blanked unless it is already the placeholder text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole bar, which also restarts the once-a-second
                    // progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisibility(true);
                        startTitleBlink();
                        break;
                    // Paused stops the blinking, so the time stays visible.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                        break;
                    // Preparing shows the incoming title and the pause button before the position
                    // starts moving.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        setPlayPauseVisibility(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the highlight and status of each row
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev872461.app1007508.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped when no seek bar is cached; a missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev872461.app1007508.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev872461.app1007508.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the placeholder.
                String text = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // While the service is stopped, a real title gives way to a blank. Example:
                    // stopped with statusText "Song" gives "". The placeholder itself is left
                    // unchanged.
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev872461.app1007508.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it is.
                String errorText = intent.getStringExtra("com.mivorio.dev872461.app1007508.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }

        }
    }

    /**
     * Only PHONE_TYPE_NONE, as on devices without telephony, counts as not capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as capable.
        return  (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when external storage is mounted for reading and writing.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks that storage is mounted, that the row is valid and not live, and that a ringtone has
     * telephony. It then passes the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService; each failed check shows its own toast.
     */
    private void setRingtone(int index, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.trackAt(index);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone type needs telephony.
                        if ( isPhoneCapable() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The folder goes with the item so the service can locate asset files.
                            intent.putExtra("com.mivorio.dev872461.app1007508.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev872461.app1007508.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev872461.app1007508.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }


    /**
     * Gives the RINGTONE_SET and ERROR broadcasts a registered listener while this screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Ringtone results need no handling here.
        }
    }

    /**
     * Builds share text from an item. A non-empty title gets any album, artist and year in
     * brackets, joined by ", ", then a space and the URI if there is one. An empty title falls
     * back to the URI alone. The result always goes through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Example: title "Song", album "Live", artist "Band", no year gives "Song (Live,
                // Band)"; artist and year alone give "Song (Band, Year)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Example: adding URI "a.mp3" gives "Song (Live, Band) a.mp3".
                if (audioItem.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                text = title;
            } else {
                // With both title and URI empty, text stays "" and only the template remains.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        // The text is always wrapped in listening_to, so the result is never just the bare title
        // or URI.
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the control bar buttons by view id. Transport buttons send intents to the service;
     * shuffle and repeat change the modes in their cycle.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Hands this playlist to the service and plays its current index, or index 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent and setPlaylist above received null.
                intent.putExtra("com.mivorio.dev872461.app1007508.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.mivorio.dev872461.app1007508.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, it moves to the previous track; otherwise
            // only the displayed playlist's current row moves back and nothing plays.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Only the local selection moves; the redraw shows the new current row.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Sets up the bound audio service once it arrives. It shares playlists with the service,
     * carries out any pending auto-play, and redraws the bar and the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; its serviceRef gives the service
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Redraws now that isCurrentPlaylistPlaying can be worked out.
            refreshPlaybackUi();

            // A paused service on this list stops the blinking, so the time stays steady.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.stop();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is given this screen's playlist without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Set the audio service playlist to this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else { // servicePlaylist != null
                    // For the same playlist, the service's instance is adopted, so the activity
                    // and the service share one object and its current index and state.
                    if (playlist.isSameAs(servicePlaylist)) { // audio service playlist is the same as local playlist
                        // so set the local playlist to be the same as the audio service playlist
                        playlist = servicePlaylist;
                        // set the audio service start index to zero and auto-play to false
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // re-assign the new playlist to the adapter
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Handles auto-play here in case the playlist was ready before the service; each
                // request is cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack); // Play selected track
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0); // Play first track
                    pendingAutoPlay = false;
                }
            }

            // The icons come from the stored modes, which may differ from the service's own
            // settings.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService still points at the old instance until the
        // next connection.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            //service has crashed, or was killed by the system
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is pointed at "audio_cache.dat" and asked to queue a merge of
     * this screen's "Audio567507_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same ServiceBinder pattern as the audio connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The file names must match the ones used wherever these cache files are written.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge("Audio567507_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            //service has crashed, or was killed by the system
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * When true and no explicit track was requested, the first track is played once the service
     * and the playlist are both ready.
     */
    private boolean pendingAutoPlay;

    /**
     * Set when a retained instance is requested and cleared on every pause.
     */
    private boolean configChanging;
    /**
     * The result of Playlist.loadFromResources. When it is true, the playlist is loaded, expanded
     * and saved through Audio567507_PlaylistManager instead of being built locally.
     */
    private boolean playlistExpandable;

    // =======================================
    // Player control Handlers and Associated Helpers
    // =======================================
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each run flips the current-time view, not the title, between visible and invisible; it does
     * nothing until that view has been looked up.
     */
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // titleVisible is read before it is flipped, so each run shows the opposite of the
                // previous one.
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * While the service is playing, moves the seek bar and time label to the playback position and
     * posts itself again 1000 ms later on the seek bar. It stops once playback stops, the service
     * is gone or the seek bar is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the position is unknown; the label shows "0:00", while the progress is
                // set to -1 as it is.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                // Paused or stopped playback ends the loop; the next refreshPlaybackUi while
                // playing starts it again.
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Views cached after the first lookup by their setters. onStop and playTrack clear some of
     * them so the next lookup finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private boolean titleVisible = false;

    private int rotation = -1;

    /**
     * One toast is reused, so quick taps on shuffle or repeat replace its text instead of stacking
     * up toasts.
     */
    private Toast toast = null;

    /**
     * The palette colour for the controls background, set by onToolbarSwatchReady.
     */
    private int toolbarColor;
    private int toolbarTint = -536870913;
    private int toolbarTintAccent = -536870913;

    /**
     * -1 means no track was requested; it is set from the AutoPlayTrack extra in onCreate.
     */
    private int autoPlayTrack = -1;
    /**
     * The last text put in the title, kept even when no view exists. It is saved across recreation
     * and compared with the placeholder to decide whether the title may be replaced.
     */
    private String statusText;

    private SeekBar seekBar;

    /**
     * Redraws the control bar. When the service is playing this list it enables seeking, shows
     * duration, position and title, restarts the progress loop and sets the buttons. Otherwise it
     * shows a disabled bar at 0:00 with the placeholder title.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Only this screen's playlist drives the bar; another list playing in the service counts
        // as nothing playing here.
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is used only when there is no view yet, no title, or just
                // the placeholder, so a real title already shown is kept.
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                // -1 means the position is unknown, so the bar shows 0 and "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int endTime = audioService.getDuration();
                if (endTime != -1) {
                    setTotalTime(TimeFormat.format(endTime));
                } else {
                    setTotalTime("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                // Starts the once-a-second loop in progressUpdater.
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. It seeks the service only for user drags on
            // this playlist, but always updates the time label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // Changes made by code through setProgress have fromUser false and cause no
                    // seek.
                    if ((fromUser) && (audioService != null)) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
            setPlayPauseVisibility(audioService.isPlaying());
        } else {
            // Seeking is blocked while this playlist is not the one playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    // ===========================================
    // Playlist Manager Handling
    // ===========================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. LOADED and EXPANDED adopt the new playlist with the
         * stored modes and pass it on to the service; NOT_LOADED falls back to expanding; an ERROR
         * with status ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // The service check below must run before the playlist field is replaced, since it
            // compares against the old list.
            if ("com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // true if the service has no playlist or plays the displayed one
                boolean isSameAsServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the playlist is replaced, because getRepeatMode and
                // getShuffleMode can fall back to the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio567507_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list comes through the manager's static slot, not through the
                    // broadcast.
                    playlist = newPlaylist;

                    // set repeat and shuffle modes to the values user had selected
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Before the adapter is refreshed, this lines up the new list's current track
                    // with the service and hands the list to it.
                    syncServicePlaylist(playlist);
                    // Can also start a pending auto-play now that the playlist exists.
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist (and last saved time) so next time is doesn't have to be reloaded or expanded again.
                    savePlaylist();

                    // A service that was playing another playlist keeps it.
                    if (isSameAsServicePlaylist) {
                        // Set the audio service playlist to the newly acquired list
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, or one that is too old, leads to expanding the playlist from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // true if the service has no playlist or plays the displayed one
                boolean isSameAsServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // No save here: expandPlaylist asked the manager to save after expanding.
                Playlist newPlaylist = Audio567507_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // set repeat and shuffle modes to the values user had selected
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSameAsServicePlaylist) {
                        // Set the audio service playlist to the newly acquired list
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect; other statuses are ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev872461.app1007508.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the current track of a newly loaded playlist in step with the audio service,
     * then hands the playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign newPlaylist to the playlist field first, so both names refer to the same
        // object here.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.resetLoader is called whenever the service already has a playlist,
                // before the comparison.
                Playlist.resetLoader();
                // If the service's list equals the new one, only the player state is copied; no
                // index matching is needed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service that holds a different playlist leaves the new list's current
                    // track alone.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used when it still points at the item the service
                    // is playing.
                    int newIndex = servicePlaylist.currentIndex();
                    // When the index is -1 or no longer points at the playing item, the item is
                    // searched for in the new list: first as an item, then by URI. Example: the
                    // playing item "a.mp3" found at row 1 makes row 1 current.
                    if ((newIndex == -1) || (!AudioItem.sameTrack(servicePlaylist.trackAt(newIndex), audioService.getCurrentItem()))) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // -1 from indexOf leads to the URI search; if that also fails, the
                            // current track is left unchanged.
                            newIndex = newPlaylist.indexOf(currentTrack);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the list, leaves the current track unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrent(newIndex);
                    }
                }
                // update the local playlist's player state to match the audio service's
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service receives the new list in every case where it is connected and a list was
            // given.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file on disk at the path that
     * service gives for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Swaps the refresh icon for the refresh_progress view. If the menu does not exist yet, it
     * records the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            // Saved across recreation as StartProgressWhenActionReady.
            progressStartPending = true;
        }
    }

    /**
     * Puts the refresh icon back and drops any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    /**
     * Asks the manager to load "Audio567507_playlist.json" if it is younger than maxAge ms. The
     * manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.action.LOAD", null, this, Audio567507_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app1007508.PlaylistManager.extra.FILENAME", "Audio567507_playlist.json");
        // Sent as a long, so the 86,400,000 ms value passed by the callers keeps its full size.
        intent.putExtra("com.mivorio.dev872461.app1007508.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes the playlist through the manager's static slot, then asks the manager to write it
     * to "Audio567507_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.action.SAVE", null, this, Audio567507_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app1007508.PlaylistManager.extra.FILENAME", "Audio567507_playlist.json");
        // Must be set before the service runs, since the manager reads the list from this slot.
        Audio567507_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the service is playing and the
     * displayed playlist is the one playing.
     */
    private void setPlayPauseVisibility(boolean playing) {
        // Playback of a different playlist shows play here.
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the existing drawable with toolbarTint; any other mode resets the shuffle
     * drawable with the blended tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                // The drawable is not changed here, so the current image is kept.
                case SHUFFLE:
                    shuffle.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                // SEQUENTIAL and unknown modes use the same drawable and tint.
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(toolbarTintAccent, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(toolbarTintAccent, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat icon per mode: OFF uses the plain icon with the blended tint, ONE_TRACK the
     * repeat-one icon with toolbarTint, and ALL_TRACKS the plain icon with toolbarTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(toolbarTintAccent, PorterDuff.Mode.SRC_IN);
                    break;
                // Only this mode swaps in a different drawable.
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so the icon ends up in
                    // toolbarTint.
                    int primary = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(primary);
                    repeat.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(toolbarTintAccent, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty text and reuses the single cached toast.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0) ) {
            // Created with empty text and filled by setText, so one instance can serve every
            // message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Finds the view the first time, then reuses it; without the view nothing is shown.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; titleBlinker also relies on this view once it is cached.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Stores the text in statusText before touching any view, so saved state and the placeholder
     * comparisons see it even without a view.
     */
    private void setTrackTitle(String audioItem) {
        statusText = audioItem;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(audioItem);
        }
    }

    /**
     * Does nothing until setCurrentTime has cached the time view; it starts the blinker and makes
     * the view visible first.
     */
    private void startTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the cache service's records for each playlist track into line with the network, the
     * cached files on disk and what the service is playing. doInBackground returns whether
     * anything changed, and onPostExecute then redraws the list. The activity field must be set
     * before execute, since both methods dereference it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio567507 activity;

        /**
         * Redraws only when the sync finished without being cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // The result is always a Boolean from doInBackground, so the unboxing is safe.
            if ((!isCancelled()) && refresh && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Works on the worker thread. With a bound audio service it also resets stale playing
         * states and marks the current item; without one, only the keep and downloaded rules
         * apply. It returns false straight away when there is no playlist or no cache service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to compare.
            if ((playlist == null) || (activity.cacheService == null)) {
                return changed;
            }

            // Read once, so every track is judged against the same network state.
            boolean isWifiConnected = NetworkChecker.isWifiConnected();
            boolean isOnline = NetworkChecker.isOnline();
            if (activity.audioService != null) {
                boolean isSameAsServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // AudioItem.empty() stands for "nothing current", so item.matches finds no current
                // item when the service is on another playlist.
                AudioItem currentItem = isSameAsServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();

                // Checks for cancellation on each track, so a cancel from onStop ends the loop
                // early.
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.trackAt(i);
                    if (item != null) {
                        String uri = item.uri;

                        boolean current = item.matches(currentItem);

                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem ci = activity.cacheService.getCacheItem(uri);
                            // A kept item stays kept only while Wi-Fi is connected and its cached
                            // file exists.
                            if (ci.keep) {
                                // a kept item whose cached file is unavailable is no longer kept
                                if (!(isWifiConnected && activity.isCachedFilePresent(ci.fileName))) {
                                    // Example: a kept item with Wi-Fi off loses keep, and changed
                                    // becomes true.
                                    activity.cacheService.setKeep(uri, false);
                                    changed = true;
                                }
                            } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                // a downloaded item is kept if its file is available, otherwise reset
                                if (isWifiConnected && activity.isCachedFilePresent(ci.fileName)) {
                                    // A downloaded item becomes kept when Wi-Fi is on and its file
                                    // is present; otherwise its status goes back to NONE.
                                    activity.cacheService.setKeep(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = ci.status;
                            // Online queued items that are non-live network streams are submitted
                            // again for download.
                            if (isOnline && (status == CacheItem.Status.QUEUED)) {
                                if (item.isStream() && (!item.source.isLive())) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                // A row marked playing or streaming that the service is not
                                // playing now is set to STOPPED.
                                if ((!isSameAsServicePlaylist) || (!current)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // if this item is the one that's now playing or streaming, then set its status accordingly
                        if (isSameAsServicePlaylist && current) {
                            // The current row gets STREAMING, PLAYING or PAUSED to match the
                            // service; a stopped service leaves it as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()){
                                activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service, only the keep and downloaded rules run; the playback
                // states are not touched.
                int size = activity.playlist.size();

                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.trackAt(i);
                    if (item != null) {
                        String uri = item.uri;

                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem ci = activity.cacheService.getCacheItem(uri);
                            if (ci.keep) {
                                // a kept item whose cached file is unavailable is no longer kept
                                if (!(isWifiConnected && activity.isCachedFilePresent(ci.fileName))) {
                                    activity.cacheService.setKeep(uri, false);
                                    changed = true;
                                }
                            } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                // a downloaded item is kept if its file is available, otherwise reset
                                if (isWifiConnected && activity.isCachedFilePresent(ci.fileName)) {
                                    activity.cacheService.setKeep(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // True when any record changed, which tells onPostExecute to redraw the list.
            return changed;
        }

        /**
         * Nothing to undo: the records changed so far stay as they are, and onPostExecute is not
         * called after a cancel.
         */
        @Override
        protected final void onCancelled() {
        }
    }

}
