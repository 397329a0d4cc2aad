/*
 * Holds a fixed list of audio tracks and a cursor that next, previous and setCurrent move under
 * the inherited repeat and shuffle modes; while shuffling, a permutation in order, drawn when
 * first needed, decides which index follows which. PlaylistExpander gathers tracks from string
 * resource arrays, replacing each m3u entry with the entries it reads from an asset or over HTTP,
 * and build turns them into a Playlist. PlaylistLoader saves a Playlist's fields and tracks as
 * JSON in an app-private file and reads them back into a new one, checking a volatile mode that
 * another thread can set to CANCELLED.
 */
package com.mivorio.dev872461.app1007508;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a cursor that follows the shuffle and repeat modes. The id
 * names the list: the same screen's list keeps it through build, expand, save and load.
 */
public class Playlist extends PlaylistDetails {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum ExpandMode { AUTOMATIC }

    /**
     * Why the cursor moves on: a user's step, or the end of the playing track.
     */
    enum AdvanceReason { MANUAL, TRACK_FINISHED }

    /**
     * Track type of an entry that is an .m3u list of tracks.
     */
    static final String TYPE_M3U = "m3u";

    /**
     * isSameAs compares only this; a null id matches no list, not even this one.
     */
    final String id;
    String title;
    /**
     * Saved and restored by PlaylistLoader under its enum name.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> tracks;
    /**
     * -1 means no track is chosen yet.
     */
    private int current = -1;
    // Play order while shuffling: positions in it map to indices of tracks.
    private List<Integer> order;

    // Results of loadFromResources, by track types array.
    private static final Map<Integer, Boolean> expandableLists = new HashMap<>();

    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        // A copy, never changed afterwards, so indices stay fixed and a shuffle order of the same
        // size always fits it.
        this.tracks = new ArrayList<>(tracks);
    }

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    AudioItem trackAt(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    int currentIndex() {
        return current;
    }

    AudioItem currentTrack() {
        return trackAt(current);
    }

    /**
     * Makes a track current; while shuffling, a newly chosen track starts a new play order.
     */
    void setCurrent(int index) {
        // An out-of-range index, such as the -1 a saved list without a current track gives, is
        // ignored; choosing the current track again keeps the shuffle order.
        if (isValidIndex(index) && index != current) {
            current = index;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Example: order [0, 2, 1] and setCurrent(1) draw a new order starting with 1,
                // such as [1, 0, 2].
                shuffle();
            }
        }
    }

    boolean isPlayable(int index) {
        AudioItem item = trackAt(index);
        return item != null && item.hasUri();
    }

    String getUri(int index) {
        AudioItem item = trackAt(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track and returns its index, or -1 when the list ends (repeat
     * OFF). A finished track is played again under ONE_TRACK; ALL_TRACKS wraps to the start.
     */
    int next(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return -1;
        }
        // Only a finished track repeats: a MANUAL step under ONE_TRACK moves on, and with no
        // current track the list starts from its first position.
        if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return current;
        }
        // With current at -1, position() gives -1, so this lands on position 0, the head of the
        // play order.
        int position = position() + 1;
        if (position >= tracks.size()) {
            // OFF and ONE_TRACK both stop here and leave current where it was.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // Example: three tracks in order with current 2 under ALL_TRACKS reach position 3, wrap to
        // 0 and return 0; shuffled with order [1, 2, 0], position 1 + 1 = 2 maps to index 0.
        current = indexAt(position);
        return current;
    }

    /**
     * Moves the cursor to the previous track; before the first it wraps under ALL_TRACKS and
     * otherwise stays on the first.
     */
    int previous() {
        if (tracks.isEmpty()) {
            return -1;
        }
        // With no current track this is -2, so previous then picks the last position under
        // ALL_TRACKS and the first otherwise.
        int position = position() - 1;
        if (position < 0) {
            // Example: at position 0 of four, ALL_TRACKS goes to position 3; other modes stay at 0
            // and return the same index.
            position = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
        }
        current = indexAt(position);
        return current;
    }

    /**
     * Draws a new play order; the current track comes first in it.
     */
    void shuffle() {
        order = new ArrayList<>();
        // The current index is left out here and put back at the front, so order holds every index
        // once; with current -1 it is a plain shuffle of all.
        for (int i = 0; i < tracks.size(); i++) {
            if (i != current) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (current != -1) {
            order.add(0, current);
        }
    }

    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Drawn on first use in shuffle mode; an order kept from an earlier spell of shuffling is
        // reused, since its size still matches.
        if (order == null || order.size() != tracks.size()) {
            shuffle();
        }
        return true;
    }

    private int position() {
        if (current == -1) {
            return -1;
        }
        return isShuffling() ? order.indexOf(current) : current;
    }

    private int indexAt(int position) {
        return isShuffling() ? order.get(position) : position;
    }

    /**
     * The same list, whatever its tracks.
     */
    boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same tracks, in any order.
     */
    boolean sameContent(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Each match is removed from a copy of other's tracks, so duplicates must occur equally
        // often: [A, A, B] against [A, B, B] fails on the second A.
        List<AudioItem> rest = new ArrayList<>(other.tracks);
        for (AudioItem item : tracks) {
            int i = 0;
            while (i < rest.size() && !item.matches(rest.get(i))) {
                i++;
            }
            if (i == rest.size()) {
                return false;
            }
            rest.remove(i);
        }
        return true;
    }

    /**
     * The same list with the same tracks in the same order.
     */
    boolean isEqualTo(Playlist other) {
        // Order matters here: [A, B] and [B, A] under one id are sameContent but not isEqualTo.
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).matches(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when an entry of the resource arrays is an m3u list, so the list needs expanding.
     */
    static boolean loadFromResources(Context context, int typesArray, int filesArray) {
        // The cache is static and shared, so reads and fills happen under its lock.
        synchronized (expandableLists) {
            // Keyed by the types array id alone: a later call with that array returns the stored
            // answer whatever filesArray names.
            Boolean expandable = expandableLists.get(typesArray);
            if (expandable == null) {
                Resources resources = context.getResources();
                String[] types = resources.getStringArray(typesArray);
                String[] files = resources.getStringArray(filesArray);
                expandable = false;
                for (int i = 0; i < types.length; i++) {
                    // A types entry without a file entry is checked against an empty name, so only
                    // its type can mark it; one m3u entry is enough.
                    expandable |= isM3u(types[i], i < files.length ? files[i] : "");
                }
                expandableLists.put(typesArray, expandable);
            }
            return expandable;
        }
    }

    /**
     * Forgets what loadFromResources found, so the arrays are read again.
     */
    static void resetLoader() {
        synchronized (expandableLists) {
            expandableLists.clear();
        }
    }

    private static boolean isM3u(String type, String file) {
        // Either the type reads m3u in any case, or the file name, lowercased in the default
        // locale, ends in .m3u: type "M3U" or file "Live.M3U" both count.
        return TYPE_M3U.equalsIgnoreCase(type) || (file != null && file.toLowerCase().endsWith("." + TYPE_M3U));
    }

    private static String entry(String[] values, int index) {
        // A missing array or an index past its end gives an empty string.
        return (values != null && index < values.length) ? values[index] : "";
    }

    /**
     * Reads a saved playlist (new PlaylistLoader()) or saves one (new PlaylistLoader(playlist)) in
     * an app-private JSON file. Setting mode to CANCELLED stops the work.
     */
    static class PlaylistLoader {
        /**
         * PENDING moves to RUNNING on begin, then DONE or FAILED; CANCELLED, set from outside, is
         * kept by begin, end and fail.
         */
        enum LoaderMode { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderMode mode = LoaderMode.PENDING;
        // When the loaded file was saved, in ms.
        long timestamp;
        private final Playlist playlist;
        private JSONObject data;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return mode == LoaderMode.PENDING;
        }

        boolean isRunning() {
            return mode == LoaderMode.RUNNING;
        }

        boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        boolean hasFailed() {
            return mode == LoaderMode.FAILED;
        }

        private boolean begin() {
            if (mode == LoaderMode.CANCELLED) {
                return false;
            }
            mode = LoaderMode.RUNNING;
            return true;
        }

        private void end() {
            if (mode == LoaderMode.RUNNING) {
                mode = LoaderMode.DONE;
            }
        }

        private IOException fail(Exception e) {
            if (mode != LoaderMode.CANCELLED) {
                mode = LoaderMode.FAILED;
            }
            // Keeps callers to one checked type: JSONException is wrapped, an IOException passes
            // through unchanged.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read
         */
        void load(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            // A missing file throws FileNotFoundException, an IOException, so it also goes through
            // fail and leaves mode FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after each read of up to 8192 bytes; the chunk read when
                // it came is dropped.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled load returns quietly with no data, so createPlaylist then gives
                // null.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp is required: its absence throws JSONException, and the load fails.
                timestamp = json.getLong("timestamp");
                // data is set only after the whole file has parsed, so createPlaylist never sees
                // half a load.
                data = json;
                end();
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }

        Playlist createPlaylist(Context context) {
            if (data == null) {
                return null;
            }
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = data.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject t = array.getJSONObject(i);
                    // source is required and must name an AudioItem.Source constant; otherwise
                    // JSONException or IllegalArgumentException ends the build below.
                    AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null),
                            t.optString("uri", null), AudioItem.Source.valueOf(t.getString("source")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(data.optString("id", null), data.optString("title", null), items);
                p.folder = data.optString("folder", null);
                // The modes are set before setCurrent, so a shuffled list draws its new order
                // around the restored track.
                p.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
                p.playerState = AudioService.PlayerState.valueOf(data.getString("playerState"));
                p.author = data.optString("author", null);
                p.imageUrl = data.optString("imageUrl", null);
                p.description = data.optString("description", null);
                p.websiteUrl = data.optString("websiteUrl", null);
                p.enclosure = data.optString("enclosure", null);
                p.link = data.optString("link", null);
                p.type = data.optString("type", null);
                p.clickCount = data.optInt("clickCount");
                p.assetBase = data.optString("assetBase", null);
                p.assetExtension = data.optString("assetExtension", null);
                p.imageBase = data.optString("imageBase", null);
                p.imageExtension = data.optString("imageExtension", null);
                p.setCurrent(data.optInt("current", -1));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                // Any missing or unknown required field yields null and mode FAILED, even after a
                // cancel.
                mode = LoaderMode.FAILED;
                return null;
            }
        }

        void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                Playlist p = playlist;
                JSONObject json = new JSONObject();
                // Each save stamps the current time, which load reads back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                // A null value given to put removes the key, and optString's null fallback
                // restores it as null on load.
                json.put("id", p.id);
                json.put("title", p.title);
                json.put("folder", p.folder);
                json.put("repeatMode", p.repeatMode.name());
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("playerState", p.playerState.name());
                json.put("author", p.author);
                json.put("imageUrl", p.imageUrl);
                json.put("description", p.description);
                json.put("websiteUrl", p.websiteUrl);
                json.put("enclosure", p.enclosure);
                json.put("link", p.link);
                json.put("type", p.type);
                json.put("clickCount", p.clickCount);
                json.put("assetBase", p.assetBase);
                json.put("assetExtension", p.assetExtension);
                json.put("imageBase", p.imageBase);
                json.put("imageExtension", p.imageExtension);
                // The raw index, -1 when nothing is chosen; createPlaylist passes it through
                // setCurrent.
                json.put("current", p.current);
                JSONArray array = new JSONArray();
                for (AudioItem item : p.tracks) {
                    array.put(new JSONObject()
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("uri", item.uri)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year)
                            .put("source", item.source.name()));
                }
                json.put("tracks", array);
                // The only cancel check: once writing starts, the save runs to its end.
                if (isCancelled()) {
                    return;
                }
                // MODE_PRIVATE replaces any earlier file of that name in the app's files
                // directory.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                end();
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }
    }

    /**
     * Builds a playlist from the resource arrays. new PlaylistExpander(context) is the screen's
     * builder, whose id follows from its activity and folder; new PlaylistExpander(id, title)
     * keeps the id of the list being expanded. expand() replaces each m3u entry with the tracks
     * it lists.
     */
    static class PlaylistExpander extends PlaylistDetails {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private volatile State state = State.PENDING;
        private final Context context;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();

        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        String activityClassName;

        PlaylistExpander(Context context) {
            this.context = context;
            // No id or title here; build derives the id, and readM3u reads assets through this
            // context.
            this.id = null;
            this.title = null;
        }

        PlaylistExpander(String id, String title) {
            // Without a context, readM3u falls back to the application context for assets.
            this.context = null;
            this.id = id;
            this.title = title;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Takes the tracks of the resource arrays as they stand, without expanding.
         */
        PlaylistExpander withTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] fileArray = res.getStringArray(files);
            String[] titleArray = res.getStringArray(titles);
            String[] descriptionArray = res.getStringArray(descriptions);
            String[] typeArray = res.getStringArray(types);
            // The file array sets the count; shorter title, description or type arrays give empty
            // strings for the rest.
            for (int i = 0; i < fileArray.length; i++) {
                tracks.add(new AudioItem(entry(titleArray, i), entry(descriptionArray, i), fileArray[i],
                        AudioItem.Source.fromType(entry(typeArray, i))));
            }
            return this;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the start leaves the expander as it is.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            try {
                // An m3u entry is replaced in place by its tracks, so order holds: [a.mp3,
                // list.m3u with three entries, b.mp3] gives five tracks, appended after any that
                // withTracks added.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (isM3u(entry(types, i), files[i])) {
                        tracks.addAll(readM3u(files[i], entry(descriptions, i)));
                    } else {
                        tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                                AudioItem.Source.fromType(entry(types, i))));
                    }
                }
            } catch (IOException e) {
                // The first failing list ends the loop; tracks gathered so far stay, but build
                // then returns null.
                e.printStackTrace();
                if (!isCancelled()) {
                    state = State.FAILED;
                }
            }
            // Only a RUNNING state becomes DONE, so a cancel during the loop stays CANCELLED.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The tracks an m3u lists, with their #EXTINF titles. An http(s) list's entries are
         * streams resolved against its URL; an asset list's entries are assets of the folder.
         */
        private List<AudioItem> readM3u(String file, String description) throws IOException {
            // Whether the list itself is remote decides both how it is opened and how its relative
            // entries are resolved.
            boolean remote = UriUtils.isWebUri(Uri.parse(file));
            InputStream in;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // The status is checked before the body is read; an error status throws after
                // disconnecting.
                if (connection.getResponseCode() >= 400) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                // Asset lists are looked up inside folder unless it is empty.
                Context c = context != null ? context : MivorioApplication.getContext();
                in = c.getAssets().open(TextUtils.isEmpty(folder) ? file : folder + "/" + file);
            }
            List<AudioItem> items = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                String trackTitle = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // The title is whatever follows the first comma: "#EXTINF:-1,Morning Show"
                    // gives "Morning Show"; no comma gives no title.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean web = UriUtils.isWebUri(Uri.parse(line));
                        // Only entries of a remote list that are not web URIs themselves are
                        // resolved against its URL: "song.mp3" in .../radio/list.m3u becomes
                        // .../radio/song.mp3.
                        String uri = remote && !web ? new URL(new URL(file), line).toString() : line;
                        if (TextUtils.isEmpty(trackTitle)) {
                            // Without an #EXTINF title the last path segment names the track, so
                            // .../radio/song.mp3 is titled song.mp3.
                            trackTitle = Uri.parse(uri).getLastPathSegment();
                        }
                        // STREAM when either the list or the entry is remote, ASSET otherwise; all
                        // entries share the m3u entry's description.
                        items.add(new AudioItem(trackTitle, description, uri,
                                remote || web ? AudioItem.Source.STREAM : AudioItem.Source.ASSET));
                        // Cleared so an #EXTINF title names only the entry right after it.
                        trackTitle = null;
                    }
                }
            }
            return items;
        }

        /**
         * The playlist, or null when expanding failed.
         */
        Playlist build() {
            // Only FAILED blocks a build; a pending or cancelled expander still builds from the
            // tracks it holds.
            if (state == State.FAILED) {
                return null;
            }
            // Without a given id, activityClassName and folder form it: "AudioActivity" and
            // "music" give "AudioActivity:music".
            Playlist p = new Playlist(id != null ? id : activityClassName + ":" + folder, title, tracks);
            p.copyDetails(this);
            return p;
        }
    }
}
