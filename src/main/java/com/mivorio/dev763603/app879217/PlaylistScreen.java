package com.mivorio.dev763603.app879217;

import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * What the screens Audio452633 and Audio452645 share. Their playlist comes through their own
 * playlist manager: the saved file is loaded, and when there is none or it is a day old the list
 * is expanded from the screen's four arrays and saved. A row tap plays the track through
 * AudioService, and the music controls show and steer the player while it plays this list. The
 * row context menu's one action is the track info: progress dialog 3 while the screen looks the
 * track up, then dialog 2 from audio_track_info, filled by the screen's track-info callbacks.
 */
abstract class PlaylistScreen extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * The package prefix for the player's and the managers' action, extra and broadcast names used
     * here.
     */
    static final String P = "com.mivorio.dev763603.app879217.";
    static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. A saved list older than this is reported as
     * not loaded, and the arrays are expanded again.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    /**
     * One row per section, in the order showTrackInfoLines takes its values. Each row holds the
     * heading, line and text ids, with the text always at index 2.
     */
    private static final int[][] TRACK_INFO_SECTIONS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};

    /**
     * Static, so all the screens share one checker.
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private final Class<? extends IntentService> managerClass;
    private final String managerPrefix;
    private final String playlistFile;
    private final String assetFolder;
    private final int titleRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int typesRes;
    private final int rowLayout;

    Playlist playlist;
    final Handler mainHandler = new Handler();

    // The track info: the lookup running, the item it is for, and dialog 2's view and scroll offset
    AsyncTask<AudioItem, Void, Runnable> trackInfoTask;
    AudioItem pendingTrackInfoItem;
    int trackInfoScrollY;
    private View trackInfoView;

    private RecyclerView recyclerView;
    private SeekBar seekBar;
    private int activeColor;
    private int inactiveColor;
    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The list is shown again once bound, so it switches to the player's copy when the
            // player holds the same tracks.
            showPlaylist(playlist);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the player of this screen's list changes its controls
            if (!isPlayingThisPlaylist()) {
                return;
            }
            updatePlayerUi();
            // The current track's row is bold: the track or the player's state may have changed
            recyclerView.getAdapter().notifyDataSetChanged();
            // This comes after updatePlayerUi, which sets the track title itself and would
            // otherwise overwrite the error message.
            if ((P + "broadcast.ERROR").equals(intent.getAction())) {
                setText(R.id.track_title, intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
    };

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or a stale one: expand the arrays (the manager saves the result)
                expandPlaylist();
            } else if ((managerPrefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (managerPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // A loaded list and a freshly expanded list are shown the same way.
                showPlaylist(getManagerPlaylist());
            }
        }
    };

    /**
     * Runs updatePlayerUi, which posts this again each second while the track plays.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updatePlayerUi();
        }
    };

    PlaylistScreen(Class<? extends IntentService> managerClass, String name, String assetFolder, int titleRes,
                   int filesRes, int titlesRes, int descriptionsRes, int typesRes, int rowLayout) {
        this.managerClass = managerClass;
        // For example, with name "music" the actions start with P + "music.PlaylistManager." and
        // the list is saved as "music_playlist.json".
        this.managerPrefix = P + name + ".PlaylistManager.";
        this.playlistFile = name + "_playlist.json";
        this.assetFolder = assetFolder;
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
        this.rowLayout = rowLayout;
    }

    /** The playlist the screen's manager loaded or expanded last. */
    abstract Playlist getManagerPlaylist();

    /** Hands the screen's manager the playlist that it expands. */
    abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's callback that gets a live stream's status. */
    abstract HtmlMetadataTask.ResolveCallback createStatusCallback(AudioItem item);

    /** The screen's callback that shows a file's tags. */
    abstract TrackInfoCallback createTagsCallback(AudioItem item);

    /** The screen's runnable that shows the item's own fields when nothing could be read. */
    abstract Runnable createFieldsRunnable(AudioItem item);

    /** The screen's runnable that tells that the track cannot be opened. */
    abstract Runnable createErrorRunnable();

    /** Fills dialog 2 (through showTrackInfoLines) with what the callbacks found. */
    abstract void fillTrackInfo();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleRes);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated root keeps its layout's own id. onToolbarSwatchReady finds the
        // controls by R.id.music_controls once the stub is gone.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags seek, since setProgress from updatePlayerUi reports fromUser false
                // and the once-a-second refresh never seeks. Nothing is sent while the player
                // holds another list.
                if (fromUser && isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter's cache and player actions are switched off, so the menu holds only the
        // track info item of group 6.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, rowLayout) {
            @Override
            void addCacheItems(ContextMenu menu, int position) {
                // The track info is the one row action of these screens
            }
        });

        // The manager answers with a broadcast to playlistManagerReceiver, which is registered
        // only between onStart and onStop.
        Intent load = new Intent(managerPrefix + "action.LOAD", null, this, managerClass);
        load.putExtra(P + "PlaylistManager.extra.FILENAME", playlistFile);
        load.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_PLAYLIST_AGE_MILLISECS);
        startService(load);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(P + "audio.action.START", null, this, AudioService.class);
        // Set at once, so that onStop unbinds a bind still pending too
        serviceBound = bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter playerFilter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        playerFilter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        playerFilter.addAction(P + "broadcast.POSITION_CHANGED");
        playerFilter.addAction(P + "broadcast.TRACK_CHANGED");
        playerFilter.addAction(P + "broadcast.ERROR");
        // An intent carrying CATEGORY_DEFAULT matches a filter only when the filter lists that
        // category.
        playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);

        IntentFilter managerFilter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        managerFilter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        managerFilter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
        // Broadcasts missed while the screen was stopped are made up for by reading the player
        // now.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
        }
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        // Stops the once-a-second refresh while the screen is not visible.
        seekBar.removeCallbacks(progressUpdater);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so that no callback shows a dialog on a finished screen
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        audioService = null;
        super.onDestroy();
    }

    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = assetFolder;
        expander.ownerClassName = getClass().getName();
        // The manager gets the list to expand before the EXPAND action reaches it.
        setManagerPlaylist(expander.build());

        Intent expand = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
        expand.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", filesRes);
        expand.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", titlesRes);
        expand.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsRes);
        expand.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", typesRes);
        expand.putExtra(P + "PlaylistManager.extra.FILENAME", playlistFile);
        // The result is saved to playlistFile, so the next LOAD within a day finds it.
        expand.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    /** Lists the playlist; the player's own copy when the player holds the same tracks. */
    private void showPlaylist(Playlist list) {
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // With the player's copy, the bold row follows the player's current track.
        playlist = (list != null && list.isSameAs(servicePlaylist)) ? servicePlaylist : list;
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        if (playlist != null) {
            // The indicators show the playlist's modes: bright when on
            ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
            // activeColor and inactiveColor stay 0 until onToolbarSwatchReady, which calls this
            // again with the real colours.
            shuffle.setColorFilter(playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor,
                    PorterDuff.Mode.SRC_IN);
            ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
            // Repeat-one gets its own icon, and any mode but OFF is drawn bright.
            repeat.setImageResource(playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK
                    ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            repeat.setColorFilter(playlist.repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        updatePlayerUi();
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(int position) {
        if (audioService != null && playlist != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setRestartRequested(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            play.putExtra(P + "extra.TRACK_INDEX", position);
            startService(play);
        }
    }

    /** Shows the player's track, times and buttons while it plays this list; otherwise no track. */
    private void updatePlayerUi() {
        // A stopped player counts as inactive: no track, times of 0 and a disabled seek bar.
        boolean active = isPlayingThisPlaylist() && !audioService.isStopped();
        boolean playing = active && !audioService.isPaused();
        // Negative times from the player are shown as 0; for example, -1 becomes 0.
        int position = active ? Math.max(audioService.getCurrentPosition(), 0) : 0;
        int duration = active ? Math.max(audioService.getDuration(), 0) : 0;
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        seekBar.setEnabled(active);
        // The max is set before the progress, because a SeekBar clamps progress to its current
        // max.
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        setText(R.id.time_current, TimeFormat.format(position));
        setText(R.id.time_total, TimeFormat.format(duration));
        setText(R.id.track_title, active ? audioService.getNowPlayingText() : getString(R.string.no_track));
        // The callback is removed before posting, so at most one refresh is queued. None is queued
        // unless the track is playing.
        seekBar.removeCallbacks(progressUpdater);
        if (playing) {
            seekBar.postDelayed(progressUpdater, 1000);
        }
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            // Plays the list's current track. Without a list, playTrack does nothing, so the 0 has
            // no effect.
            playTrack(playlist != null ? playlist.getCurrentIndex() : 0);
        } else if (isPlayingThisPlaylist()) {
            String action = id == R.id.pause ? audioService.getPauseAction()
                    : id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public void onItemClick(int position) {
        // Skips -1, the position of a row tapped while it is being rebound or removed.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            // The item id carries the row position to onContextItemSelected.
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position is checked again, because the list may have changed while the menu was
        // open.
        if (item.getGroupId() == MENU_GROUP_TRACK_INFO && playlist != null && playlist.isValidIndex(item.getItemId())) {
            pendingTrackInfoItem = playlist.getItem(item.getItemId());
            // The progress dialog stays up while the lookup runs, and the screen's callbacks then
            // show dialog 2.
            showDialog(3);
            TrackInfoLookup lookup = new TrackInfoLookup();
            // Set before execute, so the check trackInfoTask == this in doInBackground sees this
            // task.
            trackInfoTask = lookup;
            lookup.execute(pendingTrackInfoItem);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Created once per id. The view is kept because onPrepareDialog and
                // showTrackInfoLines refill it on every showDialog(2).
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            fillTrackInfo();
            // Restores the scroll offset kept in trackInfoScrollY.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }

    /**
     * Fills dialog 2: the title, then the sections artist, album, year, stream status and
     * description, each hidden (heading, line and text) when its value is empty.
     */
    void showTrackInfoLines(String title, String... sections) {
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                (title != null && title.length() > 0) ? title : getString(R.string.track_has_no_title));
        // sections needs at least five values, one per row of TRACK_INFO_SECTIONS; fewer throws
        // ArrayIndexOutOfBoundsException. A hidden section's text is also cleared, so no earlier
        // track's value stays in it.
        for (int i = 0; i < TRACK_INFO_SECTIONS.length; i++) {
            boolean shown = sections[i] != null && sections[i].length() > 0;
            for (int id : TRACK_INFO_SECTIONS[i]) {
                trackInfoView.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
            }
            ((TextView) trackInfoView.findViewById(TRACK_INFO_SECTIONS[i][2])).setText(shown ? sections[i] : "");
        }
    }

    /** The stream's title under the item's, a blank line between them, when the status has one. */
    String getStreamTitle(AudioItem item, LoadResult result) {
        String nl = System.getProperty("line.separator");
        // For example, item title "Radio" with stream title "News" gives "Radio", a blank line,
        // then "News".
        return result.getTitle().length() > 0 ? item.title + nl + nl + result.getTitle() : item.title;
    }

    /** The stream's status as dialog 2 shows it, one value a line; empty when none was read. */
    String getStreamStatus(LoadResult result) {
        // The check is by reference, so only the very object LoadResult.empty() returns counts as
        // nothing read.
        if (result == LoadResult.empty()) {
            return "";
        }
        String nl = System.getProperty("line.separator");
        // Status 0 reads as offline, and any other value as online.
        return getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                + getString(R.string.metadata_bitrate, result.bitrate);
    }

    /**
     * Looks the item up on a background thread and ends in one of the screen's callbacks: a live
     * stream's status (the status callback shows it and clears the running lookup) or its own fields
     * when the status cannot be read; a file's tags, its own fields when it has none, or the error
     * runnable when it cannot be opened.
     */
    final class TrackInfoLookup extends AsyncTask<AudioItem, Void, Runnable> {
        @Override
        protected Runnable doInBackground(AudioItem... items) {
            AudioItem item = items[0];
            if (item.source.isLiveStream()) {
                HtmlMetadataTask.resolve(item.url, createStatusCallback(item));
                // The fields are returned only while this task is still trackInfoTask. Once the
                // status callback has cleared it, or a newer lookup has replaced it, null is
                // returned and nothing more is shown.
                return trackInfoTask == this ? createFieldsRunnable(item) : null;
            }
            try {
                // The tags are read here on the worker thread. The callback is wrapped in a
                // Runnable so that it runs on the main thread in onPostExecute.
                final TrackInfo trackInfo = TrackInfo.read(PlaylistScreen.this, assetFolder, item);
                if (trackInfo == null) {
                    return createFieldsRunnable(item);
                }
                final TrackInfoCallback callback = createTagsCallback(item);
                return new Runnable() {
                    @Override
                    public void run() {
                        callback.onTrackInfo(trackInfo);
                    }
                };
            } catch (IOException e) {
                return createErrorRunnable();
            }
        }

        @Override
        protected void onPostExecute(Runnable runnable) {
            // Null means there is nothing more to show.
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int footerColor) {
        // -1 means the swatch gave no colour. The controls then keep their background, and the
        // active colour falls back to the theme's foreground.
        if (toolbarColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(toolbarColor);
        }
        Context themed = ThemeUtils.getThemedContext(this, ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme));
        activeColor = footerColor != -1 ? footerColor : ThemeUtils.getForegroundColor(themed);
        inactiveColor = ThemeUtils.getInactiveColor(themed, activeColor);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Redraws the mode indicators in the new colours.
        showPlaylist(playlist);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}
