package com.mivorio.dev763603.app879217;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, one row (the screen's row layout, with TextViews title and
 * description) per track; the current track's title is bold. A tap on a row goes to the
 * ItemClickListener. A long press builds the row's context menu: first the screen's own items
 * through the ItemContextListener, then the cache and player actions that apply to the row
 * (groups 11-19, item id = the row's position), which the screens handle in
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache file every screen makes AudioCacheService's current one. */
    static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The groups of the cache and player actions. Screens tell these apart from their own items by
     * group id in onContextItemSelected, so a screen's own groups must use other numbers
     * (PlaylistScreen uses 6).
     */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DELETE_CACHED = 19;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, null when there is none. */
    public AudioItem getItem(int position) {
        // The field is read once, so the null check and the lookup use the same list.
        Playlist list = playlist;
        return (list != null && list.isValidIndex(position)) ? list.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        Playlist list = playlist;
        return list != null ? list.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = "";
        String description = "";
        if (item != null) {
            // A track whose title is null or empty shows its url instead.
            title = (item.title != null && item.title.length() > 0) ? item.title : item.url;
            description = item.description;
        }
        // The row layout may lack either TextView; a missing one is skipped.
        if (holder.title != null) {
            holder.title.setText(title);
            // Rows are bound only for positions below getItemCount, which is 0 with no playlist,
            // so playlist is set here.
            holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            holder.description.setText(description);
            // An empty description is hidden rather than left as a blank line in the row.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds the groups 11-19 that apply to the track at position:
     * download and play / download (a remote file, not a live stream, caching on, not yet
     * downloaded nor downloading); cancel download (queued or downloading); play (the track is
     * not playing nor paused); resume, when it is paused; pause, while it plays; stop, while it
     * plays or is paused; rewind to the start, when it plays, is paused or has a saved position;
     * delete the cached file, once it is downloaded. Playing and paused are read from the
     * playlist's player state for its current track, or from the cache item's state.
     */
    void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // With no cache, CacheItem.empty() keeps cached non-null for the state checks below.
        CacheItem cached = (cache != null) ? cache.getItem(item.url) : CacheItem.empty();
        boolean downloaded = cache != null && cache.isCached(item.url);
        boolean downloading = cached.state == CacheItem.State.QUEUED || cached.state == CacheItem.State.DOWNLOADING;

        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlayerState playerState = playlist.playerState;
        // Only the current track can be playing or paused, going by either the player's state or
        // its cache item's. Any other row always gets play.
        boolean playing = current && (playerState == AudioService.PlayerState.Playing
                || playerState == AudioService.PlayerState.Preparing
                || cached.state == CacheItem.State.PLAYING || cached.state == CacheItem.State.STREAMING);
        // Paused excludes playing, so a row never offers both pause and resume.
        boolean paused = current && !playing
                && (playerState == AudioService.PlayerState.Paused || cached.state == CacheItem.State.PAUSED);

        if (item.isDownloadable() && !item.source.isLiveStream() && CachePrefs.isCacheEnabled()
                && !downloaded && !downloading) {
            // Each item's id is the row position, which the screen reads back with getItemId.
            // Order 0 everywhere keeps the menu in add order.
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (!playing && !paused) {
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        }
        if (paused) {
            menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
        }
        if (playing) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart is also offered for a stopped track that has a saved position, that is, progress
        // above 0.
        if (playing || paused || cached.progress > 0) {
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
        if (downloaded) {
            menu.add(GROUP_DELETE_CACHED, position, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition is -1 (NO_POSITION) while the row is being rebound or
                // removed, so listeners must expect it.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's own items are added first, so they sit above the cache and player
            // actions.
            if (contextListener != null) {
                contextListener.onItemContextMenu(menu, position);
            }
            addCacheItems(menu, position);
        }
    }
}
