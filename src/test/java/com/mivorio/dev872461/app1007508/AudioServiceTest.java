/*
 * Drives AudioService directly with small playlists and checks the local broadcasts it sends, in
 * order. Robolectric's ShadowMediaPlayer stands in for the device player, with each test setting a
 * duration or a failure for the stream URLs. start listens first, then creates the service, hands
 * it the playlist and sends ACTION_PLAY, so the earliest broadcasts are also caught. heardNames
 * turns each broadcast into one word so that a whole run fits in one list comparison.
 */
package com.mivorio.dev872461.app1007508;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * A new AppHost per test also replaces the process-wide LocalBroadcastManager, so receivers
     * from earlier tests hear nothing.
     */
    private final AppHost host = new AppHost();
    private List<Intent> heard;

    /**
     * Each broadcast as its state, its error message, or "now " and the now-playing text.
     */
    private List<String> heardNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : heard) {
            // A broadcast is read in order as state, then error message, then now-playing text,
            // and the first non-null one wins.
            String extra = intent.getStringExtra(AudioService.EXTRA_STATE);
            if (extra == null) {
                extra = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
            }
            if (extra == null) {
                // Only a now-playing broadcast reaches here, so its text is marked with "now " to
                // tell it apart from a state name.
                extra = "now " + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
            }
            names.add(extra);
        }
        return names;
    }

    private AudioService start(AudioItem item) {
        return start(new Playlist("p", "p", Collections.singletonList(item)), 0);
    }

    private AudioService start(Playlist playlist, int index) {
        // The receivers are registered before the service exists, because it may broadcast while
        // it handles the first command.
        heard = host.listen(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The playlist has to be set before ACTION_PLAY, which picks its track by
        // EXTRA_TRACK_INDEX from this playlist.
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        // Idling the main looper lets the shadow player finish preparing and delivers the queued
        // local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void streamPlaysPausesAndStopsWithBroadcasts() {
        String url = "http://127.0.0.1/stream.mp3";
        // The shadow player reports 5000 ms for this URL and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioService service = start(new AudioItem("Song", "", url, AudioItem.Source.STREAM));
        assertEquals(5000, service.getDuration());

        service.onStartCommand(new Intent(AudioService.ACTION_PAUSE), 0, 2);
        service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 3);
        // Pause and stop are sent back to back, and this idle delivers the broadcasts of both.
        shadowOf(Looper.getMainLooper()).idle();

        // The now-playing text is sent before the player even starts preparing, and after the stop
        // the duration reads -1.
        assertEquals(List.of("now Song", "Preparing", "Playing", "Paused", "Stopped"), heardNames());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void unreadableSourceEndsInTheErrorBroadcast() {
        String url = "http://127.0.0.1/missing.mp3";
        // setDataSource on this URL throws the IOException, so the track can never prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not found"));
        AudioService service = start(new AudioItem("Gone", "", url, AudioItem.Source.STREAM));

        // The service reports Stopped before it sends the error broadcast that names the track.
        assertEquals(List.of("now Gone", "Stopped", "Unable to play Gone"), heardNames());
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void shufflePlayThroughStartedWithNoCurrentTrackPlaysEveryTrackOnce() {
        // Every source lasts 1000 ms, so 12 tracks need about 12 seconds of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<AudioItem> items = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            items.add(new AudioItem("t" + i, "", "http://127.0.0.1/" + i + ".mp3", AudioItem.Source.STREAM));
            expected.add("now t" + i);
        }
        Playlist playlist = new Playlist("p", "p", items);
        // Shuffle switched on while nothing plays, as the screen does it.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        AudioService service = start(playlist, 5);
        // 30 seconds is more than enough for all 12 tracks to finish one after another.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        List<String> played = heardNames();
        // retainAll drops the state names but keeps repeats, so a track played twice would leave
        // 13 entries and the sorted comparison would fail.
        played.retainAll(expected);
        // The chosen index 5 plays first, and shuffle only orders the tracks that come after it.
        assertEquals("now t5", played.get(0));
        Collections.sort(played);
        Collections.sort(expected);
        assertEquals(expected, played);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }
}
