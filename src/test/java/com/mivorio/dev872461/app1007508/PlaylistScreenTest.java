/*
 * Launches the audio screen repeatedly and records which playlist manager actions it starts, to
 * check when it loads the saved list, expands afresh or saves. managerActions() reduces the host's
 * record of started actions to the names after the manager's action prefix and clears that record,
 * so each check sees only what happened since the previous one. Other tests check the refresh
 * item's spinner, the action a restart picks from the stored manager status, and that recreating
 * the activity keeps its track info state.
 */
package com.mivorio.dev872461.app1007508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The audio screen's load-or-expand path through Audio567507_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Action strings of Audio567507_PlaylistManager; the preferences name written below is this
     * with ".action." removed.
     */
    private static final String MANAGER = "com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.action.";
    private final AppHost host = new AppHost();

    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (String action : host.started) {
            // Null actions and starts of other services are skipped; MANAGER + "EXPAND" becomes
            // "EXPAND".
            if (action != null && action.startsWith(MANAGER)) {
                actions.add(action.substring(MANAGER.length()));
            }
        }
        host.started.clear();
        return actions;
    }

    private ActivityController<Audio567507> relaunch(ActivityController<Audio567507> previous) throws Exception {
        // The full teardown and settle let the old screen's work finish before the record is
        // cleared, so only the new launch's actions are reported.
        previous.pause().stop().destroy();
        host.settle();
        host.started.clear();
        return host.launchAudio(null);
    }

    @Test
    public void expandsOnceThenLoadsUntilTheSavedListIsADayOld() throws Exception {
        ActivityController<Audio567507> screen = host.launchAudio(null);
        // With nothing saved, the first launch loads and then expands.
        assertEquals(List.of("LOAD", "EXPAND"), managerActions());

        screen = relaunch(screen);
        // A second launch loads the saved list, followed by a save.
        assertEquals(List.of("LOAD", "SAVE"), managerActions());

        screen.pause().stop().destroy();
        host.settle();
        File saved = host.app.getFileStreamPath("Audio567507_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Backdating by 25 hours makes the saved list older than a day, so the next launch expands
        // again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
        host.started.clear();
        host.launchAudio(null);
        assertEquals(List.of("LOAD", "EXPAND"), managerActions());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        Audio567507 activity = host.launchAudio(null).get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        host.started.clear();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Right after the selection the refresh item carries an action view, the spinner.
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        host.settle();

        assertEquals(List.of("EXPAND"), managerActions());
        // Once the expand has settled the action view is removed again.
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
    }

    @Test
    public void restartActsOnTheManagersStatus() throws Exception {
        ActivityController<Audio567507> controller = host.launchAudio(null);
        for (PlaylistStatus status : new PlaylistStatus[]{PlaylistStatus.EXPANDED, PlaylistStatus.SAVED}) {
            controller.pause().stop();
            host.settle();
            // The status is written straight into the manager's preferences while the screen is
            // stopped, so restart() acts on it: EXPANDED starts EXPAND and SAVED starts LOAD.
            host.app.getSharedPreferences("com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status.name()).commit();
            host.started.clear();
            controller.restart();
            assertEquals(status == PlaylistStatus.EXPANDED ? MANAGER + "EXPAND" : MANAGER + "LOAD",
                    shadowOf(host.app).peekNextStartedService().getAction());
            controller.resume();
            host.settle();
        }
    }

    @Test
    public void recreatingKeepsTheTrackInfoState() throws Exception {
        ActivityController<Audio567507> controller = host.launchAudio(null);
        Audio567507 activity = controller.get();
        activity.trackTitle = "Kept title";
        activity.trackArtist = "Kept artist";
        activity.lastBadHtml = "http://127.0.0.1/bad";
        // 200 NUL characters each replaced by the sentence give 200 lines, enough content for the
        // scroll view to move 120 pixels.
        activity.trackDescription = new String(new char[200]).replace("\0", "A long description.\n");
        activity.showingTrackInfo = true;
        // showDialog(2) with showingTrackInfo set opens the track info view whose scroll view is
        // moved below.
        activity.showDialog(2);
        host.settle();
        activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 120);

        controller.recreate();
        host.settle();
        Audio567507 recreated = controller.get();

        assertEquals("Kept title", recreated.trackTitle);
        assertEquals("Kept artist", recreated.trackArtist);
        assertEquals("http://127.0.0.1/bad", recreated.lastBadHtml);
        // The scroll position comes back through trackInfoScrollY, since the view itself is
        // rebuilt with the activity.
        assertEquals(120, recreated.trackInfoScrollY);
    }
}
