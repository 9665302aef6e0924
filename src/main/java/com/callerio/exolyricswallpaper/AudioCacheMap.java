package com.callerio.exolyricswallpaper;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The song cache's index: for each track uri, its cached file and state. It is written to and
 * read from a file in the app's private files by AudioCacheSaver and AudioCacheLoader.
 */
class AudioCacheMap {

    /** Told when a cached file is replaced and deleted. */
    interface MapListener {
        void onDelete(String from_uri, String to_path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    MapListener mapListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /** Takes every entry of the other map, in place of this one's for the same track. */
    void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    boolean hasEntry(String from_uri) {
        return from_uri != null && items.containsKey(from_uri);
    }

    /** True for any track the cache knows, whatever its state. */
    boolean isDownloaded(String from_uri) {
        return hasEntry(from_uri);
    }

    CacheItem getItem(String from_uri) {
        CacheItem item = from_uri == null ? null : items.get(from_uri);
        return item == null ? CacheItem.empty() : item;
    }

    private CacheItem entry(String from_uri) {
        CacheItem item = items.get(from_uri);
        if (item == null) {
            item = new CacheItem();
            items.put(from_uri, item);
        }
        return item;
    }

    String getPath(String from_uri) {
        return getItem(from_uri).fileName;
    }

    /** A new path replaces the track's file: the old file is deleted. */
    void setPath(String from_uri, String path) {
        String old = getPath(from_uri);
        entry(from_uri).fileName = path;
        if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
            boolean deleted = new File(old).delete();
            if (mapListener != null) {
                mapListener.onDelete(from_uri, old, deleted);
            }
        }
    }

    /** The cache folder, on shared storage. */
    String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        return new File(context.getExternalFilesDir(null), "audio_cache").getAbsolutePath();
    }

    /** A new file path in the cache folder for the track, keeping its extension. */
    String createPath(String from_uri) {
        String name = from_uri.substring(from_uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return new File(getDirectory(), UUID.randomUUID() + (dot < 0 ? "" : name.substring(dot))).getAbsolutePath();
    }

    void setState(String from_uri, CacheItem.CacheState state) {
        entry(from_uri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(from_uri, state);
        }
    }

    CacheItem.CacheState getState(String from_uri) {
        return getItem(from_uri).state;
    }

    void setPinned(String from_uri, boolean pinned) {
        entry(from_uri).cached = pinned;
    }

    void setProgress(String from_uri, int progress) {
        entry(from_uri).progress = progress;
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
                    .put("state", item.state.name()).put("progress", item.progress));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.cached = entry.getBoolean("cached");
            item.fileName = entry.getString("fileName");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }
}
