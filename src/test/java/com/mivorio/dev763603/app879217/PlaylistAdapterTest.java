/*
 * Builds a four-track playlist and marks one track downloading and another downloaded in an
 * AudioCacheMap registered under audio_cache.dat. It then lays out a real RecyclerView so a holder
 * exists for every row. menuGroups builds a row's context menu and reads back the group ids. The
 * screen listener adds group 6 first, so every expected list starts with 6, and the rest is what
 * the adapter adds. The adapter reads the registered cache and the playlist's current index and
 * player state when the menu is built. Changing any of them between calls therefore changes the
 * next menu.
 */
package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The row context menu: the screen's items, then the cache and player groups 11-19 that apply. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Only LOADING and CACHED get cache entries below, so REMOTE has none.
     */
    private static final String REMOTE = "http://localhost:8000/new.mp3";
    private static final String STREAM = "http://localhost:8000/live";
    private static final String LOADING = "http://localhost:8000/loading.mp3";
    private static final String CACHED = "http://localhost:8000/cached.mp3";

    private Context context;
    private Playlist playlist;
    private RecyclerView recycler;
    private final List<Integer> screenMenuRows = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        playlist = new Playlist("id", "name", Arrays.asList(
                new AudioItem("New", REMOTE, "", AudioItem.Source.REMOTE),
                new AudioItem("Live", STREAM, "", AudioItem.Source.STREAM),
                new AudioItem("Loading", LOADING, "", AudioItem.Source.REMOTE),
                new AudioItem("Cached", CACHED, "", AudioItem.Source.REMOTE)));
        AudioCacheMap cache = new AudioCacheMap(null);
        // LOADING is put in the downloading state and CACHED marked downloaded. The map is
        // registered under the key that tearDown clears, so no later test sees it.
        cache.setState(LOADING, CacheItem.State.DOWNLOADING);
        cache.setDownloaded(CACHED, true);
        AudioCacheService.putCache("audio_cache.dat", cache);

        // Records which positions asked for a menu and adds one group-6 item whose id is the
        // position, as menuGroups requires of every item.
        PlaylistAdapter adapter = new PlaylistAdapter(context, null, new PlaylistAdapter.ItemContextListener() {
            @Override
            public void onItemContextMenu(ContextMenu menu, int position) {
                screenMenuRows.add(position);
                menu.add(6, position, 0, "Track info");
            }
        }, playlist, R.layout.audio_list_row_audio452650);
        recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(adapter);
        // An exact 480 by 1600 measure and layout give room to bind all four rows, so
        // findViewHolderForAdapterPosition returns a holder for each.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
    }

    @After
    public void tearDown() {
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** Long-presses the row and returns the group ids of its context menu, in order. */
    private List<Integer> menuGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(context);
        // Creating the context menu on the row view runs its creation listeners, which add both
        // the screen's items and the adapter's.
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every item, from the screen or the adapter, must carry the row position as its id.
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowMenuHasTheCacheGroupsThatApplyToTheTrack() {
        // Worked example: row 0 (remote, no cache entry) gets 11, 12 and 14; row 1 (stream) only
        // 14; row 2 (downloading) 13 and 14; row 3 (downloaded) 14 and 19.
        assertEquals(Arrays.asList(6, 11, 12, 14), menuGroups(0));
        assertEquals(Arrays.asList(6, 14), menuGroups(1));
        assertEquals(Arrays.asList(6, 13, 14), menuGroups(2));
        assertEquals(Arrays.asList(6, 14, 19), menuGroups(3));
        // Each of the four menus reached the screen listener exactly once, in row order.
        assertEquals(Arrays.asList(0, 1, 2, 3), screenMenuRows);
    }

    @Test
    public void currentTrackGetsThePlayerGroupsOfItsState() {
        // Once row 3 is current, its cache groups give way to player groups: playing gives 16, 17,
        // 18, 19. Row 0 is not current and keeps its cache groups.
        playlist.setCurrentIndex(3);
        playlist.playerState = AudioService.PlayerState.Playing;
        assertEquals(Arrays.asList(6, 16, 17, 18, 19), menuGroups(3));
        assertEquals(Arrays.asList(6, 11, 12, 14), menuGroups(0));

        playlist.playerState = AudioService.PlayerState.Paused;
        // Paused swaps 16 for 15 and keeps the rest.
        assertEquals(Arrays.asList(6, 15, 17, 18, 19), menuGroups(3));

        playlist.playerState = AudioService.PlayerState.Stopped;
        // The progress goes into the registered map and is read when this menu is built. Stopped
        // with progress on the cached track gives 14, 18, 19.
        AudioCacheService.getCache("audio_cache.dat").setProgress(CACHED, 42000);
        assertEquals(Arrays.asList(6, 14, 18, 19), menuGroups(3));
    }
}
