/*
 * Tests the audio screen's track info lookup for an asset, a remote file and a live stream, and
 * tests the status-page parser on its own. setUp starts a local HTTP server whose /7.html handler
 * returns statusPage, and can block first on a latch. It then saves a three-item list and launches
 * the screen. Each test picks a context-menu item for one list position and reads the dialog's
 * text views. Tags for the asset and the remote file are registered with the media retriever
 * shadow under the same data-source key the app opens. AsyncTasks run inline on the submitting
 * thread, except in the cancellation test.
 */
package com.mivorio.dev872461.app1007508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info dialog of the audio screen, for an asset, a remote file and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private HttpServer server;
    private String base;
    /**
     * This is volatile because the server thread reads it while the test thread may assign it. The
     * seven fields of the default page yield 12 current listeners, status 1, peak 40, maximum 100,
     * total 25, bitrate 128 and the title Live song.
     */
    private volatile String statusPage = "<html><body>12,1,40,100,25,128,Live song</body></html>";
    /**
     * tearDown counts this down, so a handler still blocked in await is released before the server
     * stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Only the cancellation test sets this, so in every other test the handler answers at once.
     */
    private volatile boolean hold;
    private Audio567507 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/7.html", exchange -> {
            try {
                if (hold) {
                    release.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The page is read at request time, so a test can change statusPage after setUp, as
            // the garbled-page test does.
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Asset descriptors are told apart by their place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each AsyncTask body runs synchronously where it is submitted, so the lookup completes
        // inside showTrackInfo.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // A saved list with an asset, a remote file and a live stream, as the screen loads it.
        host.saveScreenList(new AudioItem("Morning tone", "A short rising tone", "morning.wav", AudioItem.Source.ASSET),
                new AudioItem("Remote song", "From the web", base + "/song.mp3", AudioItem.Source.STREAM),
                new AudioItem("Live radio", "On air", base + "/live", AudioItem.Source.LIVE));
        activity = host.launchAudio(null).get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * The RoboMenuItem's id carries the list position and its group id is set to 6. host.settle()
     * runs before any assertion reads the dialog.
     */
    private void showTrackInfo(int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        host.settle();
    }

    /**
     * A hidden view counts as an empty string, so the assertions treat hidden and blank fields
     * alike.
     */
    private String shown(int id) {
        TextView view = activity.trackInfoView.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * The DataSource key is built from the asset's descriptor, start offset and length. With the
     * transform from setUp, the key depends on the offset, so it matches a retriever opened on the
     * same asset entry.
     */
    private void registerTags(String path) throws Exception {
        AssetFileDescriptor fd = host.app.getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // 64000 is expected to appear as "Bitrate: 64 kbit/s", which is 64000 / 1000.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
    }

    @Test
    public void assetTrackShowsItsEmbeddedTags() throws Exception {
        registerTags("Audio567507/playlist_2/morning.wav");
        showTrackInfo(0);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The item title comes first, then a blank line, then the artist and year joined by a
        // comma.
        assertEquals("Morning tone\n\nTone maker, 2024", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).endsWith("Bitrate: 64 kbit/s"));
        assertEquals("A short rising tone", shown(R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        // The key is the URL with an empty header map, and it has to equal the key the app's
        // retriever uses for the remote item.
        DataSource source = DataSource.toDataSource(base + "/song.mp3", new java.util.HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song title");
        showTrackInfo(1);

        // Only a title tag is registered, so nothing follows the tag title after the blank line.
        assertEquals("Remote song\n\nSong title", shown(R.id.title_text));
    }

    @Test
    public void liveStreamShowsTheServersStatusPage() throws Exception {
        showTrackInfo(2);

        // From the default page, 12 of 25 gives the listener line, 40 the peak and 100 the
        // maximum. Status 1 reads as online, and the seventh field becomes the text under the
        // title.
        assertEquals("Live radio\n\nLive song", shown(R.id.title_text));
        assertEquals("Status: online\nListeners: 12 of 25\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                shown(R.id.shoutcast_text));
    }

    @Test
    public void garbledStatusPageGivesTheTitleOnly() throws Exception {
        // This page has no numeric fields, so the parse fails and only the item's own title and
        // description are shown.
        statusPage = "<html>no figures here</html>";
        showTrackInfo(2);

        assertEquals("Live radio", shown(R.id.title_text));
        assertEquals("", shown(R.id.shoutcast_text));
        assertEquals("On air", shown(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // Each task gets its own thread here, so the lookup is still waiting on the held server
        // response when the progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(command -> new Thread(command).start());
        hold = true;
        showTrackInfo(2);
        TrackInfoTask<?> lookup = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();

        // The looper is drained so the cancel callbacks run, and only then is the server released.
        // A late response therefore cannot show the dialog before the assertions check it.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();

        assertTrue(lookup.isCancelled());
        assertNull(activity.trackInfoTask);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void statusPageParsing() {
        // Everything after the sixth comma is the description, so its own commas survive, as in
        // "A, B and C".
        StreamInfo info = UrlTrackInfoTask.parse("<html><body>3,0,5,50,9,96,A, B and C</body></html>");
        assertEquals(List.of(3, 0, 5, 50, 9, 96), List.of(info.currentListeners, info.status, info.peakListeners,
                info.maxListeners, info.totalListeners, info.bitrate));
        assertEquals("A, B and C", info.getDescription());
        // Fewer than seven fields, or fields that are not numbers, make parse return null.
        assertNull(UrlTrackInfoTask.parse("1,2,3"));
        assertNull(UrlTrackInfoTask.parse("a,b,c,d,e,f,g"));
    }
}
