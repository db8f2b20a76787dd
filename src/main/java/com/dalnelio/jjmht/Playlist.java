/*
 * Holds a playlist's tracks and a current index, and moves that index for previous, manual next
 * and track completion according to the playlist and repeat modes. PlaylistExpander builds a
 * Playlist from string-array resources, fetching remote playlist files into stream tracks.
 * PlaylistLoader saves a Playlist as JSON in a private app file and rebuilds it. An index of -1
 * means no current track. Shuffle draws from one static Random that init replaces.
 */
package com.dalnelio.jjmht;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current index that moves by playlist mode and repeat mode.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: build() expands the lists given to withResources itself. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETION: the current track ended. */
    public enum AdvanceSource { MANUAL, COMPLETION }

    /**
     * Shared by every playlist, so all shuffles draw from the same sequence until init replaces
     * it.
     */
    private static Random random = new Random();

    public String id;
    public String name;
    public String description;
    public String location;
    public String category;
    public String image;
    /** Asset folder that asset items are relative to; null or empty for the assets' root. */
    public String folder;
    /** Class name of the activity that shows this playlist. */
    public String ownerName;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed to the constructor is used as is; PlaylistLoader.write reads it directly.
     */
    private final List<AudioItem> items;
    /**
     * Starts at -1, meaning no track chosen, so getCurrentItem returns null until an index is set
     * or advance moves it.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /**
     * Starts a new shuffle sequence.
     */
    public static void init() {
        random = new Random();
    }

    /**
     * True when an entry of the resource lists is a playlist file that must be fetched and
     * expanded before the list can be shown.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Counts over files; a types array shorter than files passes null as the type of each
        // extra entry.
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistFile(i < types.length ? types[i] : null)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String type) {
        return AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index such as -1 gives null instead of throwing, and getUrl and
        // isPlayable rely on that.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * A track can be played when it has an address.
     */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.hasUrl();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; an index outside the list simply makes getCurrentItem return null.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url matches the first item
            // without an address.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, possibly another instance or another version of its tracks.
     */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * This very playlist object, not another one with the same tracks.
     */
    public boolean sameAs(Playlist other) {
        return this == other;
    }

    /**
     * Steps back one track; from the first track only ALL_TRACKS wraps to the last.
     */
    public void previous() {
        // From index 0 or -1 only ALL_TRACKS moves; under the other modes -1 stays -1 and 0 stays
        // 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves to the next track and returns whether there is one. A finished track repeats under
     * ONE_TRACK; shuffle picks any other track; at the end only ALL_TRACKS starts over.
     */
    public boolean advance(AdvanceSource source) {
        int size = items.size();
        int next;
        // The order of the branches decides the rules: repetition first, then shuffle, then the
        // sequential step, then wrap-around.
        if (size == 0) {
            return false;
        } else if (source == AdvanceSource.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            next = currentIndex;
        } else if (playlistMode == PlaylistMode.SHUFFLE && size > 1) {
            // Picks uniformly among the other tracks by drawing from size-1 values and skipping
            // over the current one. Example: size 5, current 2, nextInt(4) gives 0..3, and 2 or 3
            // shift to 3 or 4, so 2 never repeats. Shuffle ignores the repeat mode and never ends
            // here.
            next = random.nextInt(currentIndex < 0 ? size : size - 1);
            if (currentIndex >= 0 && next >= currentIndex) {
                next++;
            }
        } else if (currentIndex + 1 < size) {
            // A shuffle list of one track also lands here, so it ends or wraps like a sequential
            // one.
            next = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Only ALL_TRACKS wraps at the end; OFF and ONE_TRACK on a manual skip return false
            // and keep the index.
            next = 0;
        } else {
            return false;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Collects every byte before decoding as UTF-8, so a multi-byte character split across two
     * reads still decodes intact.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Writes a playlist to a private app file as JSON, with the time it was written, and reads it
     * back.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a state set from another thread is seen by read's cancellation check.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Either given to the constructor or built once from json by getPlaylist.
         */
        private Playlist playlist;
        /**
         * Set by read and by write; getPlaylist builds from it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, unreadable JSON leaves
         * the loader FAILED.
         */
        public void read(Context context, String fileName) throws IOException {
            // Only JSON errors, including a missing timestamp, give FAILED; an IOException from
            // opening or reading passes out and leaves the state RUNNING.
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                String text = readText(in);
                // A cancel during the read stops before parsing, keeping CANCELLED with no new
                // json or timestamp.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        public Playlist getPlaylist(Context context) {
            // Built once: later calls return the same instance, and a loader made with a playlist
            // returns it without looking at json. Fields saved as null were dropped by put and
            // return as null through optString's fallback.
            if (playlist == null && json != null) {
                JSONArray array = json.optJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.optString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                // Playlist and repeat modes and the playback state are not in the file, so a
                // loaded playlist has the defaults SEQUENTIAL, OFF and Stopped.
                playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
                playlist.description = json.optString("description", null);
                playlist.location = json.optString("location", null);
                playlist.category = json.optString("category", null);
                playlist.image = json.optString("image", null);
                playlist.folder = json.optString("folder", null);
                playlist.ownerName = json.optString("ownerName", null);
            }
            return playlist;
        }

        public void write(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // Taken before writing and stored in the file, so this timestamp equals what a later
            // read of the same file reports.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("location", playlist.location).put("category", playlist.category)
                        .put("image", playlist.image).put("folder", playlist.folder)
                        .put("ownerName", playlist.ownerName).put("items", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // DONE is set only after the bytes are written.
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // JSON errors become FAILED and are rethrown as IOException, giving callers one
                // exception type; other I/O errors leave the state RUNNING.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the resource lists (files, titles, descriptions, track types). A
     * playlist file entry (.pls, .m3u) is fetched over HTTP and its entries become live streams.
     */
    public static class PlaylistExpander {

        /**
         * Used as both the connect and the read timeout when fetching a playlist file.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** The playlist's id and the asset folder of its asset tracks. */
        public String path;
        public String ownerName;
        public String description;
        public String location;
        public String category;
        public String image;
        /**
         * Null unless set; only AUTOMATIC makes build() expand the resource lists itself.
         */
        public ExpandMode expandMode;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String name;
        /**
         * Grows across expand calls; toPlaylist copies it, so each built playlist keeps its own
         * list.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /**
         * A playlist named after the app.
         */
        public PlaylistExpander(Context context) {
            // Path stays null here, so the built playlist has a null id and folder, the assets'
            // root.
            name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesResId);
            titles = resources.getStringArray(titlesResId);
            descriptions = resources.getStringArray(descriptionsResId);
            trackTypes = resources.getStringArray(trackTypesResId);
            return this;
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

        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Turns the lists into tracks, fetching playlist files; stops early once cancelled. An
         * entry whose playlist file cannot be fetched is left out.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made before this call is kept, and the loop below then adds nothing.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // Cancellation is checked before each entry; tracks already added stay in items.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Shorter lists yield null for missing entries. Example: with 3 files and 2
                // titles, the third track gets a null title.
                String title = (i < titles.length) ? titles[i] : null;
                String description = (i < descriptions.length) ? descriptions[i] : null;
                String type = (i < trackTypes.length) ? trackTypes[i] : null;
                if (isPlaylistFile(type)) {
                    addPlaylistFile(files[i], title, description);
                } else {
                    items.add(new AudioItem(files[i], title, description, AudioItem.TrackType.fromName(type)));
                }
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        private void addPlaylistFile(String url, String title, String description) {
            try {
                // Null Accept and User-Agent leave those headers unset.
                HttpURLConnection connection = HttpTransfer.openConnection(url, null, null, TIMEOUT_MILLIS, TIMEOUT_MILLIS);
                try (InputStream in = connection.getInputStream()) {
                    // .pls lines are "FileN=address".
                    for (String line : readText(in).split("\n")) {
                        line = line.trim();
                        // Takes any line starting with "file" in any case that has an '=' after
                        // its first character, keeping what follows the first '='. Example:
                        // "File1=abc" gives "abc", while "Title1=abc" and a bare address line are
                        // skipped.
                        if (line.toLowerCase(Locale.US).startsWith("file") && line.indexOf('=') > 0) {
                            items.add(new AudioItem(line.substring(line.indexOf('=') + 1).trim(), title, description,
                                    AudioItem.TrackType.STREAM));
                        }
                    }
                } finally {
                    // Releases the connection whether or not the body could be read.
                    connection.disconnect();
                }
            } catch (IOException e) {
                // The body is read in full before any line is parsed, so a failed fetch adds no
                // tracks for this entry and the error is only printed.
                e.printStackTrace();
            }
        }

        /**
         * With ExpandMode.AUTOMATIC the lists given to withResources are expanded first.
         */
        public Playlist build() {
            // Files is set only by withResources, so without that call build just wraps what
            // earlier expand calls produced.
            if (expandMode == ExpandMode.AUTOMATIC && files != null) {
                expand(files, titles, descriptions, trackTypes);
            }
            return toPlaylist();
        }

        public Playlist toPlaylist() {
            // Copies items so that later expand calls cannot change a playlist already built.
            Playlist playlist = new Playlist(path, name, new ArrayList<>(items));
            // The same path serves as the playlist's id and as the asset folder its asset tracks
            // are resolved against.
            playlist.folder = path;
            playlist.ownerName = ownerName;
            playlist.description = description;
            playlist.location = location;
            playlist.category = category;
            playlist.image = image;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }
}
