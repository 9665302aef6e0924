/*
 * Holds an ordered list of AudioItem tracks with a current index, and steps through them in list
 * order or in a shuffled order according to the repeat mode. PlaylistBuilder turns resource track
 * arrays into a Playlist, expanding M3U, PLS and RSS entries read from the assets or over HTTP
 * into their tracks. PlaylistLoader writes a playlist with its save time as JSON to private
 * storage and reads it back. Builder and loader keep a PENDING, RUNNING, DONE state and a cancel
 * flag in volatile fields so that another thread can poll or stop them.
 */
package com.callerio.exolyricswallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current track, a play order (sequential or shuffled), a repeat
 * mode, the player state and the list's own details.
 */
public class Playlist {

    enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistSource { AUTOMATIC }

    /** What moves to another track: the user, or the end of the track playing. */
    enum AdvanceTrigger { MANUAL, AUTOMATIC }

    /**
     * One generator is shared by every shuffle.
     */
    private static final Random RANDOM = new Random();

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The shuffled play order: positions of items; null until the list is shuffled. */
    private int[] order;

    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistSource source;
    /** The asset folder the tracks' paths are relative to; none when they are relative to the assets. */
    String folder;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    String id;
    String title;
    String description;
    String artworkUrl;
    String author;
    String link;
    String subtitle;
    Object options;
    Object extras;
    long lastUpdated;
    /** The current track, -1 for none. */
    int index = -1;
    /** The playback position in the current track, in ms. */
    int position;
    int flags;

    int size() {
        return items.size();
    }

    /** The track at the index, or null for an index out of the list. */
    AudioItem getItem(int index) {
        // An index of -1 or past the end gives null, so getCurrent is null when no track is
        // current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return index;
    }

    /**
     * The index is stored unchecked; an out-of-range value makes getCurrent return null.
     */
    void setCurrentIndex(int index) {
        this.index = index;
    }

    AudioItem getCurrent() {
        return getItem(index);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrent(int index) {
        return index == this.index;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first track that AudioItem.matches accepts wins; -1 when none does.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first track
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The same list: the same id, whatever tracks it holds now. */
    boolean isSameAs(Playlist other) {
        // Two distinct lists without ids never count as the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    boolean isIdenticalTo(Playlist other) {
        return other == this;
    }

    /** True when both lists play in the same order. */
    boolean sharesOrderWith(Playlist other) {
        // Two lists that were never shuffled both have a null order and so count as sharing it.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Comparisons keep no state between calls, so there is nothing to reset. */
    static void resetCache() {
    }

    /** A new random play order, which starts with the current track. */
    void shuffle() {
        // Every position except the current one is shuffled, and the current one goes first. With
        // 4 tracks and index 2, [0, 1, 3] might become [3, 0, 1], giving [2, 3, 0, 1]. With no
        // current track all positions are shuffled, so the order always has one entry per track.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != index) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, RANDOM);
        if (isValidIndex(index)) {
            rest.add(0, index);
        }
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    /**
     * Maps a track position to its step in the play order; in sequential mode they are the same. A
     * missing or stale order, whose length no longer matches the list, is rebuilt first. An index
     * of -1 is found nowhere and gives -1.
     */
    private int stepOf(int item) {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return item;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        for (int step = 0; step < order.length; step++) {
            if (order[step] == item) {
                return step;
            }
        }
        return -1;
    }

    private int itemAt(int step) {
        // Only valid after stepOf has built the order, which both callers ensure.
        return playlistMode == PlaylistMode.SHUFFLE ? order[step] : step;
    }

    /** Moves back in the play order; from the first track to the last. */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        // From step -1, meaning no current track, this gives -2 and so goes to the last track.
        // With 3 tracks in list order at index 0, step -1 wraps to index 2.
        int step = stepOf(index) - 1;
        index = itemAt(step < 0 ? items.size() - 1 : step);
    }

    /**
     * Moves on in the play order. At the end of a track (AUTOMATIC), ONE_TRACK stays on it, and
     * the end of the list stops unless ALL_TRACKS starts it again; the user (MANUAL) always moves
     * on, from the last track to the first. Returns false when there is no track to move to.
     */
    boolean next(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // The index stays, and true tells the caller to play the same track again.
        if (trigger == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(index)) {
            return true;
        }
        int step = stepOf(index) + 1;
        // With 3 tracks in list order at index 2, an AUTOMATIC advance under OFF returns false and
        // keeps index 2. ALL_TRACKS or a MANUAL advance moves to index 0. With no current track,
        // the step is 0, so the first track plays.
        if (step >= items.size()) {
            if (trigger == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = 0;
        }
        index = itemAt(step);
        return true;
    }

    /** True when the track arrays hold an entry that lists more tracks. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // The files array needs an entry for every type. A list entry counts only when its file is
        // not empty.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isList() && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The states are shared by builder and loader: PENDING before the first run, RUNNING during
     * it, DONE after it ends by any path.
     */
    private static final int PENDING = 0;
    private static final int RUNNING = 1;
    private static final int DONE = 2;

    /**
     * Builds a playlist from track arrays. An entry that lists more tracks (an M3U or PLS
     * playlist, or a podcast feed, in the assets or on the web) is read and replaced by its
     * tracks. A build may run on a worker thread and be cancelled from another.
     */
    static class PlaylistBuilder {

        private final Context context;
        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * Volatile, so a thread polling isRunning sees the worker's change.
         */
        private volatile int state = PENDING;
        /**
         * Volatile, so a cancel from another thread is seen by the build loop.
         */
        private volatile boolean cancelled;

        String folder;
        PlaylistSource source;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String id;
        String title;
        String description;
        String artworkUrl;
        String author;
        String link;
        String subtitle;
        Object options;
        Object extras;
        long lastUpdated;
        int index = -1;
        int position;
        int flags;

        PlaylistBuilder(Context context) {
            // The application context keeps a long build from holding on to an activity.
            this.context = context.getApplicationContext();
        }

        PlaylistBuilder(String id, String title) {
            this(AndromoApplication.getAppContext());
            this.id = id;
            this.title = title;
        }

        PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each entry is [file, title, description, type], which build reads by index. The
            // other three arrays must be at least as long as files.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
            }
            return this;
        }

        boolean isPending() {
            return state == PENDING;
        }

        boolean isRunning() {
            return state == RUNNING;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        /** The playlist, or null when a listing entry can't be read. */
        Playlist build() {
            // Cancelling is checked only between entries, so a listing being read is finished
            // first. A cancelled build still returns a playlist with the tracks added so far.
            state = RUNNING;
            try {
                Playlist playlist = new Playlist();
                for (String[] entry : entries) {
                    if (cancelled) {
                        break;
                    }
                    AudioItem.TrackType type = AudioItem.TrackType.parse(entry[3]);
                    if (type.isList()) {
                        // The entry's own title and description are dropped; only the listed
                        // tracks remain.
                        playlist.items.addAll(readListing(entry[0], type));
                    } else {
                        playlist.items.add(new AudioItem(entry[1], entry[0], entry[2], type));
                    }
                }
                playlist.folder = folder;
                playlist.source = source;
                playlist.playlistMode = playlistMode;
                playlist.repeatMode = repeatMode;
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.artworkUrl = artworkUrl;
                playlist.author = author;
                playlist.link = link;
                playlist.subtitle = subtitle;
                playlist.options = options;
                playlist.extras = extras;
                playlist.lastUpdated = lastUpdated;
                // The index is kept only if it fits the built list: index 5 with 3 tracks becomes
                // -1.
                playlist.index = playlist.isValidIndex(index) ? index : -1;
                playlist.position = position;
                playlist.flags = flags;
                return playlist;
            } catch (IOException e) {
                return null;
            } finally {
                state = DONE;
            }
        }

        private List<AudioItem> readListing(String location, AudioItem.TrackType type) throws IOException {
            String text;
            // Asset listings are looked up under the folder when one is set, so folder "music" and
            // "a.m3u" open "music/a.m3u".
            InputStream in = isWeb(location) ? openWeb(location)
                    : context.getAssets().open(TextUtils.isEmpty(folder) ? location : folder + "/" + location);
            try {
                text = readText(in);
            } finally {
                in.close();
            }
            // A podcast is chosen by its type; otherwise a .pls ending in any case means PLS, and
            // everything else is read as M3U.
            if (type == AudioItem.TrackType.PODCAST) {
                return readFeed(location, text);
            }
            if (location.toLowerCase(Locale.US).endsWith(".pls")) {
                return readPls(location, text);
            }
            return readM3u(location, text);
        }

        /** "#EXTINF:seconds,title" lines name the track that follows; -1 seconds is a live stream. */
        private static List<AudioItem> readM3u(String location, String text) {
            // The seconds and title of an #EXTINF line apply only to the next track line and are
            // then reset. For example, "#EXTINF:-1,Radio" followed by a web address yields a LIVE
            // track titled Radio.
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            String trackTitle = null;
            int seconds = 0;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    String info = line.substring("#EXTINF:".length());
                    int comma = info.indexOf(',');
                    seconds = parseSeconds(comma < 0 ? info : info.substring(0, comma));
                    trackTitle = comma < 0 ? null : info.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    tracks.add(track(location, line, trackTitle, seconds));
                    trackTitle = null;
                    seconds = 0;
                }
            }
            return tracks;
        }

        /** FileN, TitleN and LengthN lines; a length of -1 is a live stream. */
        private static List<AudioItem> readPls(String location, String text) {
            // Tracks are keyed by their number, so they come out in numeric order whatever the
            // order of the lines. Keys are lower-cased, so "File1" and "file1" match.
            TreeMap<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                String key = equals < 0 ? "" : line.substring(0, equals).trim().toLowerCase(Locale.US);
                // Lines without "=" get an empty key, and lines such as [playlist] or
                // NumberOfEntries match no prefix; all of these are skipped.
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                if (field < 0) {
                    continue;
                }
                try {
                    // Cutting "file", "title" or "length" off the key leaves the number, so
                    // "file2" gives 2. A key such as "filename" throws here and is ignored.
                    int number = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                    if (!numbered.containsKey(number)) {
                        numbered.put(number, new String[3]);
                    }
                    numbered.get(number)[field] = line.substring(equals + 1).trim();
                } catch (NumberFormatException e) {
                    // not a numbered entry
                }
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (String[] entry : numbered.values()) {
                // Numbers with a title or length but no File line are dropped.
                if (entry[0] != null) {
                    // A missing length counts as 0 seconds, so the track is not taken as live.
                    tracks.add(track(location, entry[0], entry[1], entry[2] == null ? 0 : parseSeconds(entry[2])));
                }
            }
            return tracks;
        }

        /** The items of an RSS feed that carry an enclosure. */
        private static List<AudioItem> readFeed(String location, String text) throws IOException {
            // Title, description and enclosure are reset at each <item>. An item becomes a track
            // at its end only if an enclosure url was seen. A channel title outside any item is
            // ignored because inItem is false there.
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(text));
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        inItem = true;
                        itemTitle = itemDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                        itemTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                        itemDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        if (enclosure != null) {
                            AudioItem item = track(location, enclosure, itemTitle, 0);
                            // track gives an empty description, so the item's own is set
                            // afterwards.
                            item.description = itemDescription;
                            tracks.add(item);
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                // Wrapped so that build treats malformed XML like an unreadable listing and
                // returns null.
                throw new IOException(e);
            }
            return tracks;
        }

        private static int parseSeconds(String text) {
            try {
                // Only the leading integer before any whitespace is read: "180 sec" gives 180 and
                // "-1" gives -1, while "" or "abc" give 0.
                return Integer.parseInt(text.trim().split("\\s")[0]);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** A listed track, its place resolved against the listing's own. */
        private static AudioItem track(String location, String place, String trackTitle, int seconds) {
            // An absolute web place is kept. A relative place in a web listing is resolved by URL
            // rules, so "b.mp3" in a listing at /lists/a.m3u on a host becomes /lists/b.mp3 on
            // that host. In an asset listing "lists/a.m3u" it becomes "lists/b.mp3", with no
            // folder added, since Playlist.folder holds that.
            String uri;
            if (isWeb(place)) {
                uri = place;
            } else if (isWeb(location)) {
                try {
                    uri = new URL(new URL(location), place).toString();
                } catch (java.net.MalformedURLException e) {
                    uri = place;
                }
            } else {
                uri = location.substring(0, location.lastIndexOf('/') + 1) + place;
            }
            // A place that is not a web address is an asset; a web address with negative seconds
            // is live, and any other is WEB.
            AudioItem.TrackType type = !isWeb(uri) ? AudioItem.TrackType.ASSET
                    : seconds < 0 ? AudioItem.TrackType.LIVE : AudioItem.TrackType.WEB;
            if (TextUtils.isEmpty(trackTitle)) {
                // A missing title falls back to the last path segment, e.g. "lists/b.mp3" gives
                // "b.mp3".
                trackTitle = uri.substring(uri.lastIndexOf('/') + 1);
            }
            return new AudioItem(trackTitle, uri, "", type);
        }

        private static boolean isWeb(String place) {
            return place.startsWith("http://") || place.startsWith("https://");
        }

        private static InputStream openWeb(String location) throws IOException {
            // On a 200 answer the connection stays open; the caller closes the returned stream.
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
            }
            return connection.getInputStream();
        }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks and decodes the bytes as UTF-8; the caller
     * closes the stream.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time it was saved, and loads
     * it back.
     */
    static class PlaylistLoader {

        enum CancelReason { CANCELLED }

        /** Set from another thread to stop a load. */
        volatile CancelReason cancelReason;
        /** When the loaded playlist was saved, in ms since the epoch. */
        long timestamp;

        /**
         * This is the playlist given for saving, or the one filled in by load; null when there is
         * neither.
         */
        private Playlist playlist;
        private volatile int state = PENDING;
        private boolean failed;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return cancelReason != null;
        }

        /** True when the file was read but is not a playlist. */
        boolean hasFailed() {
            return failed;
        }

        boolean isPending() {
            return state == PENDING;
        }

        boolean isRunning() {
            return state == RUNNING;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String file) throws IOException {
            // FileNotFoundException and other read errors propagate, while the state still ends as
            // DONE. A cancel is checked only after reading, before parsing; a cancelled load
            // leaves playlist and timestamp unchanged.
            state = RUNNING;
            try {
                InputStream in = context.openFileInput(file);
                String text;
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    JSONObject json = new JSONObject(text);
                    // A missing timestamp or any required field throws JSONException, which marks
                    // the load failed without throwing.
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                state = DONE;
            }
        }

        void save(Context context, String file) throws IOException {
            state = RUNNING;
            try {
                // The save time is taken before writing and stored inside the JSON itself.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            } finally {
                state = DONE;
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, and text() reads a missing key back as
            // null, so null fields survive the round trip. source, options and extras are not
            // saved, so a loaded playlist has them null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("artworkUrl", playlist.artworkUrl);
            json.put("author", playlist.author);
            json.put("link", playlist.link);
            json.put("subtitle", playlist.subtitle);
            json.put("lastUpdated", playlist.lastUpdated);
            json.put("playlistMode", playlist.playlistMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playerState", playlist.playerState.name());
            json.put("index", playlist.index);
            json.put("position", playlist.position);
            json.put("flags", playlist.flags);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("uri", item.uri);
                track.put("description", item.description);
                track.put("trackType", item.trackType.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.title = text(json, "title");
            playlist.folder = text(json, "folder");
            playlist.description = text(json, "description");
            playlist.artworkUrl = text(json, "artworkUrl");
            playlist.author = text(json, "author");
            playlist.link = text(json, "link");
            playlist.subtitle = text(json, "subtitle");
            playlist.lastUpdated = json.getLong("lastUpdated");
            playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            // The index is restored as saved, without a range check.
            playlist.index = json.getInt("index");
            playlist.position = json.getInt("position");
            playlist.flags = json.getInt("flags");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "title"), text(track, "uri"), text(track, "description"),
                        AudioItem.TrackType.valueOf(track.getString("trackType")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String text(JSONObject json, String key) {
            // isNull covers both a missing key and JSON null, so such a field comes back as null
            // rather than as the text "null".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
