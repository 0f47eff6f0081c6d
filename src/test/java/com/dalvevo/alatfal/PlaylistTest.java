/*
 * Unit tests of Playlist navigation on a three-track list: next for completed and manual advances,
 * previous, the three repeat modes and shuffle order. No runner is set, so these run as plain
 * JUnit, and each playlist is built with a null context.
 */
package com.dalvevo.alatfal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlaylistTest {

    /**
     * Builds tracks 0 to 2 with the given repeat mode and current index; -1 means no track is
     * current, so the first next returns 0.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode, int current) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            builder.items.add(new AudioItem("track_" + i + ".mp3", "Track " + i, "", AudioItem.AudioType.FILE));
        }
        builder.repeatMode = repeatMode;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void nextStopsAfterTheLastTrackUnlessRepeatingAll() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, -1);
        assertEquals(0, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.next(Playlist.AdvanceReason.MANUAL));
        // Past the last track with OFF, next returns -1 and also resets the current index to -1.
        assertEquals(-1, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, off.getCurrentIndex());
        assertEquals(0, playlist(Playlist.RepeatMode.ALL_TRACKS, 2).next(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void repeatOneReplaysAnEndedTrackButManualNextMovesOn() {
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, 2);
        // ONE_TRACK repeats only on COMPLETED; a MANUAL next from the last track ends the list
        // with -1.
        assertEquals(2, one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, one.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void previousWrapsToTheLastOnlyWhenRepeatingAll() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, 2);
        assertEquals(1, off.previous());
        assertEquals(0, off.previous());
        // At the first track with OFF, previous stays at 0 instead of wrapping.
        assertEquals(0, off.previous());
        assertEquals(2, playlist(Playlist.RepeatMode.ALL_TRACKS, 0).previous());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, 2);
        all.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order [2, 0, 1] and track 2 current, next walks to 0, then 1, then wraps to 2;
        // previous from 2, first in the order, wraps to 1, the last.
        all.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals(0, all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, all.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, all.previous());
        all.setCurrentIndex(2);
        assertEquals(1, all.previous());
        all.repeatMode = Playlist.RepeatMode.OFF;
        all.setCurrentIndex(1);
        // Track 1 is last in the order, so with OFF the next advance ends with -1.
        assertEquals(-1, all.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void shuffleOrdersEveryTrackOnceAndRenewsAnOrderThatNoLongerFits() {
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF, -1);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A one-entry order cannot cover three tracks, so next has to replace it with a full one.
        shuffled.shuffleOrder = Collections.singletonList(0);
        List<Integer> played = new ArrayList<>();
        for (int i = shuffled.next(Playlist.AdvanceReason.COMPLETED); i != -1; i = shuffled.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(i);
        }
        // The tracks played match the renewed order and, once sorted, are 0, 1 and 2, each exactly
        // once.
        assertEquals(played, shuffled.shuffleOrder);
        Collections.sort(played);
        assertEquals(Arrays.asList(0, 1, 2), played);
    }
}
