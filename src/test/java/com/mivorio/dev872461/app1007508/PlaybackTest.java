/*
 * Runs the audio screen end to end, using the playlist it loads with no extras and the real
 * AudioService bound through AppHost. Each interaction clicks a view, calls a menu handler or
 * moves the looper clock, then settles so the service's commands and broadcasts reach the screen
 * before any assert. The shadow player gives every track DURATION ms, so advancing the clock past
 * that finishes a track. Tracks are identified by title, and the titles used by these tests are
 * Morning tone, Noon tone and Evening tone at rows 0–2, and Night tone two at row 4.
 */
package com.mivorio.dev872461.app1007508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 3000 ms, which the screen shows as "0:03".
     */
    private static final int DURATION = 3000;

    private final AppHost host = new AppHost();
    private ActivityController<Audio567507> controller;
    private Audio567507 activity;

    @Before
    public void setUp() throws Exception {
        // Every track reports DURATION ms, as the device's player would for these files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // No extras means the screen starts with its own playlist and plays nothing.
        controller = host.launchAudio(null);
        activity = controller.get();
    }


    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, so only rows
     * on screen can be used here.
     */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void finishTrack() throws Exception {
        // Moving the clock 10 ms past the track's length lets the shadow player report completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
        host.settle();
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        row(1).performClick();
        host.settle();
        assertTrue(service().isPlaying());
        assertEquals("Noon tone", service().getCurrentItem().title);
        assertEquals("Noon tone", status());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The seek bar's maximum is the track duration in milliseconds.
        assertEquals(DURATION, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pausePlayStopAndSkip() throws Exception {
        // Play with nothing selected starts the first row, Morning tone.
        click(R.id.play);
        assertEquals("Morning tone", service().getCurrentItem().title);

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Morning tone", service().getCurrentItem().title);

        click(R.id.next);
        assertEquals("Noon tone", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning tone", service().getCurrentItem().title);

        // Stop is an options menu item, not a button, so its handler is called directly.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("", status());
    }

    @Test
    public void nextWithoutPlaybackOnlyMovesTheListCursor() throws Exception {
        // While stopped, next only moves the list cursor; two presses end on row 1 and start
        // nothing.
        click(R.id.next);
        click(R.id.next);

        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void seekBarDragSeeks() throws Exception {
        click(R.id.play);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as in a drag, so the change is sent on as a seek. 1500 ms shows as
        // "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();

        assertEquals(1500, service().getPosition());
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void finishedTrackFollowsTheRepeatMode() throws Exception {
        // Row 4 is the last row. With repeat off, finishing it leaves the player stopped.
        activity.onTrackSelected(4);
        host.settle();
        finishTrack();
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());

        // The first repeat click repeats the current track, so row 4 plays again after it ends.
        click(R.id.indicator_repeat);
        activity.onTrackSelected(4);
        host.settle();
        finishTrack();
        assertEquals("Night tone two", service().getCurrentItem().title);

        // The second click repeats all tracks, so finishing the last row wraps to row 0.
        click(R.id.indicator_repeat);
        finishTrack();
        assertEquals("Morning tone", service().getCurrentItem().title);
    }

    @Test
    public void modeButtonsCycleAndAreRemembered() throws Exception {
        // Shuffle toggles on and off. Repeat cycles from off to current track, then to all tracks,
        // then back to off.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // The screen is destroyed and launched again, so the checked menu items must come from the
        // saved modes.
        controller.pause().stop().destroy();
        host.settle();
        activity = host.launchAudio(null).get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));

        // Nothing has played yet, so there is no current track to go to.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtraPlaysOnceBound() throws Exception {
        controller.pause().stop().destroy();
        // The service connection arrives only after the playlist has loaded.
        ComponentName component = new ComponentName(host.app, AudioService.class);
        // Making the service unbindable stops the connection arriving during launch, so the
        // playlist loads first.
        shadowOf(host.app).declareComponentUnbindable(component);
        activity = host.launchAudio(new Intent().putExtra("AutoPlayTrack", 2)).get();
        Field connection = Audio567507.class.getDeclaredField("audioConnection");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(activity)).onServiceConnected(component, service().onBind(null));
        host.settle();

        assertTrue(service().isPlaying());
        assertEquals("Evening tone", service().getCurrentItem().title);
    }

    @Test
    public void unplayableTrackShowsTheError() throws Exception {
        // With no media info for any source, the track fails to prepare, and the error text
        // replaces the title in the status line.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        row(0).performClick();
        host.settle();

        assertEquals("Unable to play Morning tone", status());
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
    }
}
