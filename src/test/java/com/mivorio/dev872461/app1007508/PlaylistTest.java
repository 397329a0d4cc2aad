package com.mivorio.dev872461.app1007508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static AudioItem track(String name) {
        return new AudioItem(name, "", name + ".wav", AudioItem.Source.ASSET);
    }

    static Playlist list(String id, String... names) {
        List<AudioItem> items = new ArrayList<>();
        for (String name : names) {
            items.add(track(name));
        }
        return new Playlist(id, id, items);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list("p", "a", "b", "c");
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        p.setCurrent(2);
        assertEquals(-1, p.next(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, p.next(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(-1, p.next(Playlist.AdvanceReason.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(2, p.previous());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrent(0);
        assertEquals(0, p.previous());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingWithTheCurrent() {
        Playlist p = list("p", "a", "b", "c", "d", "e");
        p.setCurrent(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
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
        assertTrue(p.isSameAs(list("p", "x")));
        assertFalse(p.isSameAs(list("q", "a", "b")));
        assertTrue(p.sameContent(list("q", "b", "a")));
        assertFalse(p.sameContent(list("q", "a", "a")));
        assertTrue(p.isEqualTo(list("p", "a", "b")));
        assertFalse(p.isEqualTo(list("p", "b", "a")));
        assertFalse(p.isEqualTo(list("q", "a", "b")));
        assertEquals(1, p.indexOf(track("b")));
        assertEquals(1, p.indexOfUri("b.wav"));
    }
}
