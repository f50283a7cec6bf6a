package com.mivorio.dev763603.app879217;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks, with the current track, the shuffle and repeat modes and the
 * player's state. The tracks are fixed once built; shuffling changes only the play order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the player moves on: the user asked for it, or the current track finished playing. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** How a screen's list is expanded: on its own, when the saved list is missing or stale. */
    public enum ExpandMode { AUTOMATIC }

    /**
     * The encoding of saved playlist files, both for writing and for reading.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    /** Asset folder of the asset tracks, e.g. "a" makes track "b.mp3" the asset "a/b.mp3". */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * An unmodifiable copy: later changes to the caller's list do not reach it, so the indices in
     * order stay valid.
     */
    private final List<AudioItem> items;
    /** Play order used while shuffleMode is SHUFFLE: item indices. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // The identity order, so SHUFFLE before the first shuffle() plays the list in its own
        // order.
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Called before a list is attached to the player service. Nothing has to be prepared: lists
     * are handed to the service on the main thread, and a manager passes on only lists it has
     * built whole.
     */
    public static void beginUpdate() {
    }

    /**
     * @return true when the screen's arrays name entries that must be fetched (a podcast feed
     * with a non-empty URL), so the list must be loaded or expanded by the playlist manager
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++) {
            // Blank file entries are skipped; a type entry missing from the types array counts as
            // "".
            if ((files[i] != null) && !files[i].trim().isEmpty()
                    && AudioItem.Source.fromType(entry(types, i), files[i]) == AudioItem.Source.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** @return the item, or null for an index out of range */
    public AudioItem getItem(int index) {
        // items never changes, so reading it needs no lock.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return the url of the item, or null for an index out of range */
    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    /** @return the current index, -1 when there is none */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An index out of range clears the current track (-1). */
    public synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /** @return the index of the first item that is the same track, or -1 */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first item with this url, or -1 */
    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches no item.
            if ((url != null) && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so that the others
     * all follow it before the order repeats.
     */
    public synchronized void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out here and put first below: with 4 items and track 2
            // current, the order is e.g. [2, 0, 3, 1].
            if (i != currentIndex) {
                indices.add(i);
            }
        }
        Collections.shuffle(indices, RANDOM);
        // With no current track all items are shuffled, so the list has the same length either
        // way.
        if (isValidIndex(currentIndex)) {
            indices.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    /**
     * Moves to the next track of the play order (the shuffled one in SHUFFLE mode). With no
     * current track it moves to the first. A completed track is played again under ONE_TRACK.
     * After the last track it goes back to the first only under ALL_TRACKS.
     *
     * @return true when there is a current track to play, false at the end of the list (the
     * current index then stays where it was)
     */
    public synchronized boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Starts at position 0 of the play order: the first shuffled track under SHUFFLE.
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        // ONE_TRACK repeats only a finished track; a manual next still moves on.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        // The step is taken in the play order, not in the list order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // At the end with no repeat: currentIndex is left unchanged.
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first it goes to the last only
     * under ALL_TRACKS. With no current track it moves to the first.
     *
     * @return true when the current track changed
     */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int indexAt(int position) {
        // Under SEQUENTIAL a position is the item index itself.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        // Under SEQUENTIAL the index is its own position.
        return index;
    }

    /** Same tracks in the same list order (false for null). */
    public boolean isSameAs(Playlist other) {
        // Compares items only; shuffle and repeat modes and the play order are not compared.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The stricter test: true only for this very list. */
    public boolean matches(Object object) {
        return this == object;
    }

    /** Same play order (the same shuffle). */
    public synchronized boolean hasSameOrder(Playlist other) {
        // Compares the play orders only, not the items.
        return (other != null) && Arrays.equals(order, other.order);
    }

    private static String entry(String[] array, int index) {
        // A missing entry becomes "", so the parallel arrays may be shorter than the files array
        // that drives the loops.
        return ((array != null) && (index < array.length)) ? array[index] : "";
    }

    /**
     * The state of an expander or a loader. Another thread may cancel it at any time (a loader's
     * owner sets {@code state = State.CANCELLED}); a cancelled worker stays cancelled.
     */
    public abstract static class Worker {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel written on another thread is seen by the worker's checks.
         */
        public volatile State state = State.PENDING;

        /**
         * Allows compare-and-set on the volatile field without wrapping it in an AtomicReference.
         */
        private static final AtomicReferenceFieldUpdater<Worker, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(Worker.class, State.class, "state");

        /** Moves on unless cancelled: a CANCELLED written meanwhile by another thread is never overwritten. */
        boolean moveTo(State next) {
            // Re-reads the state after a failed compare-and-set: a cancel between the read and the
            // set makes it fail, and the next round sees CANCELLED and returns false.
            for (State current = state; current != State.CANCELLED; current = state) {
                if (STATE.compareAndSet(this, current, next)) {
                    return true;
                }
            }
            return false;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a Playlist. A screen creates it on itself and adds the tracks of its four parallel
     * resource arrays (setTracks) for a static list. A playlist manager creates it from the id and
     * name of the list it expands, copies the metadata and folder, and expands the arrays: feed
     * entries are fetched and replaced by their episodes. cancel() may be called from another
     * thread while expanding.
     */
    public static class PlaylistExpander extends Worker {
        /**
         * Allows 15 s to connect and 30 s between reads of a feed.
         */
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;
        /**
         * The first standalone four-digit number of pubDate; the day and time fields have two
         * digits, so they never match.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public final String id;
        public final String name;
        public String folder;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so cancel() on another thread sees the connection of the fetch in progress.
         */
        private volatile HttpURLConnection connection;

        /** A screen's list: its id is the screen's class name. */
        public PlaylistExpander(Context context) {
            // The id is the screen's full class name, the name its simple name.
            this(context.getClass().getName(), context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four parallel arrays as they are. Feed entries are left out:
         * only expanding can fetch them.
         */
        public PlaylistExpander setTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] types = resources.getStringArray(typesArrayId);
            for (int i = 0; i < files.length; i++) {
                AudioItem.Source source = AudioItem.Source.fromType(entry(types, i), files[i]);
                // Feed entries are left out; only expand() fetches them.
                if (source != AudioItem.Source.FEED) {
                    tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), source));
                }
            }
            return this;
        }

        /**
         * Turns the four parallel arrays into tracks; a feed entry (type "podcast") is fetched
         * over HTTP and its episodes are added in its place. A feed that cannot be fetched or read
         * is left out, so the list keeps what it can; a refresh tries it again.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Already cancelled: nothing is expanded, and build() returns null.
            if (!moveTo(State.RUNNING)) {
                return this;
            }
            try {
                // A cancel is seen between entries; the running entry is stopped through its
                // connection.
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    AudioItem.Source source = AudioItem.Source.fromType(entry(types, i), files[i]);
                    if (source == AudioItem.Source.FEED) {
                        try {
                            addFeed(files[i].trim(), entry(titles, i));
                        } catch (IOException | XmlPullParserException e) {
                            // A failure caused by cancel()'s disconnect is not logged.
                            if (!isCancelled()) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), source));
                    }
                }
                // moveTo does not overwrite CANCELLED, so a list cancelled midway stays cancelled
                // and build() returns null.
                moveTo(State.DONE);
            } catch (RuntimeException e) {
                e.printStackTrace();
                moveTo(State.FAILED);
            }
            return this;
        }

        private void addFeed(String url, String feedTitle) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before the check below: a cancel() that ran before this line saw no
            // connection to cut, and the check catches it.
            connection = c;
            try {
                if (isCancelled()) {
                    return;
                }
                c.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                c.setReadTimeout(READ_TIMEOUT_MILLIS);
                c.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml;q=0.9, */*;q=0.1");
                int code = c.getResponseCode();
                // A status outside 2xx leaves this feed out; expand() goes on with the next entry.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + ": " + url);
                }
                try (InputStream in = c.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces off, prefixed tags such as "itunes:author" come through
                    // under their full name and are matched as text below.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take it from the XML declaration.
                    parser.setInput(in, null);
                    parseFeed(parser, feedTitle);
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Reads an RSS feed: each {@code <item>} with an {@code <enclosure url=...>} becomes a
         * remote track (title, description, itunes:author as artist, the feed's title as album,
         * the year of pubDate).
         */
        private void parseFeed(XmlPullParser parser, String feedTitle) throws IOException, XmlPullParserException {
            // A non-blank title from the arrays wins over the feed's own title.
            String album = (feedTitle != null && !feedTitle.trim().isEmpty()) ? feedTitle : null;
            String feedAuthor = null;
            AudioItem episode = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (isCancelled()) {
                    return;
                }
                // Null for text events; the string comparisons below are written to handle that.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        episode = new AudioItem("", null, "", AudioItem.Source.REMOTE);
                    } else if ((episode != null) && "enclosure".equals(tag)) {
                        // A later enclosure in the same item replaces an earlier one.
                        episode.url = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (episode != null) {
                            episode.title = text;
                        } else if (album == null) {
                            album = text;
                        }
                    } else if ((episode != null) && ("description".equals(tag) || "itunes:summary".equals(tag))) {
                        String text = parser.nextText().trim();
                        // Whichever of description and itunes:summary comes first is kept.
                        if (episode.description.isEmpty()) {
                            episode.description = text;
                        }
                    } else if ("itunes:author".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (episode != null) {
                            episode.artist = text;
                        } else {
                            // The feed's author; an episode with its own itunes:author keeps it.
                            feedAuthor = text;
                        }
                    } else if ((episode != null) && "pubDate".equals(tag)) {
                        Matcher year = YEAR.matcher(parser.nextText());
                        // A pubDate with no four-digit number gives no year.
                        episode.year = year.find() ? year.group(1) : null;
                    }
                } else if ((event == XmlPullParser.END_TAG) && "item".equals(tag) && (episode != null)) {
                    // An item with no enclosure URL has nothing to play and is dropped.
                    if ((episode.url != null) && !episode.url.isEmpty()) {
                        if (episode.artist == null) {
                            episode.artist = feedAuthor;
                        }
                        episode.album = album;
                        tracks.add(episode);
                    }
                    episode = null;
                }
            }
        }

        /** @return the list, or null when expanding failed or was cancelled */
        public Playlist build() {
            // PENDING also builds: a screen's list filled by setTracks is never expanded.
            if ((state == State.FAILED) || (state == State.CANCELLED)) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, tracks);
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** May be called from any thread; a running fetch is cut off. */
        public void cancel() {
            // A plain write, not moveTo: a cancel always wins. The connection is read once into c,
            // so addFeed clearing the field meanwhile does no harm.
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

    }

    /**
     * Saves a playlist to a file in internal storage (a bare file name) or at an absolute path,
     * and reads it back. The file holds the list as JSON; its modification time is the
     * timestamp. Cancelling: another thread sets {@code state = State.CANCELLED}; a load then
     * stops and returns, a save stops and throws an InterruptedIOException.
     */
    public static class PlaylistLoader extends Worker {
        /** Time the loaded file was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; afterwards readPlaylist returns the list unless the load was cancelled.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no playlist
         */
        public void load(Context context, String filename) throws IOException {
            // Already cancelled: nothing is read, and readPlaylist returns only a list given to
            // the constructor.
            if (!moveTo(State.RUNNING)) {
                return;
            }
            try {
                File file = fileFor(context, filename);
                StringBuilder text = new StringBuilder();
                try (Reader reader = new InputStreamReader(new FileInputStream(file), UTF_8)) {
                    timestamp = file.lastModified();
                    char[] buffer = new char[4096];
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        // Cancelled between chunks: returns with the state CANCELLED and the
                        // playlist unchanged.
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                }
                Playlist loaded = fromJson(new JSONObject(text.toString()));
                // A cancel that arrives while parsing wins: the loaded list is dropped.
                if (moveTo(State.DONE)) {
                    playlist = loaded;
                }
            } catch (IOException | JSONException | RuntimeException e) {
                // Does not overwrite CANCELLED.
                moveTo(State.FAILED);
                // JSON and runtime errors become IOExceptions; a FileNotFoundException passes
                // through as is.
                throw (e instanceof IOException) ? (IOException) e : new IOException("Not a playlist: " + filename, e);
            }
        }

        /** @return the loaded list (or the one given to the constructor) */
        public Playlist readPlaylist(Context context) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist loaded");
            }
            return playlist;
        }

        /** Writes the list given to the constructor; the file is replaced only once whole. */
        public void save(Context context, String filename) throws IOException {
            if (!moveTo(State.RUNNING)) {
                throw new InterruptedIOException("Saving cancelled");
            }
            File file = fileFor(context, filename);
            // The temporary file is in the same folder as the target, so the rename moves it
            // within one file system.
            File temporary = new File(file.getPath() + ".tmp");
            try {
                // Serialised before the file is opened, so a JSON error writes nothing.
                String text = toJson(playlist).toString();
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), UTF_8)) {
                    writer.write(text);
                }
                // Cancelled after writing: the catch below deletes the temporary file, and the old
                // file stays.
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving cancelled");
                }
                // The old file is replaced only here; if the rename fails, it is left as it was.
                if (!temporary.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
                moveTo(State.DONE);
            } catch (IOException | JSONException | RuntimeException e) {
                // Removes the temporary file on every failure, including a cancel.
                temporary.delete();
                moveTo(State.FAILED);
                throw (e instanceof IOException) ? (IOException) e : new IOException("Cannot save " + filename, e);
            }
        }

        private static File fileFor(Context context, String filename) {
            // A name with a separator is used as a path; a bare name goes to the app's files
            // folder.
            return (filename.indexOf(File.separatorChar) >= 0) ? new File(filename) : context.getFileStreamPath(filename);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("category", playlist.category);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray items = new JSONArray();
            // items never changes; order and currentIndex are read below under the list's lock, so
            // they are saved as one consistent pair.
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("url", item.url);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                // Stored by enum name and read back with valueOf.
                track.put("source", item.source.name());
                items.put(track);
            }
            json.put("items", items);
            synchronized (playlist) {
                json.put("order", new JSONArray(playlist.order));
                json.put("currentIndex", playlist.currentIndex);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                // url and source are required; a missing one throws JSONException, and an unknown
                // source name throws IllegalArgumentException.
                AudioItem item = new AudioItem(track.optString("title", null), track.getString("url"),
                        track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.category = json.optString("category", null);
            // Both modes are required; an unknown name throws IllegalArgumentException, which
            // load() reports as not a playlist.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray order = json.getJSONArray("order");
            // A saved order of another length is ignored and the identity order stays.
            if (order.length() == items.size()) {
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            // A saved index out of range becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
