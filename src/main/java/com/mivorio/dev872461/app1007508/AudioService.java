/*
 * Plays tracks of a Playlist with one MediaPlayer at a time, on the main thread. onStartCommand
 * turns PLAY, PAUSE, STOP, PREV and NEXT into play, pause, stop or cursor moves. play builds a new
 * player and prepares it asynchronously; onPrepared starts it, and onCompletion and onError move
 * on or stop. Every state change is mirrored into the playlist and sent as a local broadcast. A
 * PLAY naming a playlist not yet present is parked until deliver brings that playlist in, and it
 * then plays through setPlaylist.
 */
package com.mivorio.dev872461.app1007508;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given with a MediaPlayer and reports each change as a
 * local broadcast. Started with the PLAY, PAUSE, STOP, PREV and NEXT actions, bound for the rest.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev872461.app1007508.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    // The created service, which the playlist managers' hooks hand their playlists to.
    private static volatile AudioService instance;

    // Index a playlist handed over by setPlaylist starts at while autoPlay is set.
    int startIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    // A PLAY named a playlist that is not here yet; it plays once the playlist arrives.
    private String awaitedPlaylistId;
    private int awaitedIndex;
    /**
     * Bound to the main looper so that playlists delivered from worker threads are handled on the
     * same thread as the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, and the service just returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a track index the request falls back to startIndex, which receivePlaylist
            // also sets.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request for another playlist is parked: its id and index are stored, and play
            // happens in receivePlaylist once that playlist arrives.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitedPlaylistId = playlistId;
                awaitedIndex = index;
                // Without a load intent the request stays parked until a playlist with that id
                // arrives by other means.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent cannot bring the playlist, so the parked request
                        // is dropped.
                        awaitedPlaylistId = null;
                    }
                }
            } else if (state == PlayerState.Paused && playlist != null && index == playlist.currentIndex()) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // Both calls move the playlist's cursor and return the new index, or -1 when there
                // is none.
                int index = ACTION_PREV.equals(action) ? playlist.previous() : playlist.next(Playlist.AdvanceReason.MANUAL);
                if (state == PlayerState.Stopped) {
                    // Stopped, only the cursor moves; the state is told again so the list redraws.
                    setState(PlayerState.Stopped);
                } else if (index != -1) {
                    // An index of -1 leaves the current track playing.
                    play(index);
                }
            }
        }
        // The service is not recreated with a null intent if the system kills it.
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the track at index of the playlist; an index outside it plays startIndex.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: with startIndex 0, a PLAY for index 9 in a five-track list plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        AudioItem item = playlist.trackAt(index);
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so only one MediaPlayer exists at
        // a time.
        releasePlayer();
        playlist.setCurrent(index);
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist folder, e.g. folder "music" and uri
                // "a.mp3" give "music/a.mp3"; an empty folder uses the uri as it is.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                // Closing the descriptor after setDataSource is allowed, since MediaPlayer no
                // longer needs it once that call returns.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync; onPrepared later starts playback and moves to
            // Playing.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures, including a missing asset, end like player errors: stopped state and
            // an error broadcast.
            fail(item);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
    }

    private void fail(AudioItem item) {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        // The error text is built from the title of the failed item.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, item.title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        // isPrepared uses this state, so position, duration and seeking only reach the player from
        // here on.
        setState(PlayerState.Playing);
    }

    /**
     * A finished track moves on as the playlist's repeat and shuffle modes say, or stops at the
     * end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With no playlist, or when next gives -1, playback stops.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_FINISHED) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem != null ? currentItem : AudioItem.empty());
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so code reading the playlist sees the
            // player's state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With autoPlay set, the new playlist starts playing at startIndex.
     */
    void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (autoPlay && newPlaylist != null) {
            // autoPlay is cleared before play, so it starts only the first playlist set after it
            // was turned on.
            autoPlay = false;
            play(startIndex);
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.isStream();
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    String getTrackTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlayerState getPlayerState() {
        return state;
    }

    private boolean isPrepared() {
        // Only Playing and Paused mean a prepared player exists; Preparing and Stopped keep
        // getPosition, getDuration and seekTo off the player.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * Position in ms, -1 without a prepared track.
     */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms, -1 without a prepared track.
     */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        deliver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        deliver(expanded);
    }

    // The managers call from their worker threads; the playlist is taken on the main thread.
    private static void deliver(final Playlist arrived) {
        // instance is read once into a local variable, so a service destroyed meanwhile cannot
        // turn it null halfway through; with no service, or a null playlist, the delivery is
        // dropped.
        final AudioService service = instance;
        if (service != null && arrived != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.receivePlaylist(arrived);
                }
            });
        }
    }

    private void receivePlaylist(Playlist arrived) {
        // Only the playlist a parked PLAY is waiting for is taken; any other arrival is ignored.
        if (awaitedPlaylistId != null && awaitedPlaylistId.equals(arrived.id)) {
            awaitedPlaylistId = null;
            // The parked index becomes startIndex, which setPlaylist plays through autoPlay and
            // which stays the default for later PLAYs without an index.
            startIndex = awaitedIndex;
            autoPlay = true;
            setPlaylist(arrived);
        }
    }
}
