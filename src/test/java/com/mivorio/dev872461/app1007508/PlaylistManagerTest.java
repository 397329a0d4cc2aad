/*
 * Drives each of the three playlist manager services through its load, save, expand and cancel
 * actions, and checks the broadcasts it sends back and the status it stores. The parameters make
 * every test run once per manager class. setUp asks that class for its action prefix, which builds
 * both the request actions (prefix + "action.") and the broadcast actions listened for (prefix +
 * "broadcast."). The manager's current playlist is static state reached by reflection, so tests
 * set it before a save or expand and clear it before a load they want to see fill it. run() is the
 * common path: it clears the captured broadcasts, runs one request, lets pending work finish and
 * reduces what was heard to "NAME STATUS" strings.
 */
package com.mivorio.dev872461.app1007508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The three playlist managers' jobs, each started by intent as Android would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are built from this one shared prefix for every manager class, unlike the action
     * names, which come from each class's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev872461.app1007508.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    /**
     * The name pattern puts the manager class into each test's name, so a failure shows which of
     * the three managers broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{{Audio567507_PlaylistManager.class},
                {Audio567502_PlaylistManager.class}, {Audio567488_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> manager;
    private final AppHost host = new AppHost();
    private List<Intent> heard;
    private String prefix;

    public PlaylistManagerTest(Class<? extends IntentService> manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        // getActionPrefix is static, hence invoke(null); every request action, every broadcast
        // action and the preferences name below derive from its value.
        prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
        List<String> actions = new ArrayList<>();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            actions.add(prefix + "broadcast." + name);
        }
        // Only these five broadcasts are captured, and heard keeps filling for the whole test,
        // which is why run() clears it first.
        heard = host.listen(actions.toArray(new String[0]));
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // The setter is not public, so it is opened with setAccessible; invoking on null means it
        // is static, and the playlist set here stays the manager's current one across requests.
        Method set = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        set.invoke(null, playlist);
    }

    private Playlist current() throws Exception {
        Method get = manager.getDeclaredMethod("getCurrentPlaylist");
        get.setAccessible(true);
        return (Playlist) get.invoke(null);
    }

    private Intent request(String action) {
        // Every request built here names the same file unless a test overrides the extra, so a
        // SAVE followed by a LOAD reads back what was just written.
        return new Intent(prefix + "action." + action).setClass(host.app, manager).putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * Runs the request and returns the broadcasts it sent as "NAME STATUS".
     */
    private List<String> run(Intent request) throws Exception {
        heard.clear();
        AppHost.runIntentService(manager, request);
        host.settle();
        List<String> result = new ArrayList<>();
        for (Intent intent : heard) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The name is whatever follows prefix + "broadcast."; for prefix +
            // "broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND the entry is
            // "PLAYLIST_NOT_LOADED NOT_FOUND", and a broadcast without STATUS gives the bare name.
            result.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
        return result;
    }

    private String storedStatus() {
        // The preferences name is the prefix minus its last character, so a prefix ending in
        // "PlaylistManager." gives the name ending in "PlaylistManager" that PlaylistScreenTest
        // writes to.
        return host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private Playlist source() {
        // Two tracks under the id screen-list, the id the expand and playback tests expect to
        // survive.
        Playlist playlist = PlaylistTest.list("screen-list", "a", "b");
        playlist.folder = "Audio567507/playlist_2";
        return playlist;
    }

    private void ageSavedFile(long ageMs) throws Exception {
        File file = host.app.getFileStreamPath(FILE);
        // The saved file is JSON with a top-level timestamp; overwriting it with now minus ageMs
        // makes the list look that old without waiting.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - ageMs);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void saveThenLoadFreshOrStale() throws Exception {
        // Nothing has been saved yet, so the first load reports NOT_FOUND rather than an error.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(request("LOAD")));

        setCurrent(source());
        assertEquals(List.of("PLAYLIST_SAVED"), run(request("SAVE")));
        assertEquals("SAVED", storedStatus());

        // Clearing the current playlist first means the equality check below proves the load
        // filled it from the file.
        setCurrent(null);
        // 86400000 ms is 24 hours, far above the age of a file written moments ago, so the load
        // succeeds and the stored status becomes FRESH.
        assertEquals(List.of("PLAYLIST_LOADED"), run(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
        assertEquals("screen-list", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(current().isEqualTo(source()));
        assertEquals("FRESH", storedStatus());

        // At 25 hours the file is past the limit a LOAD applies without MAX_AGE_MILLISECS and is
        // reported STALE, while a maximum age of 0 still loads it.
        ageSavedFile(25 * 60 * 60 * 1000L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(request("LOAD")));
        assertEquals(List.of("PLAYLIST_LOADED"), run(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
    }

    @Test
    public void loadErrors() throws Exception {
        // An empty file name comes back on the ERROR broadcast, whereas the unreadable files below
        // give PLAYLIST_NOT_LOADED with the same status.
        assertEquals(List.of("ERROR ERROR_LOADING"), run(request("LOAD").putExtra(EXTRA + "FILENAME", "")));
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(request("LOAD")));

        // A file that reads but holds no playlist fails the loader without an exception.
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + "}").getBytes("UTF-8"));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(request("LOAD")));
        // The failed load is also recorded as the manager's stored status.
        assertEquals("ERROR_LOADING", storedStatus());
    }

    private Intent expandRequest() {
        // The four resource ids line up with the four arrays PlaylistExpander.expand takes: files,
        // titles, descriptions and track types.
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio567507_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio567507_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio567507_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio567507_track_types);
    }

    @Test
    public void expandWithAndWithoutSaving() throws Exception {
        setCurrent(source());
        assertEquals(List.of("PLAYLIST_EXPANDED"), run(expandRequest()));
        // Expanding keeps the source's id while growing its two tracks to five.
        assertEquals(5, current().size());
        assertEquals("screen-list", current().id);
        assertEquals("Night tone two", current().trackAt(4).title);
        // Without SAVE_AFTER_EXPANDING nothing is written to the file.
        assertFalse(host.app.getFileStreamPath(FILE).exists());

        setCurrent(source());
        // With the flag set, the saved broadcast follows the expanded one, in that order.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                run(expandRequest().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertTrue(host.app.getFileStreamPath(FILE).exists());

        // With no current playlist there is nothing to expand, reported as ERROR with
        // ERROR_EXPANDING.
        setCurrent(null);
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expandRequest()));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        setCurrent(source());
        // Saving first gives the LOAD an existing file, so a NOT_FOUND result cannot pass for the
        // cancel.
        run(request("SAVE"));
        for (Intent work : new Intent[]{request("LOAD"), expandRequest()}) {
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, work).create();
            // CANCEL goes through onStartCommand before handleIntent runs the queued work, so the
            // cancel is already in place when that work starts.
            controller.get().onStartCommand(request("CANCEL"), 0, 1);
            // Cleared here so only broadcasts from the cancelled work are counted.
            heard.clear();
            controller.handleIntent();
            host.settle();
            String status = work.getAction().endsWith("LOAD") ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING";
            assertEquals(status, heard.get(0).getStringExtra(EXTRA + "STATUS"));
            // Exactly one broadcast, so a cancelled job sends no success broadcast next to its
            // cancel status.
            assertEquals(1, heard.size());
            assertEquals(status, storedStatus());
        }
    }

    @Test
    public void audioServicePlaysTheListItWaitedFor() throws Exception {
        setCurrent(source());
        run(request("SAVE"));
        AudioService service = host.service(AudioService.class);
        // createLoadIntent builds the LOAD request from the manager side for the file saved above.
        Intent load = (Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, host.app, FILE);
        // It waits for the saved list, then for that list expanded.
        for (Intent work : new Intent[]{load, expandRequest()}) {
            // Clearing the service's list each round makes the playlist depend on the pending
            // intent's work.
            service.setPlaylist(null);
            // The PLAY asks for track 1 of screen-list and carries the manager request as a
            // PendingIntent; once the work settles the service is on index 1 of that list.
            service.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, "screen-list")
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, work, 0)), 0, 1);
            host.settle();

            assertEquals("screen-list", service.getPlaylist().id);
            assertEquals(1, service.getPlaylist().currentIndex());
        }
        // After the second round the service holds the expanded five-track list, not the two-track
        // one it loaded first.
        assertEquals(5, service.getPlaylist().size());
    }
}
