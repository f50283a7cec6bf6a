/*
 * Checks Playlist under Robolectric in three ways. A list built by PlaylistExpander must come back
 * from a save and load through PlaylistLoader with its shuffled order, current index, modes and
 * item fields. Shuffled playback through next must visit each track once, starting from the
 * current track, and wrap around under repeat. Lists are also built from resource string arrays.
 * The last test fills PlaylistManagersTest.ARRAYS and wraps the application's resources, so the
 * numeric ids resolve to those arrays.
 */
package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost/" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistExpander("id", "name").expand(files, titles, new String[0], new String[0]).build();
    }

    @Test
    public void savedPlaylistLoadsBackWithItsStateAndTimestamp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-1", "List");
        expander.folder = "folder";
        expander.category = "Music";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The third array holds descriptions and the fourth holds sources, as the assertions below
        // show. There is one description for four tracks. The source "" on the last track is
        // expected to load back as an asset, just like "asset".
        Playlist playlist = expander.expand(new String[]{"a.mp3", "http://localhost/b.mp3", "http://localhost/live", "c.mp3"},
                new String[]{"A", "B", "Live", "C"}, new String[]{"about a"}, new String[]{"asset", "remote", "stream", ""}).build();
        // The year is set on the built item, so the save must carry fields changed after
        // expanding.
        playlist.getItem(1).year = "1999";
        // The current index is set before shuffling, and the loaded list must still report 2.
        playlist.setCurrentIndex(2);
        playlist.shuffle();

        // Writing and reading is two-step: load reads the file, and readPlaylist builds the list
        // from it. The loader's timestamp must equal the file's last-modified time.
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist loaded = loader.readPlaylist(context);

        assertEquals(context.getFileStreamPath("list.json").lastModified(), loader.timestamp);
        // The loaded list is expected to have the same tracks and the same shuffled order, yet
        // matches must report false. So matches checks something beyond both of these.
        assertTrue(loaded.isSameAs(playlist));
        assertFalse(loaded.matches(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("list-1", loaded.id);
        assertEquals("folder", loaded.folder);
        assertEquals("Music", loaded.category);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("about a", loaded.getItem(0).description);
        assertEquals("1999", loaded.getItem(1).year);
        assertTrue(loaded.getItem(0).isAsset());
        assertTrue(loaded.getItem(1).isDownloadable());
        assertTrue(loaded.getItem(2).source.isLiveStream());
        assertTrue(loaded.getItem(3).isAsset());

        // A missing file must raise FileNotFoundException from load rather than yield an empty
        // list.
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void shuffledListPlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist playlist = tracks(8);
        Playlist copy = tracks(8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The copy was never shuffled, so the test expects isSameAs to ignore order. Shuffling
        // must also keep track 5 current.
        assertTrue(playlist.isSameAs(copy));
        assertEquals(5, playlist.getCurrentIndex());

        // The set is seeded with the starting track, and add returning false means a repeat. With
        // 8 tracks and no repeat mode, next should succeed 7 times and then return false, leaving
        // 8 entries.
        Set<Integer> played = new HashSet<>();
        played.add(5);
        while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue("played twice", played.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, played.size());
        // Under ALL_TRACKS, a manual next past the end wraps to the first track of the shuffled
        // order, which is 5.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(5, playlist.getCurrentIndex());
        int last = playlist.getCurrentIndex();
        // A step back and then forward must return to the same track, so the shuffled order stays
        // fixed across moves.
        assertTrue(playlist.previous());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());

        // A fresh list has no current track (-1). Switching to SHUFFLE without calling shuffle
        // still makes the first next land on 0.
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(-1, copy.getCurrentIndex());
        assertTrue(copy.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, copy.getCurrentIndex());
    }

    @Test
    public void screenArraysGiveTheStaticListOrAskForExpanding() {
        PlaylistManagersTest.ARRAYS.put(11, new String[]{"a.mp3", "http://localhost/b.mp3", "http://localhost/feed"});
        PlaylistManagersTest.ARRAYS.put(12, new String[]{"A", "B", "Feed"});
        PlaylistManagersTest.ARRAYS.put(13, new String[]{"about a", "", ""});
        // The source values are padded and in mixed case. isExpandable takes the sources id first
        // and the files id second. The test expects the "podcast" entry in array 14 to make the
        // list expandable, while array 15, with "stream" in that spot, does not.
        PlaylistManagersTest.ARRAYS.put(14, new String[]{"asset", " Remote ", "podcast"});
        PlaylistManagersTest.ARRAYS.put(15, new String[]{"asset", "remote", "stream"});
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return PlaylistManagersTest.arrayResources(super.getResources());
            }
        };
        assertTrue(Playlist.isExpandable(context, 14, 11));
        assertFalse(Playlist.isExpandable(context, 15, 11));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "folder";
        // setTracks takes the files, titles, descriptions and sources ids in that order. The
        // "podcast" feed row is expected to be left out of the static list, so 3 files give 2
        // items and index 2 has no URI.
        Playlist playlist = expander.setTracks(context, 11, 12, 13, 14).build();
        assertEquals(2, playlist.size());
        assertEquals("folder", playlist.folder);
        // The id defaults to the class name of the context given to the expander, which here is
        // the anonymous ContextWrapper subclass.
        assertEquals(context.getClass().getName(), playlist.id);
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("about a", playlist.getItem(0).description);
        assertTrue(playlist.getItem(1).isDownloadable());
        assertEquals(1, playlist.indexOfUri("http://localhost/b.mp3"));
        assertNull(playlist.getItemUri(2));
    }
}
