package com.bravenix.pop.rezare;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlaylistTest {

    private static Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.addTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"});
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void atATracksEndTheRepeatModeDecidesWhatPlaysNext() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(1);
        assertTrue(off.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_END));
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, all.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());
    }

    @Test
    public void shufflingGoesByTheShuffleOrderBothWays() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffle();
        assertEquals(Arrays.asList(0, 1, 2), sorted(playlist.shuffleOrder.toArray(new Integer[0])));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_END));
        playlist.setCurrentIndex(2);
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }

    private static java.util.List<Integer> sorted(Integer[] values) {
        Arrays.sort(values);
        return Arrays.asList(values);
    }
}
