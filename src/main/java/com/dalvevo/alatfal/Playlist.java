/*
 * Keeps an ordered list of audio items, the index of the current one, and the shuffle and repeat
 * modes that decide where next() and previous() move. Three nested helpers feed it:
 * PlaylistExpander turns the app's track arrays into a PlaylistBuilder, fetching M3U entries over
 * HTTP; PlaylistBuilder copies its fields into a new Playlist; PlaylistLoader saves one as JSON to
 * a private file and reads it back for the public constructor to copy. Play order is either item
 * order or shuffleOrder, a permutation of item indexes that is rebuilt whenever its size stops
 * matching the items.
 */
package com.dalvevo.alatfal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * A list of {@link AudioItem}s with the current track and the shuffle and repeat rules
 * that move it.
 */
public class Playlist {

    //========================================================
    // Inner classes
    //========================================================

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist advances: a user's request, or the track ended by itself. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Collects a playlist's fields, then makes it with {@link #build()}. */
    public static class PlaylistBuilder {
        public enum BuildState { BUILDING, BUILT, CANCELLED }

        public String name, id, title, description, language, version, author, folder;
        public BuildState state;
        public List<AudioItem> items;
        public long timestamp;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * The context is not used; the expander passes null.
         */
        public PlaylistBuilder(Context context) {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = name;
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.language = language;
            playlist.version = version;
            playlist.author = author;
            playlist.folder = folder;
            // A missing list becomes an empty one; a given list is shared with the playlist, not
            // copied.
            playlist.items = (items != null) ? items : new ArrayList<AudioItem>();
            playlist.timestamp = timestamp;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /** Saves a playlist as JSON to an app private file, and loads it back. */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, LOADED, SAVED, FAILED, CANCELLED }

        /** When the loaded playlist was saved. */
        public long timestamp;
        /**
         * Volatile because another thread may set CANCELLED while load runs, and load checks it
         * between reads and before storing its result.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * The playlist to save, or the one load read; the public Playlist constructor copies its
         * fields.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Reads the playlist saved in the private file; unreadable content is an IOException. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel check runs before each read, so a cancelled load stops after at most
                // one more buffer.
                for (int n; !isCancelled() && ((n = in.read(buffer)) != -1); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load keeps the previous playlist and timestamp, and its CANCELLED
                // state is left alone by the finally block.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                // saved is the time written by save, separate from the playlist's own timestamp
                // field; if it is missing, getLong throws JSONException, which becomes an
                // IOException.
                timestamp = json.getLong("saved");
                if (!isCancelled()) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist " + filename, e);
            } finally {
                // Any exit that leaves RUNNING, whether from an exception or an I/O error, ends as
                // FAILED; LOADED and CANCELLED are kept.
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        /** Writes the playlist, stamped with the current time, to the private file. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                long now = System.currentTimeMillis();
                // The save time goes under the key saved beside the playlist fields, encoded as
                // UTF-8 to match what load decodes.
                out.write(toJson(playlist).put("saved", now).toString().getBytes(StandardCharsets.UTF_8));
                timestamp = now;
                state = LoadState.SAVED;
            } catch (JSONException e) {
                throw new IOException("Unwritable playlist " + filename, e);
            } finally {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        // JSON

        private static JSONObject toJson(Playlist p) throws JSONException {
            // Null strings and enum names are passed as they are; org.json's put with a null value
            // removes the key, and string() later reads a missing key back as null.
            JSONObject json = new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title)
                    .put("description", p.description).put("language", p.language).put("version", p.version)
                    .put("author", p.author).put("folder", p.folder).put("loadMode", name(p.loadMode))
                    .put("timestamp", p.timestamp).put("shuffleMode", name(p.shuffleMode))
                    .put("repeatMode", name(p.repeatMode));
            if (p.items != null) {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    // Each item keeps url, title, description, artist, album, year and type; other
                    // AudioItem state is not saved.
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", name(item.type)));
                }
                json.put("items", items);
            }
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.title = string(json, "title");
            p.description = string(json, "description");
            p.language = string(json, "language");
            p.version = string(json, "version");
            p.author = string(json, "author");
            p.folder = string(json, "folder");
            p.loadMode = value(LoadMode.class, json, "loadMode");
            // timestamp is required: getLong throws when the key is missing.
            p.timestamp = json.getLong("timestamp");
            p.shuffleMode = value(ShuffleMode.class, json, "shuffleMode");
            p.repeatMode = value(RepeatMode.class, json, "repeatMode");
            // Without an items key, p.items stays null, which size() and getItem treat as an empty
            // list.
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                p.items = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(string(item, "url"), string(item, "title"),
                            string(item, "description"), value(AudioItem.AudioType.class, item, "type"));
                    audioItem.artist = string(item, "artist");
                    audioItem.album = string(item, "album");
                    audioItem.year = string(item, "year");
                    p.items.add(audioItem);
                }
            }
            // A stored shuffle order is restored as it is; isShuffled replaces it if its size no
            // longer matches the items.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            return p;
        }

        private static String name(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for JSON null, so either one gives null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E value(Class<E> type, JSONObject json, String key) throws JSONException {
            String name = string(json, key);
            // A missing name gives a null mode; an unknown name throws IllegalArgumentException.
            return (name != null) ? Enum.valueOf(type, name) : null;
        }
    }

    /**
     * Makes the playlist of the app's track list: one item per entry, each PLAYLIST
     * entry replaced by the live streams its M3U file lists.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

        public final String id, title;
        public String description, language, version, author;
        public volatile ExpandState state = ExpandState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The four arrays are read in parallel by index, so each must be at least as long as
         * files; a type name that is not an AudioType constant makes valueOf throw.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before expand starts stays CANCELLED instead of being overwritten with
            // RUNNING.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.items = new ArrayList<>(files.length);
            // Cancelling stops the loop before the next entry, leaving the items built so far.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = AudioItem.AudioType.valueOf(types[i]);
                List<String> entries = (item.type == AudioItem.AudioType.PLAYLIST) ? fetchEntries(item.url) : null;
                // Non-PLAYLIST entries, and PLAYLIST entries whose fetch failed or listed nothing,
                // are added as a single item with their own type.
                if ((entries == null) || entries.isEmpty()) {
                    builder.items.add(item.build());
                    continue;
                }
                // The same item builder is reused with only url changed, so an M3U listing three
                // URLs yields three LIVE_STREAM items sharing the entry's title and description.
                item.type = AudioItem.AudioType.LIVE_STREAM;
                for (String url : entries) {
                    item.url = url;
                    builder.items.add(item.build());
                }
            }
            builder.id = id;
            builder.title = title;
            builder.description = description;
            builder.language = language;
            builder.version = version;
            builder.author = author;
            builder.timestamp = System.currentTimeMillis();
            builder.loadMode = LoadMode.AUTOMATIC;
            // A cancelled expansion still returns its partial builder, marked CANCELLED so the
            // caller can discard it.
            builder.state = isCancelled() ? PlaylistBuilder.BuildState.CANCELLED : PlaylistBuilder.BuildState.BUILT;
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return builder;
        }

        /** The entries of the M3U playlist at the URL, resolved against it; none when it can't be fetched. */
        private List<String> fetchEntries(String playlistUrl) {
            List<String> entries = new ArrayList<>();
            try {
                URL base = new URL(playlistUrl);
                HttpURLConnection connection = (HttpURLConnection) base.openConnection();
                connection.setRequestMethod("GET");
                // Waits at most 5 seconds to connect and 10 seconds per read.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                try {
                    // Any status outside 200-299 gives an empty list, which keeps the original
                    // PLAYLIST item.
                    if (connection.getResponseCode() / 100 != 2) {
                        return entries;
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = reader.readLine()) != null; ) {
                        line = line.trim();
                        // Blank lines and lines starting with # (M3U directives and comments) are
                        // skipped.
                        if ((line.length() > 0) && !line.startsWith("#")) {
                            // Relative entries resolve against the playlist's own URL; absolute
                            // ones are kept as they are.
                            entries.add(new URL(base, line).toString());
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On any I/O failure, including a malformed entry, entries already read are
                // dropped, so the caller keeps the PLAYLIST item instead of a partial list.
                entries.clear();
            }
            return entries;
        }
    }

    //========================================================
    // Fields
    //========================================================

    private static Random random;

    public String id, name, title, description, language, version, author, folder;
    public LoadMode loadMode;
    public long timestamp;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items;
    /**
     * When in use, position p of the play order plays item shuffleOrder.get(p).
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * -1 means there is no current track.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // The item and shuffle-order lists are shared with the loaded playlist, not copied;
        // currentIndex starts at -1 and playerState at Stopped.
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        description = p.description;
        language = p.language;
        version = p.version;
        author = p.author;
        folder = p.folder;
        loadMode = p.loadMode;
        timestamp = p.timestamp;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
    }

    //========================================================
    // Static methods
    //========================================================

    /** Whether the app's track list holds a PLAYLIST entry to expand. */
    public static boolean isExpandable(Context context) {
        // Checks the type names against the PLAYLIST constant's name, the same strings expand
        // passes to AudioType.valueOf.
        String[] types = context.getResources().getStringArray(R.array.Audio626283_track_types);
        return Arrays.asList(types).contains(AudioItem.AudioType.PLAYLIST.name());
    }

    /** Readies the random source {@link #shuffle()} uses. */
    public static synchronized void prepare() {
        // Synchronized so concurrent callers create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    //========================================================
    // Methods
    //========================================================

    public int size() {
        // A null item list counts as empty, so every index check fails on it.
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is stored unchecked; getCurrentItem returns null for one outside the items.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track and returns its index: the first one when there is no current
     * track, the same one when it ended by itself in ONE_TRACK mode; past the last one
     * ALL_TRACKS wraps, otherwise playback stops (-1).
     */
    public int next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return currentIndex = -1;
        }
        // ONE_TRACK repeats only when the track ended by itself; a MANUAL next moves on.
        if ((currentIndex != -1) && (reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return currentIndex;
        }
        // Works in play positions, not item indexes: shuffled with order [2,0,1] and current index
        // 0, the position is 1, so next plays item 1 at position 2.
        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex) + 1;
        // Sequential with 3 items and current index 2, position 3 is past the end: ALL_TRACKS
        // wraps to 0, while OFF and ONE_TRACK return -1.
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return currentIndex = -1;
            }
            position = 0;
        }
        return currentIndex = indexAt(position);
    }

    /** Moves to the previous track and returns its index: at the start ALL_TRACKS wraps to the last, otherwise it stays at the first. */
    public int previous() {
        int count = size();
        if (count == 0) {
            return currentIndex = -1;
        }
        // With no current track the position is -1 and falls into the start case below.
        int position = (currentIndex == -1) ? -1 : positionOf(currentIndex) - 1;
        if (position < 0) {
            // From the first position of 4, ALL_TRACKS goes to position 3; other modes stay at
            // position 0, the first track in play order.
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? count - 1 : 0;
        }
        return currentIndex = indexAt(position);
    }

    /** Makes a new random play order of the items. */
    public void shuffle() {
        // random is created lazily, so prepare() must run before it is used.
        prepare();
        List<Integer> order = new ArrayList<>(size());
        // Starts from the identity order 0 to size-1, so after shuffling each item appears exactly
        // once.
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** Whether the other is the same playlist (same id). */
    public boolean matches(Playlist other) {
        // Two playlists with null ids also match.
        return (other != null) && Objects.equals(id, other.id);
    }

    // Play order

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A missing order, or one left from a different item count, is replaced with a new random
        // order, so checking the play order can reshuffle it.
        if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        // An index missing from the order gives -1, so next() then starts from position 0.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }
}
