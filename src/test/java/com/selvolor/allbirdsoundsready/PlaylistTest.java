/*
 * Checks the playlist's navigation and lookup rules without any screen. Each test builds a
 * playlist with the list helper and moves its current index with advance, previous and setIndex.
 * It then asserts both the index and the boolean that advance returns, under each repeat mode and
 * playback order. Repeat mode, playback order, shuffle order and items are read and written as
 * fields, so these tests depend on those fields staying reachable from the package. The last test
 * covers how audio items normalize and compare their locations.
 */
package com.selvolor.allbirdsoundsready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules of the playlist that the player and the screen rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of size tracks named track0.wav, track1.wav and so on, passing the same
     * array as all four setTracks arguments. A size of 0 gives the empty list that the first test
     * uses to check advance on nothing.
     */
    static Playlist list(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
        }
        return new Playlist.PlaylistBuilder("id", "name").setTracks(files, files, files, files).build();
    }

    /**
     * Short names for the two advance reasons, so the asserts read as a user skip versus a track
     * that ran out.
     */
    static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
    static final Playlist.AdvanceReason ENDED = Playlist.AdvanceReason.TRACK_ENDED;

    @Test
    public void sequentialAdvanceAndPreviousFollowTheRepeatMode() {
        Playlist list = list(3);
        // From a freshly built list, the first advance lands on index 0 and reports success.
        assertTrue(list.advance(ENDED));
        assertEquals(0, list.currentIndex());
        list.setIndex(2);
        // At the last of three tracks under the default repeat mode, an ended track stops there:
        // advance returns false and the index stays 2. A manual advance still wraps to 0, and
        // previous from 0 wraps back to 2.
        assertFalse(list.advance(ENDED));
        assertEquals(2, list.currentIndex());
        assertTrue(list.advance(MANUAL));
        assertEquals(0, list.currentIndex());
        list.previous();
        assertEquals(2, list.currentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(ENDED));
        assertEquals(0, list.currentIndex());
        // ONE_TRACK replays index 0 when the track ends, but a manual advance still moves on to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(ENDED));
        assertEquals(0, list.currentIndex());
        assertTrue(list.advance(MANUAL));
        assertEquals(1, list.currentIndex());
        // From index -1, previous goes to 0 rather than wrapping to the end.
        list.setIndex(-1);
        list.previous();
        assertEquals(0, list.currentIndex());
        assertFalse(list(0).advance(MANUAL));
    }

    @Test
    public void shuffledListsPlayEachTrackOnceInTheShuffleOrder() {
        Playlist list = list(6);
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // Sorting a copy of shuffleOrder and comparing it with 0 to 5 proves it is a permutation:
        // each index appears exactly once.
        list.shuffle();
        List<Integer> sorted = new ArrayList<>(list.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);
        List<Integer> played = new ArrayList<>();
        // Playing until advance refuses visits the indices in exactly shuffleOrder's sequence,
        // starting from its first entry. Previous then steps back one place in that order, from
        // position 5 to position 4.
        while (list.advance(ENDED)) {
            played.add(list.currentIndex());
        }
        assertEquals(list.shuffleOrder, played);
        list.previous();
        assertEquals(list.shuffleOrder.get(4), (Integer)list.currentIndex());
        // Under ALL_TRACKS, the end of the shuffle order wraps to its first entry rather than to
        // index 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setIndex(list.shuffleOrder.get(5));
        assertTrue(list.advance(ENDED));
        assertEquals(list.shuffleOrder.get(0), (Integer)list.currentIndex());

        // An item added straight to items is picked up on the next advance, which grows
        // shuffleOrder to 7 entries.
        list.items.add(AudioItem.empty());
        list.advance(MANUAL);
        assertEquals(7, list.shuffleOrder.size());
    }

    @Test
    public void validIndicesAndMatches() {
        Playlist list = list(2);
        // Valid indices run from 0 to size - 1.
        assertFalse(list.isValidIndex(-1));
        assertTrue(list.isValidIndex(0));
        assertTrue(list.isValidIndex(1));
        assertFalse(list.isValidIndex(2));
        // Matching does not depend on track count: a 2-track and a 5-track list from the list
        // helper share id and name and match. Changing only the id breaks the match, and null
        // never matches.
        assertTrue(list.matches(list(5)));
        Playlist other = list(2);
        other.id = "other";
        assertFalse(list.matches(other));
        assertFalse(list.matches(null));
        // isNowPlaying needs both a current index and a player state. A paused track still counts
        // as now playing, but only at its own index.
        assertFalse(list.isNowPlaying(0));
        list.setIndex(0);
        list.playerState = AudioService.PlayerState.Paused;
        assertTrue(list.isNowPlaying(0));
        assertFalse(list.isNowPlaying(1));
    }

    @Test
    public void urisMatchOnceNormalized() {
        assertEquals("/sdcard/Birds/Robin.mp3", AudioItem.normalize(" file:///sdcard/Birds/Robin.mp3/ "));
        AudioItem a = new AudioItem("file:///sdcard/Birds/Robin.mp3", "", "", "file");
        // After normalizing, paths compare without regard to case, so Robin.mp3 and robin.mp3
        // match.
        AudioItem b = new AudioItem("/sdcard/birds/robin.mp3/", "", "", "file");
        assertTrue(AudioItem.matches(a, b));
        assertFalse(AudioItem.matches(a, new AudioItem("/sdcard/birds/wren.mp3", "", "", "file")));
        assertFalse(AudioItem.matches(a, null));
        // The fourth constructor argument picks the kind: "stream" is live, "download" is
        // downloadable, and an unrecognized word falls back to an asset.
        assertTrue(new AudioItem("x", "", "", "stream").stream.isLive());
        assertTrue(new AudioItem("x", "", "", "download").isDownloadable());
        assertTrue(new AudioItem("x", "", "", "unknown").isAsset());
    }
}
