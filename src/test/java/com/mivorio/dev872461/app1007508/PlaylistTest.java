/*
 * Unit tests of Playlist on its own: stepping through tracks under each repeat and shuffle mode,
 * the three ways of comparing lists, saving and loading through PlaylistLoader, and building lists
 * with PlaylistExpander, including an M3U list fetched from a local HTTP server. track() and
 * list() are shared fixtures, also used by PlaylistManagerTest, that make asset tracks whose uri
 * is the name plus ".wav".
 */
package com.mivorio.dev872461.app1007508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static AudioItem track(String name) {
        // An asset track with an empty second field, so track("b") has uri "b.wav".
        return new AudioItem(name, "", name + ".wav", AudioItem.Source.ASSET);
    }

    static Playlist list(String id, String... names) {
        List<AudioItem> items = new ArrayList<>();
        for (String name : names) {
            items.add(track(name));
        }
        // The id doubles as the title.
        return new Playlist(id, id, items);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list("p", "a", "b", "c");
        // A new list lands on index 0 at the first manual next.
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        p.setCurrent(2);
        // At the last of three tracks with repeat off, a finished track ends play: -1 is returned
        // and the current index stays 2.
        assertEquals(-1, p.next(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 when it finishes, but a manual next still stops at the end.
        assertEquals(2, p.next(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(-1, p.next(Playlist.AdvanceReason.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0 and back from 0 to 2.
        assertEquals(0, p.next(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(2, p.previous());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrent(0);
        // With repeat off, previous at index 0 stays at 0 instead of giving -1.
        assertEquals(0, p.previous());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingWithTheCurrent() {
        Playlist p = list("p", "a", "b", "c", "d", "e");
        p.setCurrent(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling with index 3 current keeps 3 first, so four nexts must reach the other four
        // indices and a fifth finds nothing left.
        p.shuffle();
        Set<Integer> seen = new HashSet<>(Arrays.asList(3));
        for (int i = 0; i < 4; i++) {
            seen.add(p.next(Playlist.AdvanceReason.MANUAL));
        }
        assertEquals(5, seen.size());
        assertEquals(-1, p.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void comparisons() {
        Playlist p = list("p", "a", "b");
        // isSameAs compares only the id, sameContent only the tracks in any order but counting
        // repeats, and isEqualTo both the id and the track order.
        assertTrue(p.isSameAs(list("p", "x")));
        assertFalse(p.isSameAs(list("q", "a", "b")));
        assertTrue(p.sameContent(list("q", "b", "a")));
        assertFalse(p.sameContent(list("q", "a", "a")));
        assertTrue(p.isEqualTo(list("p", "a", "b")));
        assertFalse(p.isEqualTo(list("p", "b", "a")));
        assertFalse(p.isEqualTo(list("q", "a", "b")));
        // A track is found by an equal track as well as by its uri alone.
        assertEquals(1, p.indexOf(track("b")));
        assertEquals(1, p.indexOfUri("b.wav"));
    }

    @Test
    public void savedListKeepsEveryFieldAndCancelledLoadReadsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id-1", "Title");
        expander.folder = "folder";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.author = "author";
        expander.imageUrl = "image";
        expander.websiteUrl = "site";
        expander.enclosure = "enclosure";
        expander.clickCount = 7;
        expander.assetBase = "base";
        expander.imageExtension = ".png";
        // One asset track is enough; the check is that every list field set above survives the
        // file.
        Playlist saved = expander.expand(new String[]{"a.wav"}, new String[]{"A"}, new String[]{"d"}, new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist loaded = loader.createPlaylist(context);
        assertTrue(loaded.isEqualTo(saved));
        // The loader keeps the save time read from the file, here within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        assertEquals(List.of("Title", "folder", "ALL_TRACKS", "author", "image", "site", "enclosure", "7", "base", ".png"),
                List.of(loaded.title, loaded.folder, loaded.repeatMode.name(), loaded.author, loaded.imageUrl, loaded.websiteUrl,
                        loaded.enclosure, String.valueOf(loaded.clickCount), loaded.assetBase, loaded.imageExtension));

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // The mode is set before load, so the loader reads nothing and has no playlist to create.
        cancelled.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        cancelled.load(context, "p.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.createPlaylist(context));
    }

    @Test
    public void m3uServedOverHttpExpandsIntoItsStreams() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The first entry is relative and titled by its EXTINF line; the second is absolute with
        // no EXTINF.
        byte[] m3u = ("#EXTM3U\n#EXTINF:10,First song\nfirst.mp3\n" + base + "/other/second.mp3\n").getBytes("UTF-8");
        server.createContext("/lists/tones.m3u", exchange -> {
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        server.start();
        try {
            Playlist p = new Playlist.PlaylistExpander("id", "t").expand(new String[]{base + "/lists/tones.m3u"},
                    new String[]{"Tones"}, new String[]{"desc"}, new String[]{"m3u"}).build();
            assertEquals(2, p.size());
            assertEquals("First song", p.trackAt(0).title);
            // The relative entry resolves against the list's own folder: base + "/lists/tones.m3u"
            // gives base + "/lists/first.mp3".
            assertEquals(base + "/lists/first.mp3", p.trackAt(0).uri);
            // Without EXTINF the title is the last path segment.
            assertEquals("second.mp3", p.trackAt(1).title);
            assertTrue(p.trackAt(1).isStream());

            // No context serves this path, so the server answers 404 and the expander builds no
            // playlist at all.
            assertNull(new Playlist.PlaylistExpander("id", "t").expand(new String[]{base + "/missing.m3u"},
                    new String[]{"x"}, new String[]{"x"}, new String[]{"m3u"}).build());
        } finally {
            // Stopped in finally with no delay, so a failed assertion does not leave the port
            // bound.
            server.stop(0);
        }
    }

    @Test
    public void cancelledExpanderAddsNoTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
        expander.cancel();
        // Cancelled before expanding, build still returns a list, unlike the failed M3U, but an
        // empty one.
        Playlist p = expander.expand(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"}).build();
        assertTrue(expander.isCancelled());
        assertEquals(0, p.size());
    }
}
