/*
 * Checks Playlist navigation on a three-track list under each repeat and play mode, separating a
 * manual skip from a track's natural end. It also checks how TimeFormatter renders milliseconds.
 */
package com.selberia.radioPianoRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Next / previous under the repeat and play modes, and the time shown. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * Short names for the two triggers: a user skip and a track's completion.
     */
    private static final Playlist.TriggerType SKIP = Playlist.TriggerType.MANUAL;
    private static final Playlist.TriggerType END = Playlist.TriggerType.COMPLETION;

    /**
     * Builds three file tracks. A current index of -1 means nothing is selected yet, so the first
     * next lands on index 0.
     */
    private static Playlist list(Playlist.PlayMode playMode, Playlist.RepeatMode repeatMode, int current) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < 3; i++) {
            playlist.items.add(new AudioItem("http://h.invalid/" + i, "T" + i, "", AudioItem.TrackType.FILE));
        }
        playlist.playMode = playMode;
        playlist.repeatMode = repeatMode;
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void theEndsOfTheListWrapOnlyUnderRepeatAll() {
        Playlist off = list(Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF, -1);
        assertTrue(off.next(SKIP));
        assertEquals(0, off.getCurrentIndex());
        // From index 0 with repeat off, previous reports false.
        assertFalse(off.previous());
        off.setCurrentIndex(2);
        // At the last index with repeat off, neither a skip nor an end moves on, and the index
        // stays 2.
        assertFalse(off.next(SKIP));
        assertFalse(off.next(END));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = list(Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK, 1);
        // With repeat one, an end replays index 1 and a skip still moves to 2. At the last track
        // an end replays again, while a skip finds nothing further.
        assertTrue(one.next(END));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(SKIP));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(END));
        assertFalse(one.next(SKIP));

        Playlist all = list(Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS, 2);
        // Repeat all wraps both ways: from 2 to 0 on an end, and from 0 back to 2 on previous.
        assertTrue(all.next(END));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        // An empty list can move in neither direction.
        assertFalse(new Playlist().next(SKIP));
        assertFalse(new Playlist().previous());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndWrapsOnlyUnderRepeatAll() {
        Playlist shuffled = list(Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.OFF, -1);
        List<Integer> played = new ArrayList<>();
        // With repeat off, ends are followed until next reports false; that must take exactly
        // three distinct tracks.
        while (shuffled.next(END)) {
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(3, new HashSet<>(played).size());
        assertEquals(3, played.size());
        // Previous walks the shuffled order backwards: from played[2] to played[1], then to
        // played[0], then it stops.
        assertTrue(shuffled.previous());
        assertEquals(played.get(1), (Integer) shuffled.getCurrentIndex());
        assertTrue(shuffled.previous());
        assertFalse(shuffled.previous());

        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under repeat all, the same previous from the first shuffled track wraps to the last one
        // played.
        assertTrue(shuffled.previous());
        assertEquals(played.get(2), (Integer) shuffled.getCurrentIndex());
        HashSet<Integer> round = new HashSet<>();
        // Three skips after wrapping must again visit all three tracks.
        for (int i = 0; i < 3; i++) {
            assertTrue(shuffled.next(SKIP));
            round.add(shuffled.getCurrentIndex());
        }
        assertEquals(3, round.size());
    }

    @Test
    public void timeIsShownAsMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.format(-1));
        // 59 999 ms shows 0:59, so partial seconds are truncated, not rounded. 7 389 000 ms is 2 h
        // 3 min 9 s.
        assertEquals("0:59", TimeFormatter.format(59_999));
        assertEquals("10:05", TimeFormatter.format(605_000));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        assertEquals("2:03:09", TimeFormatter.format(7_389_000));
    }
}
