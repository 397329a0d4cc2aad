/*
 * Calls the track info callbacks directly, without a network or a retriever, and checks what each
 * one leaves on its activity. The first test builds the standalone callback classes against the
 * audio screen. The other two reach the nested classes of two other activities by reflection,
 * through one shared helper. In every case the status calls come first, each metadata call is
 * followed by draining the main looper, and the fallback and error tasks run last so that their
 * blanks and toast replace what the metadata step set.
 */
package com.mivorio.dev872461.app1007508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The track info callbacks, each run against its activity.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoCallbacksTest {
    /**
     * One item is shared by every callback, and its title, description and URL are the values the
     * assertions expect to see copied onto the activity.
     */
    private final AudioItem item = new AudioItem("Title", "Description", "song.mp3", AudioItem.Source.STREAM);

    /**
     * Runs the tasks queued on the paused main looper, so UI work posted by a callback takes
     * effect before the assertions read it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioScreenCallbacks() throws Exception {
        Audio567507 activity = new AppHost().launchAudio(null).get();
        activity.showDialog(3);

        TrackInfoLoadCallback callback = new TrackInfoLoadCallback(activity, item);
        // Only the first status is kept: the call with -3 records its HTML, and the later call
        // with 0 leaves lastBadHtml unchanged.
        callback.onStatus("<html>bad</html>", -3);
        callback.onStatus("<html>other</html>", 0);
        assertEquals("<html>bad</html>", activity.lastBadHtml);
        callback.onMetadata(new TrackMetadata("Artist", "Album", "1999"));
        idle();
        assertTrue(activity.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Artist", ((TextView) activity.trackInfoView.findViewById(R.id.artist_text)).getText().toString());
        // The description comes from the AudioItem, because TrackMetadata carries only the artist,
        // album and year.
        assertEquals("Description", ((TextView) activity.trackInfoView.findViewById(R.id.description_text)).getText().toString());

        // The fallback runs after real metadata was shown and blanks it: the artist becomes empty
        // and its view is hidden, not shown empty.
        new TrackInfoFallbackTask(activity, item).run();
        assertEquals("", activity.trackArtist);
        assertEquals(View.GONE, activity.trackInfoView.findViewById(R.id.artist_text).getVisibility());

        // A null metadata result is accepted and leaves the year empty instead of failing.
        new TrackInfoReadyListener(activity, item).onTrackMetadata(null);
        assertEquals("", activity.trackYear);

        new TrackInfoErrorTask(activity).run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio567488Callbacks() throws Exception {
        checkCallbacks(Audio567488.class);
    }

    @Test
    public void audio567502Callbacks() throws Exception {
        checkCallbacks(Audio567502.class);
    }

    /**
     * Builds the activity through setup, then creates its nested callback classes by binary name
     * (Outer$Inner). Each constructor takes the activity type as its first parameter, so renaming
     * a nested class or changing its constructor makes this fail with a reflection exception.
     */
    private void checkCallbacks(Class<? extends TrackInfoDialogActivity> type) throws Exception {
        TrackInfoDialogActivity activity = Robolectric.buildActivity(type).setup().get();
        String name = type.getName();
        TrackMetadataRetriever.Listener listener = (TrackMetadataRetriever.Listener) Class.forName(name + "$TrackInfoLoadCallback")
                .getDeclaredConstructor(type, AudioItem.class).newInstance(activity, item);
        Runnable fallback = (Runnable) Class.forName(name + "$TrackInfoFallbackTask").getDeclaredConstructor(type, AudioItem.class).newInstance(activity, item);
        Runnable error = (Runnable) Class.forName(name + "$TrackInfoErrorTask").getDeclaredConstructor(type).newInstance(activity);

        // The message with -1 is recorded, and the later status with 2 does not replace it.
        listener.onStatus("not found", -1);
        listener.onStatus("ignored", 2);
        assertEquals("not found", activity.metadataErrorMessage);

        activity.showDialog(3);
        listener.onMetadata(new TrackMetadata("Artist", "Album", "1999"));
        idle();
        assertTrue(activity.trackInfoLoaded);
        assertEquals("Album", activity.infoAlbum);
        assertEquals("song.mp3", activity.infoUrl);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A null result after real values clears the artist to empty.
        listener.onMetadata(null);
        idle();
        assertEquals("", activity.infoArtist);

        // The fallback takes the title from the item and leaves the year empty.
        fallback.run();
        assertEquals("Title", activity.infoTitle);
        assertEquals("", activity.infoYear);

        error.run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
