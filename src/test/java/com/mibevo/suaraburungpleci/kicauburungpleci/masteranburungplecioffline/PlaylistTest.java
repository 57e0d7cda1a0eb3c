/*
 * Checks the Playlist navigation and lookup rules and AudioItem parceling, using lists built by
 * tones(). Each test builds fresh lists, so no state is shared between tests.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of Playlist and AudioItem that the screens and services rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist tones(String id, int count) {
        // Track i gets file "t<i>.wav" and title "T<i>"; titles double as descriptions and every
        // type is "asset".
        String[] files = new String[count], titles = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(id, "Tones").expand(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousAtBothEndsUnderEachRepeatMode() {
        Playlist list = tones("a", 3);
        // A new list has no current track, so next picks index 0; previous at 0 gives -1 and
        // leaves the index at 0.
        assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // Under the default repeat mode, an automatic advance from the last track gives -1 and
        // keeps index 2.
        assertEquals(-1, list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track on automatic advance, but a manual next at the end still
        // gives -1.
        assertEquals(2, list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(-1, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.previous());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS traced from index 1: next gives 2, next wraps to 0, previous wraps back to 2.
        assertEquals(2, list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.previous());
        assertEquals("t2.wav", list.getCurrentItem().uri);

        assertEquals(-1, tones("b", 0).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsTheList() {
        Playlist list = tones("a", 6);
        // The current track, index 3, counts as played first; the five nexts must each return an
        // index not yet seen, then -1.
        list.setCurrentIndex(3);
        list.playOrder = Playlist.PlayOrder.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        for (int i = 1; i < 6; i++) {
            assertTrue(played.add(list.next(Playlist.AdvanceReason.MANUAL)));
        }
        assertEquals(-1, list.next(Playlist.AdvanceReason.MANUAL));
        // Shuffling changes only the play order; the list keeps its original order, and tracks
        // compare equal regardless of the list id.
        for (int i = 0; i < 6; i++) {
            assertEquals("t" + i + ".wav", list.getUri(i));
        }
        assertTrue(list.hasSameTracks(tones("other", 6)));
    }

    @Test
    public void lookupsAndSamePlaylist() {
        Playlist list = tones("a", 3), copy = tones("a", 3);
        // Lookups match items from another list of the same tracks; unknown uris, empty items and
        // out-of-range indexes give -1 or null.
        assertEquals(2, list.indexOf(copy.getItem(2)));
        assertEquals(1, list.indexOfUri("t1.wav"));
        assertEquals(-1, list.indexOfUri("t9.wav"));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        assertNull(list.getItem(3));
        assertNull(list.getCurrentItem());
        assertFalse(list.isValidIndex(-1));
        assertFalse(list.isCurrentIndex(-1));
        list.setCurrentIndex(1);
        assertTrue(list.isCurrentIndex(1));

        // isSameAs needs the same id and the same tracks, while equals still tells two separate
        // lists apart; the id also serves as folder.
        assertTrue(list.isSameAs(copy));
        assertFalse(list.equals(copy));
        assertFalse(list.isSameAs(tones("b", 3)));
        assertFalse(list.isSameAs(tones("a", 2)));
        assertFalse(list.isSameAs(null));
        assertEquals("a", list.folder);
    }

    @Test
    public void expandableWhenATrackIsNotAnAsset() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(context, R.array.play_mode_values, R.array.play_mode_values));
        assertFalse(Playlist.isExpandable(context, R.array.activity_000_classes, R.array.play_mode_values));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // A track of type "tape" makes build() return null, and so does cancelling an expander
        // before building.
        assertNull(expander.expand(new String[] {"x"}, new String[] {"X"}, new String[] {""}, new String[] {"tape"}).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("a", "A");
        cancelled.cancel();
        assertNull(cancelled.build());
    }

    @Test
    public void audioItemSurvivesAParcelAndComparesByUri() {
        AudioItem item = new AudioItem(AudioItem.Type.FILE, "https://h/a.mp3", "A", "about a");
        item.artist = "Ar";
        item.album = "Al";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        // All seven fields survive the parcel round trip.
        assertEquals("A|about a|Ar|Al|2001|https://h/a.mp3|FILE", copy.title + "|" + copy.description + "|"
                + copy.artist + "|" + copy.album + "|" + copy.year + "|" + copy.uri + "|" + copy.type);
        assertTrue(AudioItem.areSame(item, copy));
        assertFalse(AudioItem.areSame(item, AudioItem.empty()));
        // Empty items are never the same, even as each other, and null is never the same as
        // anything.
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, item));
        // An https FILE is downloadable and shareable; a STREAM is shareable but not downloadable.
        assertTrue(copy.isDownloadable() && copy.isShareableLink() && !copy.isAsset());
        AudioItem stream = new AudioItem(AudioItem.Type.STREAM, "http://h/live", "L", "");
        assertTrue(stream.isShareableLink() && !stream.isDownloadable());
    }
}
