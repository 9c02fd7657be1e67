/*
 * Holds one screen's tracks, its current index and its play order, and moves through them for the
 * audio service. next and previous walk an order array, which is either 0..n-1 or a shuffled
 * permutation kept until shuffle() runs again; the repeat mode decides what happens at the ends.
 * PlaylistExpander assembles a Playlist from parallel resource arrays and fetches remote m3u lists
 * for entries of type playlist. PlaylistFile saves and restores a playlist as JSON in app storage.
 * Both helpers keep volatile state and cancel flags, so another thread can poll their progress or
 * stop them.
 */
package com.mivorio.dev455392.app963495;

import android.content.Context;
import android.content.res.Resources;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one audio screen, the track being played and the order they play in.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a press of next; AUTOMATIC is the end of a track.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String copyright;
    /**
     * Folder under assets that holds the asset tracks: id up to its last '/'.
     */
    public String folder;
    /**
     * Read on every next and previous; switching back to SHUFFLE reuses the last shuffled order if
     * one exists.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by the service on each state change, so holders of this object can read the player
     * state from it.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    private int currentIndex = -1;
    /**
     * Track indices in shuffled play order; null until shuffle() first runs.
     */
    private int[] order;

    Playlist() {
    }

    /**
     * Nothing is kept between syncs with the service, so there is nothing to reset here.
     */
    static void beginSync() {
    }

    /**
     * True as soon as one type entry equals the lower-cased name "playlist". Only indices present
     * in both arrays are checked, e.g. 3 types and 2 files check the first two.
     */
    static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayId);
        String[] files = resources.getStringArray(trackFilesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.PLAYLIST.name().toLowerCase(Locale.ROOT).equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with the same id, both null included, count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Same playlist with the same tracks and the same current track.
     */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        // The cheap checks run first; after them the tracks are compared pairwise with isSameAs.
        if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // In SEQUENTIAL both orders are fresh 0..n-1 arrays, so equal sizes match; in SHUFFLE the
        // stored permutations are compared. The call may create a shuffled order on either
        // playlist that had none.
        return other != null && Arrays.equals(getOrder(), other.getOrder());
    }

    public int size() {
        return items.size();
    }

    public void setCurrentIndex(int index) {
        // No range check here; an invalid index only makes getCurrentItem return null.
        currentIndex = index;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so with duplicate tracks the earliest index is returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Likewise the first track with an equal uri wins, and a null uri matches a null uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The cache keeps each track's play position under its uri.
     */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Makes a new random play order that holds each track once.
     */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        // Copied into an int array; e.g. 3 tracks might give {2,0,1}.
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    /**
     * The play order: the list order, or the shuffled one in SHUFFLE mode.
     */
    private int[] getOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null) {
                shuffle();
            }
            return order;
        }
        // A new identity array on each call, e.g. 3 tracks give {0,1,2}.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        // -1 when the index is not in the order, as for a currentIndex of -1.
        return -1;
    }

    public boolean previous() {
        int[] playOrder = getOrder();
        int position = positionOf(playOrder, currentIndex);
        // At the first position, or with no current track, nothing moves and false is returned.
        if (position <= 0) {
            return false;
        }
        currentIndex = playOrder[position - 1];
        return true;
    }

    /**
     * Returns false, keeping the current track, when playback should stop: the list is empty or
     * its end was reached with no ALL_TRACKS repeat. At the end of a track, ONE_TRACK stays on it.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Only the end of a track repeats it; a manual next moves on even in ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = getOrder();
        // With no current track the position is -1, so the first track in the order is taken:
        // order {2,0,1} gives track 2.
        int position = positionOf(playOrder, currentIndex);
        // With order {2,0,1} and current track 0 (position 1) the next track is 1; with current
        // track 1 (position 2) the end is reached.
        if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
            return true;
        }
        // Wraps to the start of the same order, so SHUFFLE replays the same permutation rather
        // than a new one.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[0];
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from track arrays. Entries of type "playlist" name a remote m3u
     * file, whose entries are added as remote tracks. cancel() may be called from any thread.
     */
    public static class PlaylistExpander {

        /**
         * The state goes PENDING, then RUNNING once addTracks starts, then DONE in build.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        /**
         * The playlist id, as "folder/name".
         */
        public String baseName;
        public String description;
        public String author;
        public String imageUrl;
        public String copyright;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityName;

        private String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that another thread polling isPending, isRunning or isCancelled sees the
         * latest writes.
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            baseName = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel: entry i of each describes one track.
         */
        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId,
                                          int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayId),
                    resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId),
                    resources.getStringArray(typesArrayId));
        }

        /**
         * A remote playlist that cannot be fetched is left out.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            state = RUNNING;
            // Cancel is checked before each entry. Titles, descriptions and types are indexed by
            // files, so each must be at least as long as files.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // The type string is upper-cased to the enum name; an unknown name throws
                // IllegalArgumentException from valueOf.
                AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i].toUpperCase(Locale.ROOT));
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        // The entry's own title is not used: each remote track takes its #EXTINF
                        // title and this entry's description.
                        addRemoteTracks(files[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    AudioItem item = new AudioItem();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    item.type = type;
                    // Tracks keep the array order, and a remote list's tracks go where its entry
                    // stood.
                    tracks.add(item);
                }
            }
            return this;
        }

        private void addRemoteTracks(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 throws, so addTracks skips this entry; tracks added
                // earlier stay.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // m3u: #EXTINF:<length>,<title> before each URL.
                String entryTitle = null;
                String line;
                // A cancel stops reading mid-file.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The text after the first comma is the title, e.g. "#EXTINF:123,Song"
                        // gives "Song".
                        entryTitle = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem entry = new AudioItem();
                        entry.uri = line;
                        entry.title = entryTitle;
                        entry.description = description;
                        entry.type = AudioItem.Type.REMOTE;
                        tracks.add(entry);
                        // Reset so that a URL with no #EXTINF line of its own gets a null title.
                        entryTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            // DONE is set even when cancelled, so isRunning turns false either way.
            state = DONE;
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = baseName;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.copyright = copyright;
            // The id "audio/jazz" gives the folder "audio".
            playlist.folder = folderOf(baseName);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    private static String folderOf(String id) {
        // A null id, or one without '/', gives "", the asset root.
        if (id == null || id.lastIndexOf('/') < 0) {
            return "";
        }
        return id.substring(0, id.lastIndexOf('/'));
    }

    /**
     * Reads or writes a playlist as JSON in the app's files dir. The file also holds the time it
     * was written. A cancel set from another thread stops a read, which then returns normally
     * with isCancelled() true.
     */
    public static class PlaylistFile {

        public enum CancelReason {
            CANCELLED, STOPPED
        }

        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        /**
         * Any non-null reason counts as cancelled; read checks it before each 4 KB read.
         */
        public volatile CancelReason cancelReason;
        /**
         * When the file was written, in currentTimeMillis time.
         */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        /**
         * Set when the file is not valid JSON or has no numeric timestamp.
         */
        private boolean failed;
        private volatile int state = PENDING;

        /**
         * For reading; write needs the constructor that takes a playlist.
         */
        public PlaylistFile() {
            playlist = null;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is not a playlist
         * leaves isFailed() true.
         */
        public void read(Context context, String filename) throws IOException {
            state = RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[4096];
                    int count;
                    // Cancel is checked before each read, so at most one more buffer is read after
                    // it is set.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                }
                // A cancelled read leaves json null, so toPlaylist returns null.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
            } finally {
                // DONE in every outcome, including a missing file and a cancel.
                state = DONE;
            }
        }

        /**
         * The playlist read by read(); null if nothing was read.
         */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            Playlist result = new Playlist();
            // Missing keys are read as null through the null fallback.
            result.id = json.optString("id", null);
            result.title = json.optString("title", null);
            result.description = json.optString("description", null);
            result.author = json.optString("author", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.copyright = json.optString("copyright", null);
            result.folder = json.optString("folder", null);
            // An unknown mode name throws IllegalArgumentException from valueOf.
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray tracks = json.optJSONArray("tracks");
            // A missing tracks array gives a playlist with no tracks.
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = track.optString("uri", null);
                item.title = track.optString("title", null);
                item.description = track.optString("description", null);
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                // A track with no type is read as REMOTE.
                item.type = AudioItem.Type.valueOf(track.optString("type", AudioItem.Type.REMOTE.name()));
                result.items.add(item);
            }
            return result;
        }

        public void write(Context context, String filename) throws IOException {
            state = RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The time is taken when the JSON is built and also kept on this object.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                // On Android, JSONObject.put with a null value removes the key, so null fields are
                // left out and read back as null.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("copyright", playlist.copyright);
                out.put("folder", playlist.folder);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    os.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                // JSON errors reach the caller as IOException, the one exception write declares.
                throw new IOException(e);
            } finally {
                state = DONE;
            }
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        /**
         * The read ended without an error but gave no playlist.
         */
        public boolean isFailed() {
            return failed;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }
}
