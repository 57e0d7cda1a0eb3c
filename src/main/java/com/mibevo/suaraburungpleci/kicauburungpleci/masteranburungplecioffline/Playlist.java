package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of AudioItems with a current index that moves under its PlayOrder and RepeatMode. Its
 * id is the "AudioNNNNNN/playlist_..." path a screen gives it, which is also the asset folder of
 * its asset items. Built by PlaylistExpander, kept as JSON in the app's files by PlaylistFile.
 */
public class Playlist {

    public enum PlayOrder {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /** MANUAL for the user's next; AUTOMATIC for the end of a track, which ONE_TRACK repeats. */
    public enum AdvanceReason {
        MANUAL, AUTOMATIC
    }

    public String id;
    public String title;
    /** The asset folder of the asset items: the id. */
    public String folder;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state, which the row of the current item shows. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description, imageUrl, author, category, info, annotation, version, timestamp,
            created, type, source, copyright, tags;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order under SHUFFLE: a permutation of the indices, the current one first. */
    private List<Integer> shuffledOrder;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.title = title;
        this.items = new ArrayList<>(items);
    }

    /**
     * Whether a screen's list goes through its PlaylistManager (kept in a playlist file and
     * refreshed by expanding) rather than being built at once: true when some track is not an
     * asset, so it lives outside the app.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < files.length && i < types.length; i++) {
            AudioItem.Type type = AudioItem.Type.of(types[i]);
            if (type != null && type != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index past either end clears the current item (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this item, or else of the same track (the same uri); -1 when neither is here. */
    public int indexOf(AudioItem item) {
        int index = items.indexOf(item);
        for (int i = 0; index == -1 && i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                index = i;
            }
        }
        return index;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Two instances that hold the same playlist: the same id and the same tracks. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && hasSameTracks(other);
    }

    /** The same tracks in the same order, whatever the ids. */
    public boolean hasSameTracks(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order for SHUFFLE that starts at the current item; the list keeps its order. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffledOrder = order;
    }

    /**
     * Moves to the next item in play order and returns its index. At the end it wraps under
     * ALL_TRACKS and otherwise returns -1, keeping the current item. ONE_TRACK keeps the current
     * item when the track ended (AUTOMATIC).
     */
    public int next(AdvanceReason reason) {
        List<Integer> order = playOrder();
        int position = order == null ? currentIndex : order.indexOf(currentIndex);
        if (position != -1 && reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        return moveTo(position + 1, order);
    }

    /** Moves to the previous item in play order, as next does the other way. */
    public int previous() {
        List<Integer> order = playOrder();
        int position = order == null ? currentIndex : order.indexOf(currentIndex);
        return moveTo(position - 1, order);
    }

    private List<Integer> playOrder() {
        if (playOrder != PlayOrder.SHUFFLE) {
            return null;
        }
        if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
            shuffle();
        }
        return shuffledOrder;
    }

    private int moveTo(int position, List<Integer> order) {
        int count = items.size();
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS || count == 0) {
                return -1;
            }
            position = position < 0 ? count - 1 : 0;
        }
        currentIndex = order == null ? position : order.get(position);
        return currentIndex;
    }

    /** The progress of an expander's or a playlist file's work. */
    abstract static class Work {
        private volatile boolean pending = true;
        private volatile boolean running;

        void begin() {
            pending = false;
            running = true;
        }

        void end() {
            pending = false;
            running = false;
        }

        /** Made, and no work begun yet. */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Builds a Playlist from a screen's four parallel arrays (track files, titles, descriptions
     * and types), read from resources or handed over by a PlaylistManager. An entry whose type
     * is not a kind of AudioItem.Type makes build() return null; so does cancel().
     */
    public static class PlaylistExpander extends Work {
        /** The playlist's id and asset folder. */
        public String path;
        public String title;
        public ExpandMode expandMode;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description, imageUrl, author, category, info, annotation, version, timestamp,
                created, type, source, copyright, tags;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private boolean failed;

        /** The screens' expander; they set path, the modes and ownerClassName. */
        public PlaylistExpander(Context context) {
        }

        /** A PlaylistManager's expander, for the playlist it expands. */
        public PlaylistExpander(String path, String title) {
            this.path = path;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            begin();
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type kind = AudioItem.Type.of(types[i]);
                failed |= kind == null;
                items.add(new AudioItem(kind, files[i], titles[i], descriptions[i]));
            }
            end();
            return this;
        }

        public Playlist build() {
            end();
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(path, title, items);
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.version = version;
            playlist.timestamp = timestamp;
            playlist.created = created;
            playlist.type = type;
            playlist.source = source;
            playlist.copyright = copyright;
            playlist.tags = tags;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files, with the time it was saved.
     * A load stops early once abortMode is set, and then reports isCancelled().
     */
    public static class PlaylistFile extends Work {

        public enum AbortMode {
            CANCEL
        }

        public volatile AbortMode abortMode;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;
        private boolean failed;

        public PlaylistFile() {
        }

        /** For saving the playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; content that is not a
         * saved playlist sets hasFailed().
         */
        public void load(Context context, String filename) throws IOException {
            begin();
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[4096];
                    for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                end();
            }
        }

        /** The playlist that load() read. */
        public Playlist createPlaylist(Context context) {
            JSONArray tracks = json.optJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Type.of(text(track, "type")), text(track, "uri"),
                        text(track, "title"), text(track, "description"));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "title"), items);
            playlist.playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.description = text(json, "description");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.author = text(json, "author");
            playlist.category = text(json, "category");
            playlist.info = text(json, "info");
            playlist.annotation = text(json, "annotation");
            playlist.version = text(json, "version");
            playlist.timestamp = text(json, "playlistTimestamp");
            playlist.created = text(json, "created");
            playlist.type = text(json, "type");
            playlist.source = text(json, "source");
            playlist.copyright = text(json, "copyright");
            playlist.tags = text(json, "tags");
            return playlist;
        }

        /** Writes the playlist, stamped with the current time, replacing the file. */
        public void save(Context context, String filename) throws IOException {
            begin();
            try {
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    tracks.put(new JSONObject().put("type", item.type == null ? null : item.type.name())
                            .put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject out = new JSONObject().put("timestamp", timestamp).put("tracks", tracks)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("playOrder", playlist.playOrder.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("info", playlist.info).put("annotation", playlist.annotation)
                        .put("version", playlist.version).put("playlistTimestamp", playlist.timestamp)
                        .put("created", playlist.created).put("type", playlist.type)
                        .put("source", playlist.source).put("copyright", playlist.copyright)
                        .put("tags", playlist.tags);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                throw new IOException(e.toString());
            } finally {
                end();
            }
        }

        private static String text(JSONObject object, String name) {
            return object.isNull(name) ? null : object.optString(name);
        }

        public boolean isCancelled() {
            return abortMode == AbortMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }
    }
}
