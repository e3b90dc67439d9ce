/*
 * Holds a station's tracks in a fixed list with a current index that advance and previous move
 * according to the shuffle and repeat modes. PlaylistExpander gathers tracks from parallel
 * resource arrays, fetching .pls and .m3u links into live-stream items over HTTP, and build copies
 * them into a Playlist with its id, name, folder and modes. PlaylistLoader writes a Playlist to a
 * private JSON file and reads it back with the same fields, keeping a state that another thread
 * can poll. The Random that shuffle draws from is one instance shared by every playlist.
 */
package com.galravik.californiaradio;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A station's list of tracks with its current index and play modes. Built by PlaylistExpander
 * (from the station's track arrays, fetching playlist links) or read back by PlaylistLoader from
 * the playlist file the manager saved.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * The track type (R.array.RadioNNNNN_track_types) of an entry that names a .pls or .m3u link.
     */
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * Only prepare assigns this, under the class lock, so at most one generator is ever made.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String category;
    /**
     * Asset sub-folder: an asset item's path is folder + "/" + uri.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The list passed in is kept, not copied; build hands the constructor a fresh ArrayList so the
     * expander's own list is not shared.
     */
    private final List<AudioItem> items;
    /**
     * -1 = no current track; a new playlist starts at its first track.
     */
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // An empty list starts with no current track, so getCurrentItem returns null at once.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * The random generator shuffle draws from, made on first use.
     */
    public static synchronized Random prepare() {
        if (random == null)
            random = new Random();
        return random;
    }

    /**
     * Whether the station's track list holds a playlist link, which the playlist manager has to
     * fetch (expand) before the list can be shown.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);

        // types and files are read by the same index, so files must be at least as long as types;
        // a playlist entry whose file is empty does not count.
        for (int i = 0; i < types.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && !TextUtils.isEmpty(files[i]))
                return true;
        }
        return false;
    }

    public AudioItem getItem(int index) {
        // An index out of range, including -1, yields null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The cache key of the item at index: its uri.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check: any value is stored, and one outside 0..size-1 makes
        // getCurrentItem return null.
        currentIndex = index;
    }

    public int size() {
        return items.size();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by AudioItem.isSameAs, or -1 when none matches.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
            // uri is null.
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * The same playlist (the station's list, whichever copy of it): same id.
     */
    public boolean isSameAs(Playlist other) {
        // With a null id, two playlists count as the same only when they are one object.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /**
     * The very same playlist object.
     */
    public boolean matches(Object other) {
        return other == this;
    }

    /**
     * Moves to the next track. When a track ended, ONE_TRACK repeats it. SHUFFLE picks a random
     * other track. Otherwise the next one follows; past the last track a manual advance or
     * ALL_TRACKS starts over at the first, and an ended track with repeat OFF leaves no current
     * track (-1).
     */
    public void advance(AdvanceReason reason) {
        int n = items.size();

        // The repeat only holds a valid current track; with no current track a completed advance
        // moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return;

        // Shuffle needs at least two tracks; with one or none it falls through to the sequential
        // rule below.
        if (shuffleMode == ShuffleMode.SHUFFLE && n > 1) {
            if (isValidIndex(currentIndex)) {
                // Draws among n - 1 slots and shifts those at or after the current index up by
                // one, so the current track is never picked: with n = 5 and current 2, draws 0, 1,
                // 2, 3 become 0, 1, 3, 4.
                int next = prepare().nextInt(n - 1);
                currentIndex = next >= currentIndex ? next + 1 : next;
            } else
                currentIndex = prepare().nextInt(n);
            return;
        }

        // From -1 this gives 0, so advancing with no current track starts at the first track.
        int next = currentIndex + 1;

        if (next >= n)
            next = n > 0 && (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;

        currentIndex = next;
    }

    /**
     * Moves to the track before the current one; before the first comes the last.
     */
    public void previous() {
        int n = items.size();

        // previous ignores the shuffle and repeat modes; from index 0 or from -1 it goes to the
        // last track, so four tracks give index 3.
        if (n == 0)
            currentIndex = -1;
        else
            currentIndex = currentIndex > 0 ? currentIndex - 1 : n - 1;
    }

    static AudioItem.Type typeOf(String typeName) {
        // The resource or JSON name is upper-cased into the enum constant name, so "live_stream"
        // maps to LIVE_STREAM; a name that matches no constant throws IllegalArgumentException.
        return AudioItem.Type.valueOf(typeName.toUpperCase(Locale.US));
    }

    static String typeName(AudioItem.Type type) {
        // The reverse of typeOf: LIVE_STREAM becomes "live_stream", the form save writes and load
        // reads back.
        return type.name().toLowerCase(Locale.US);
    }

    /**
     * Builds a playlist. A station builds its shell (owner, asset path, modes) with the Context
     * constructor, and reads a track list that needs no fetching with withResources. The playlist
     * manager rebuilds it with the (id, name) constructor and expand, which fetches every
     * playlist link in the track list.
     */
    public static class PlaylistExpander {
        private enum State {
            PENDING,
            RUNNING,
            FINISHED
        }

        /**
         * Used as both the connect and the read timeout of each playlist fetch, 15 seconds apiece.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * The asset folder of the station's tracks.
         */
        public String path;
        /**
         * The station activity's class name; it is the playlist's id.
         */
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String description;
        public String author;
        public String category;

        /**
         * id and name are null with the Context constructor, which makes build fall back to
         * ownerClassName and path.
         */
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * state and cancelled are volatile so another thread can poll isRunning or call cancel
         * while expand runs; failed is set only by expand and read by build.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
            this.id = null;
            this.name = null;
            // Since id is null here, this class name becomes the playlist id when build runs.
            this.ownerClassName = context.getClass().getName();
        }

        /**
         * Rebuilds the playlist with this id and name (the name is the shell's path).
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four parallel arrays as they are, without fetching anything.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);

            // The arrays are read in step by index, so titles, descriptions and types must be at
            // least as long as files, and each type goes through typeOf and must name an
            // AudioItem.Type constant.
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, fetching each playlist link and adding one
         * live stream per address it names. A cancel stops it before the next entry; a failed
         * fetch makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                // cancelled is checked before each entry; entries already added stay, and build
                // still returns them because a cancel does not set failed.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (TYPE_PLAYLIST.equals(types[i]))
                        items.addAll(fetch(files[i], titles[i], descriptions[i]));
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            // FINISHED is set after success, failure and cancel alike, so isRunning turns false in
            // each case.
            state = State.FINISHED;
            return this;
        }

        /**
         * The playlist, or null when a fetch failed.
         */
        public Playlist build() {
            if (failed)
                return null;

            // A copy, so calling expand or withResources again later does not change this
            // playlist.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            // With the Context constructor and path "jazz", the id is the activity's class name
            // and "jazz" is both name and folder; a rebuild with (id, name) and no path uses name
            // as the folder.
            playlist.id = id != null ? id : ownerClassName;
            playlist.name = name != null ? name : path;
            playlist.folder = path != null ? path : name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * Reads a .pls or .m3u playlist over HTTP into live-stream items; titles the file gives
         * win over the entry's title.
         */
        private static List<AudioItem> fetch(String url, String title, String description) throws IOException {
            List<String> lines = new ArrayList<String>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();

                // Any status but 200 fails the fetch, and through expand the whole build.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + url);

                // The body is decoded as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null)
                        lines.add(line.trim());
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }

            List<AudioItem> streams = new ArrayList<AudioItem>();

            // Only a first line of [playlist], in any letter case, selects the .pls parser; any
            // other content is read as .m3u.
            if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                // .pls: FileN=address, TitleN=title
                Map<String, String> files = new LinkedHashMap<String, String>();
                Map<String, String> titles = new HashMap<String, String>();

                // Entries are keyed by the number after the prefix, in file order: File1=x and
                // Title1=Jazz give one stream x titled Jazz, and a File line with no matching
                // Title line takes the entry's title.
                for (String line : lines) {
                    int eq = line.indexOf('=');

                    if (eq < 0)
                        continue;

                    // Keys are lower-cased, so File1 and file1 are one entry; lines such as
                    // NumberOfEntries or Version match neither prefix and are dropped.
                    String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                    String value = line.substring(eq + 1).trim();

                    if (key.startsWith("file"))
                        files.put(key.substring(4), value);
                    else if (key.startsWith("title"))
                        titles.put(key.substring(5), value);
                }

                for (Map.Entry<String, String> file : files.entrySet())
                    streams.add(new AudioItem(file.getValue(), orDefault(titles.get(file.getKey()), title), description, AudioItem.Type.LIVE_STREAM));
            } else {
                // .m3u: one address a line; #EXTINF:duration,title names the next one
                String streamTitle = null;

                for (String line : lines) {
                    // A line such as #EXTINF:-1,Morning Show sets the title for the next address;
                    // an EXTINF line with no comma clears it.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        streamTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        streams.add(new AudioItem(line, orDefault(streamTitle, title), description, AudioItem.Type.LIVE_STREAM));
                        streamTitle = null;
                    }
                }
            }

            // A response that yields no address counts as a failed fetch.
            if (streams.isEmpty())
                throw new IOException("No streams in " + url);
            return streams;
        }

        private static String orDefault(String value, String fallback) {
            // Empty strings count as missing, so a Title1= line with no value also falls back.
            return TextUtils.isEmpty(value) ? fallback : value;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files dir:
     * {"timestamp": save time in ms, "playlist": {id, name, metadata, folder, modes, items}}.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so another thread polling isRunning or hasFailed sees the latest state.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in ms since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            // This is the playlist save writes; load replaces it with the one it reads.
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException; a load cancelled before it starts reads nothing.
         */
        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            // When state is already CANCELLED, load returns without reading and the state stays
            // CANCELLED.
            if (!start())
                return;

            try {
                // openFileInput throws FileNotFoundException for a missing file, which the
                // IOException branch marks FAILED and rethrows.
                JSONObject json = new JSONObject(read(context.openFileInput(filename)));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.FINISHED);
        }

        /**
         * The playlist load read.
         */
        public Playlist createPlaylist(Context context) {
            // Returns null until load succeeds, unless a playlist was passed to the constructor;
            // the context is not used.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // Unlike load, save sets RUNNING directly without checking for CANCELLED, so a
            // cancelled loader still saves.
            state = LoaderState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", toJson(playlist));

                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // timestamp changes only after the bytes were written and the stream closed
                // without error.
                timestamp = now;
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.FINISHED);
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * Starts a run unless it was cancelled before.
         */
        private synchronized boolean start() {
            // start and finish hold the loader's lock, so each one's check and write of state
            // happen together.
            if (state == LoaderState.CANCELLED)
                return false;
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Ends the run unless it was cancelled meanwhile.
         */
        private synchronized void finish(LoaderState end) {
            // Once the state is CANCELLED it keeps that value, even after a load that finished.
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, n);
                // Decodes the whole file as UTF-8, matching the bytes save writes.
                return bytes.toString("UTF-8");
            } finally {
                // The stream is closed here even when a read throws.
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();

            // The nested class reads the playlist's private item list directly.
            for (AudioItem item : playlist.items) {
                JSONObject json = new JSONObject();
                // org.json's put with a null value removes the key, so null fields are left out
                // and come back as null through optString with a null fallback.
                json.put("title", item.title);
                json.put("description", item.description);
                json.put("uri", item.uri);
                json.put("artist", item.artist);
                json.put("album", item.album);
                json.put("year", item.year);
                json.put("type", typeName(item.type));
                items.put(json);
            }

            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("folder", playlist.folder);
            // Modes are stored by enum constant name and read back with valueOf, so renaming a
            // constant makes files saved under the old name fail to load.
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.getJSONObject(i);
                AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
                        itemJson.optString("description", null), typeOf(itemJson.getString("type")));
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                items.add(item);
            }

            // The restored playlist starts at its first track, since the file holds no current
            // index or player state.
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.folder = json.optString("folder", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return playlist;
        }
    }
}
