/*
 * Keeps one in-memory map of cached audio items for the current cache file, and drives separate
 * loader, saver, updater and downloader services through intents. Their results come back as local
 * broadcasts, and the four receivers apply them to the maps and re-send them as this service's own
 * broadcasts. Public methods and start commands queue downloads, delete cached files and switch or
 * merge cache files. A static registry keyed by filename keeps map objects findable by name across
 * switches and instances. The current, saving, loading and next filename markers decide which
 * results are accepted, and the change and save timestamps decide whether a save is needed.
 */
package com.callerio.exolyricswallpaper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get a LocalBinder holding this instance, through which they call the public
 * final methods directly on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheObserver {
    /**
     * The four receivers are created and registered in onCreate, and unregistered and nulled in
     * onDestroy; the null checks there keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Names the file whose map is cacheMap. It starts empty, which makes the first changeCacheFile
     * merge into the new file instead of saving under an empty name, and every download request is
     * tagged with it.
     */
    private String currentFilename = "";
    /**
     * File a save is running for; empty or null means none. Saver results for any other name are
     * ignored, and starting a save for a new name replaces this, so results of the earlier save no
     * longer match.
     */
    private String savingFilename;
    /**
     * File a normal load is running for; empty or null means none. startLoader will not start a
     * second load of the same name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results are
     * accepted only for this name.
     */
    private String loadingFilename;
    /**
     * File to load once the running save ends. Whichever way the save ends, the saver receiver
     * starts this load and clears the name.
     */
    private String nextFilename = "";
    /**
     * Set in onCreate; every notify and broadcast method uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Start time of the last save the saver confirmed, not its end time. Example: a change at
     * 1000, a save started at 1200, a change at 1300 and a confirmation at 1500 leave this at
     * 1200, so 1300 still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaver just before the saver is started, and copied into lastSaveTime on
     * SAVED.
     */
    private long saveStartTime;
    /**
     * Time of the latest change to the current map's data; any status change, load or merge moves
     * it.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads enqueueDownload has started whose end has not yet been handled. When it
     * reaches zero, a save of changed data starts and the foreground notification is removed; the
     * handlers clamp it at zero so it cannot go negative.
     */
    private int activeDownloads;
    /**
     * Keys of downloads started by enqueueDownload or reported as DOWNLOADING and not yet ended.
     * It is created lazily and set back to null once empty, so null means no pending downloads.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so maps stay reachable by filename after the current map changes, and after this
     * service instance is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Maps report finished file deletions through this. The identity of this object also marks, in
     * onDestroy, which maps in the registry were attached by this instance.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDelete(String from_uri, String to_path, boolean success) {
            if (success)
                notifyDeleted(from_uri, to_path);
            else {
                // The failed path goes into the localized message, which is sent as an ERROR
                // broadcast for the key.
                String message = getString(R.string.unable_to_delete_file, to_path);
                notifyError(from_uri, message);
            }
        }
    };
    /**
     * The field initializer gives each instance a map before onCreate. It has no status listener
     * yet, because initializers run in declaration order and statusListener is assigned further
     * down.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Optional second receiver of status changes, called after the broadcast; when null it is
     * skipped.
     */
    private StatusListener listener;
    /**
     * Attached to whichever map is current, so every state change of an item reaches this
     * service's broadcast listeners.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String from_uri, CacheItem.CacheState status) {
            // Every status change marks the map as changed, so hasChanged turns true and the next
            // save check writes the map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("example.exolyricswallpaper.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum constant name, a string, not as the enum value.
            intent.putExtra("example.exolyricswallpaper.extra.STATUS", status.name());
            intent.putExtra("example.exolyricswallpaper.extra.FILE", from_uri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(from_uri, status);
            }
        }
    };

    /**
     * Adds, replaces or removes the map for a name; an empty or null name is ignored, and a null
     * map removes the entry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0)
            return;
        // The registry is created on first use, so findCacheMap must handle it being null until
        // the first registration.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty or null name, for a name with no entry, and before anything has
     * been registered.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Saves only the current map under currentFilename, and only when hasChanged is true;
     * startSaver then skips it if a save of that same name is already running.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Stores a flag under "notfound_" plus the filename in the service's private preferences;
     * loadAndMerge reads it and will not request that file again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                String key = "notfound_" + filename;
                editor.putBoolean(key, true);
                // apply writes to storage in the background, but later reads through the same
                // preferences object already see the new value.
                editor.apply();
            }
        }
    }

    /**
     * The saver gets only the filename, so the map is registered under that name first, where it
     * can be found by name. startForegroundService on Android O and later expects the started
     * service to call startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0 || cacheMap == null)
            return;
        // A second request for the name being saved is dropped, while a request for a different
        // name starts another save and takes over savingFilename.
        if (!filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("example.exolyricswallpaper.extra.FILENAME", filename);
            savingFilename = filename;
            // Stamped before the service starts, so any change made during the save is later than
            // the time lastSaveTime will receive.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles the three ends of a save, each only for savingFilename. Each one clears the marker
     * and then starts the load queued in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("example.exolyricswallpaper.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("example.exolyricswallpaper.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the save ran may be missing from the file: they stay unsaved
                    lastSaveTime = saveStartTime;
                    // The confirmation is passed on under this service's own SAVED action for its
                    // listeners.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("example.exolyricswallpaper.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("example.exolyricswallpaper.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the queued load starts, so a later save of the same file is
                    // allowed again.
                    savingFilename = "";
                    // startLoader already clears nextFilename when it starts that name; clearing
                    // it here also drops the name when startLoader skipped it because that file
                    // was already loading.
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("example.exolyricswallpaper.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("example.exolyricswallpaper.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is not moved on a cancelled save, so the data still counts as
                    // changed and the next save check writes it.
                    notifyCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("example.exolyricswallpaper.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("example.exolyricswallpaper.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The error goes out without a filename or message, and as with a cancel, the
                    // data stays marked as changed.
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A map already in the registry is reused, and listeners from this instance are attached to
     * it, since it may still carry those of an earlier instance. With doMerge, the current map's
     * entries are folded into the found map before it becomes current. With no registered map, the
     * current map when merging, else an empty placeholder, becomes current at once and the load
     * fills the registry in the background.
     */
    private void switchCacheFile(String filename, boolean doMerge) {
        AudioCacheMap cacheMap = findCacheMap(filename);
        if (cacheMap == null) {
            // No map in memory yet: keep the current one to merge, or start with an empty one, and
            // load the file from storage
            if (!doMerge || this.cacheMap == null)
                this.cacheMap = new AudioCacheMap(mapListener);
            // Whether the map is a new placeholder or the kept current one, it must report status
            // changes to this instance.
            this.cacheMap.statusListener = statusListener;
            // The name is registered before the load so it is not loaded again. When the loader
            // reports LOADED for this current file, the receiver calls switchCacheFile again with
            // merging. If the registry then holds a different map under the name, this
            // placeholder's entries are merged into it.
            registerCacheMap(filename, this.cacheMap);
            startLoader(filename);
        }
        else {
            cacheMap.mapListener = mapListener;
            cacheMap.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself, as when the
            // placeholder is still the registered map at LOADED time.
            if (doMerge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Both branches end with the new name current, so later download requests and results are
        // matched against it.
        currentFilename = filename;
    }

    private boolean hasChanged() {
        // Dirty means some change was stamped after the last confirmed save. lastChangeTime is
        // stamped by status changes, loads and merges. lastSaveTime is set only when the saver
        // confirms a save of savingFilename, to the time that save started.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles loader results in two kinds. Loads requested by loadAndMerge carry MERGE_AND_DELETE;
     * the others come from startLoader and are normal loads of a cache file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("example.exolyricswallpaper.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("example.exolyricswallpaper.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Only loadAndMerge sets this flag on its request; a load started by
                    // startLoader reads as false.
                    boolean isMergeAndDelete = intent.getBooleanExtra("example.exolyricswallpaper.extra.MERGE_AND_DELETE", false);
                    if (isMergeAndDelete) {
                        // A merge load of the file in use is ignored, so the current file is
                        // neither merged into itself nor deleted.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = findCacheMap(filename);
                            // The loaded map is looked up by its filename in the registry; if it
                            // is not there, the merge, the delete and the notification are all
                            // skipped.
                            if (cacheMap != null) {
                                // Merge the loaded map into the current one, then drop the loaded file
                                cacheMap.mapListener = mapListener;
                                cacheMap.statusListener = statusListener;
                                // The current map's entries go into the loaded map, and the loaded
                                // map becomes current and is registered under currentFilename,
                                // replacing the entry there.
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the file is deleted off the main thread, and the
                                // callback does nothing with the result.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // The merged file is being deleted, so it is flagged as not found
                                // and loadAndMerge will not request it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // The merged map was registered under currentFilename above,
                                    // so removing the old name leaves it reachable only as the
                                    // current file's map.
                                    cacheMaps.remove(filename);
                                }
                                // The merged entries are not in any saved file yet, so the map is
                                // marked as changed.
                                lastChangeTime = System.currentTimeMillis();
                                notifyLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // This finds the freshly loaded map in the registry and merges the
                        // placeholder into it, so items queued before the load ended are kept.
                        switchCacheFile(filename, true);
                        if (filename.equals(nextFilename))
                            nextFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        // Cleared so a later LOAD_CACHE for the same file can start a new load.
                        loadingFilename = "";
                    }
                }
            }
            else if ("example.exolyricswallpaper.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("example.exolyricswallpaper.extra.FILENAME");
                // Only the load being tracked is reported as cancelled; a cancel for any other
                // name is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("example.exolyricswallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("example.exolyricswallpaper.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("example.exolyricswallpaper.extra.MERGE_AND_DELETE", false);
                // A merge load that finds no file only sets the flag, so loadAndMerge stops asking
                // for it; loadingFilename is not touched because merge loads never set it.
                if (isMergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("example.exolyricswallpaper.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("example.exolyricswallpaper.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("example.exolyricswallpaper.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are dropped without a broadcast; only the tracked normal load
                // reports one.
                if (!isMergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Builds the ongoing, low-key download notification once and reuses it. Callers change its
     * text and progress on this shared builder before each build, and its channel id matches the
     * channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename:
     * changeCacheFile uses it to write the map under the file being left.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * ArraySet keeps one copy of each key, so a repeated DOWNLOADING report for the same key adds
     * nothing.
     */
    private void addPending(String from_uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(from_uri);
    }

    /**
     * Sends the generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("example.exolyricswallpaper.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.exolyricswallpaper.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader as an ordinary service for a non-empty name not already loading. It does
     * not switch the current file, so the LOADED result is applied only if the name is current by
     * then.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("example.exolyricswallpaper.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * Applies download results to the current map. The cache filename extra is the currentFilename
     * stamped on the request, so isCurrent tells whether the download was queued for the file
     * still in use.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("example.exolyricswallpaper.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("example.exolyricswallpaper.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("example.exolyricswallpaper.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    // A result is also applied when the key is in the current map as downloaded,
                    // even if the download was queued for another cache file.
                    if (isCurrent || cacheMap.isDownloaded(from_uri)) {
                        String path = intent.getStringExtra("example.exolyricswallpaper.extra.TO_PATH");
                        cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADING);
                        // This marks the key pending without raising activeDownloads; only
                        // enqueueDownload raises the count.
                        addPending(from_uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("example.exolyricswallpaper.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("example.exolyricswallpaper.extra.FROM_URI", from_uri);
                        downloadingIntent.putExtra("example.exolyricswallpaper.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("example.exolyricswallpaper.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("example.exolyricswallpaper.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(from_uri)) {
                        String path = intent.getStringExtra("example.exolyricswallpaper.extra.TO_PATH");
                        // A finished download is pinned before its state changes, so listeners
                        // woken by the DOWNLOADED status already see it pinned.
                        cacheMap.setPinned(from_uri, true);
                        cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADED);
                        // When autoplay was asked for, the caller's PendingIntent is sent now; if
                        // it has been cancelled, the exception is swallowed and nothing plays.
                        boolean isAutoplay = intent.getBooleanExtra("example.exolyricswallpaper.extra.AUTOPLAY", false);
                        if (isAutoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("example.exolyricswallpaper.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException exc) {
                                }
                            }
                        }
                        // Read before the key is removed from the pending set on the next lines,
                        // since after that isPending would report false.
                        boolean isPending = isCurrent || isPending(from_uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        notifyDownloaded(from_uri, path);
                        // A download is counted down only if it was current or still pending, so
                        // the end of one not started here does not lower the count.
                        if (isPending) {
                            activeDownloads--;
                            // At zero, the changed data is saved and stopForeground(true) also
                            // removes the download notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String to_path = intent.getStringExtra("example.exolyricswallpaper.extra.TO_PATH");
                        if (filename != null && filename.length() > 0) {
                            if (from_uri != null && from_uri.length() > 0) {
                                if (to_path != null && to_path.length() > 0) {
                                    Intent updatedIntent = new Intent("example.exolyricswallpaper.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updatedIntent.putExtras(intent.getExtras());
                                    }
                                    updatedIntent.putExtra("example.exolyricswallpaper.extra.AUDIO_CACHE_FILENAME", filename);
                                    updatedIntent.putExtra("example.exolyricswallpaper.extra.KEY", from_uri);
                                    updatedIntent.putExtra("example.exolyricswallpaper.extra.PATH", to_path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updatedIntent);
                                }
                            }
                        }
                    }
                }
            }
            else if ("example.exolyricswallpaper.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("example.exolyricswallpaper.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(from_uri)) {
                        // Both extras default to 0 when missing, and both are cast to int for the
                        // progress bar.
                        long progress = intent.getLongExtra("example.exolyricswallpaper.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("example.exolyricswallpaper.extra.TOTAL_BYTES", 0);
                        String to_path = intent.getStringExtra("example.exolyricswallpaper.extra.TO_PATH");
                        int sep;
                        String fileName = "";
                        // Keeps the text after the last separator: "/sdcard/a/song.mp3" gives
                        // "song.mp3". Backslashes are tried only when there is no '/', a path with
                        // no separator is shown whole, and a null path shows "".
                        if (to_path != null) {
                            sep = to_path.lastIndexOf('/');
                            if (sep < 0)
                                sep = to_path.lastIndexOf('\\');
                            if (sep >= 0) {
                                fileName = to_path.substring(sep+1);
                            }
                            else
                                fileName = to_path;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) max, (int) progress, false).build();
                        // The same id as startForeground, so the foreground notification is
                        // updated in place rather than a second one appearing.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("example.exolyricswallpaper.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("example.exolyricswallpaper.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(from_uri)) {
                        // The CANCELLED state is set only under the same condition as the other
                        // results, but counting down below happens whenever the download is
                        // current or pending.
                        cacheMap.setState(from_uri, CacheItem.CacheState.CANCELLED);
                    }
                    // A download started before the cache file was switched is still counted
                    boolean isPending = isCurrent || isPending(from_uri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("example.exolyricswallpaper.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("example.exolyricswallpaper.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(from_uri)) {
                        // A message from the downloader is passed on with the key; without one,
                        // the generic error with an empty FILE is sent.
                        cacheMap.setState(from_uri, CacheItem.CacheState.ERROR);
                        String error_message = intent.getStringExtra("example.exolyricswallpaper.extra.ERROR_MESSAGE");
                        if (error_message != null && error_message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("example.exolyricswallpaper.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("example.exolyricswallpaper.extra.ERROR_MESSAGE", error_message);
                            errorIntent.putExtra("example.exolyricswallpaper.extra.FILE", from_uri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                    }
                    // A download started before the cache file was switched is still counted
                    boolean isPending = isCurrent || isPending(from_uri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Same countdown as for a finished download: at zero, changed data is
                        // saved and the notification removed.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that were forwarded to another cache file; its
     * KEY extra holds the download key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("example.exolyricswallpaper.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from_uri = intent.getStringExtra("example.exolyricswallpaper.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    String path = intent.getStringExtra("example.exolyricswallpaper.extra.PATH");
                    boolean isAutoplay = intent.getBooleanExtra("example.exolyricswallpaper.extra.AUTOPLAY", false);
                    // For forwarded downloads, autoplay fires here, once the updater has recorded
                    // the file in its own cache file.
                    if (isAutoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("example.exolyricswallpaper.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try { playIntent.send(); }
                            catch (PendingIntent.CanceledException exc) { }
                        }
                    }
                    // DOWNLOADED is broadcast either way; the pending set and count change only if
                    // the key was still pending.
                    if (isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        notifyDownloaded(from_uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        notifyDownloaded(from_uri, path);
                }
            }
            else if ("example.exolyricswallpaper.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("example.exolyricswallpaper.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    // A cancelled or failed update only ends the pending count; unlike SAVED, no
                    // broadcast is sent for it.
                    if (isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("example.exolyricswallpaper.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("example.exolyricswallpaper.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public AudioCacheService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new LocalBinder holding this instance; onUnbind returning true lets the system
        // call onRebind when clients bind again.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created first, because the receivers registered below and every broadcast use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and without badge, lights or vibration, under the id the builder
        // uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map is replaced when it is null or the shared EMPTY instance, so this instance never
        // writes into a map that other code also holds.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        // Attached here and not in the field initializer, because statusListener is still null
        // when the cacheMap initializer runs.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("example.exolyricswallpaper.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("example.exolyricswallpaper.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("example.exolyricswallpaper.FileDownloader.broadcast.PROGRESS");
            filter.addAction("example.exolyricswallpaper.FileDownloader.broadcast.CANCELLED");
            filter.addAction("example.exolyricswallpaper.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("example.exolyricswallpaper.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("example.exolyricswallpaper.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("example.exolyricswallpaper.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset to "" so the first save and all saver results compare against no running
                // save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("example.exolyricswallpaper.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("example.exolyricswallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("example.exolyricswallpaper.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("example.exolyricswallpaper.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise for loads: no load is tracked at start.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("example.exolyricswallpaper.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("example.exolyricswallpaper.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("example.exolyricswallpaper.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no results are applied while the instance is shutting down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs before cacheMap is cleared; startSaver registers the map under its name,
        // so it stays reachable by name after this instance is gone.
        saveIfChanged();
        // Listeners are detached because the maps, the current one and those switched away from,
        // may stay in the static registry after this instance is gone.
        if (cacheMaps != null) {
            // The identity test on mapListener picks out only maps this instance attached to,
            // leaving any attached by another instance alone.
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.mapListener == mapListener) {
                    map.statusListener = null;
                    map.mapListener = null;
                }
            }
        }
        // The current map may be unregistered, such as the one made in onCreate before any file is
        // chosen, so it is detached separately.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START returns at once: it only makes sure the service is running and created.
        String action = intent.getAction();
        if (action.equals("example.exolyricswallpaper.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("example.exolyricswallpaper.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("example.exolyricswallpaper.extra.FILENAME");
            // An empty or missing filename falls back to the current file. If that is empty too,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("example.exolyricswallpaper.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, nothing is saved unless a change was stamped after the last
            // confirmed save.
            if (!onlyIfChanged || hasChanged())
                saveCache(filename);
        }
        else if (action.equals("example.exolyricswallpaper.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("example.exolyricswallpaper.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // This only starts a load; the result is applied only if this name equals
            // currentFilename when LOADED arrives.
            startLoader(filename);
        }
        else if (action.equals("example.exolyricswallpaper.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.callerio.exolyricswallpaper.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD and DELETE actions and their extras use a different name prefix from
            // the other actions, so senders must use these exact strings.
            boolean overwrite = intent.getBooleanExtra("com.callerio.exolyricswallpaper.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.callerio.exolyricswallpaper.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.callerio.exolyricswallpaper.extra.AUTOPLAY_INTENT");
            String from_uri = intent.getStringExtra("com.callerio.exolyricswallpaper.extra.FROM_URI");
            enqueueDownload(from_uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.callerio.exolyricswallpaper.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.callerio.exolyricswallpaper.extra.FROM_URI");
            deleteCached(from_uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service on
        // its own.
        return Service.START_NOT_STICKY;
    }

    final void notifyDownloaded(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("example.exolyricswallpaper.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.exolyricswallpaper.extra.FROM_URI", from_uri);
        intent.putExtra("example.exolyricswallpaper.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("example.exolyricswallpaper.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.exolyricswallpaper.extra.FROM_URI", from_uri);
        intent.putExtra("example.exolyricswallpaper.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for normal loads and merge loads, with the name of the file that was loaded.
     */
    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("example.exolyricswallpaper.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.exolyricswallpaper.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("example.exolyricswallpaper.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.exolyricswallpaper.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but it carries the key and a readable message.
     */
    final void notifyError(String from_uri, String error_message) {
        Intent intent = new Intent();
        intent.setAction("example.exolyricswallpaper.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.exolyricswallpaper.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("example.exolyricswallpaper.extra.FILE", from_uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename must not be null, since its length is read first. The current name does
     * nothing, and with no current name the new file takes over the current map by merging.
     * Otherwise, for "a" to "b", the map is registered and saved under "a", then "b" becomes
     * current unmerged, from its registered map or an empty one that starts a load.
     */
    public final void changeCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename))
                    return;
                else if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCacheFile(filename, true);
                    return;
                }
                // Registering under the old name lets a later switch back find the map in memory
                // instead of reloading it, and the save here runs whether or not anything changed.
                registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            switchCacheFile(filename, false);
        }
    }

    /**
     * Asks the loader to load another cache file so that LOADED merges the current map into it and
     * deletes the file. Names flagged as not found and the current file are skipped, and
     * loadingFilename is not set, so normal loads are not blocked.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    String key = "notfound_" + filename;
                    notFound = sp.getBoolean(key, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("example.exolyricswallpaper.extra.FILENAME", filename);
                intent.putExtra("example.exolyricswallpaper.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * False for a null key, or when the pending set is null because nothing is pending.
     */
    final boolean isPending(String from_uri) {
        return pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri);
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean download(String from_uri) {
        return enqueueDownload(from_uri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or the
     * download was started. It returns false when there is no map, the key is empty, or
     * CacheSettings.isAvailable() is false.
     */
    public final boolean enqueueDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a pending key starts nothing and counts nothing; its overwrite and
        // autoplay arguments are dropped.
        if (isPending(from_uri)) {
            return true;
        }
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            // A cached entry counts only if its file still exists; otherwise the request falls
            // through and downloads again to a new path.
            if (!overwrite && cacheMap.hasEntry(from_uri)) {
                String path = cacheMap.getPath(from_uri);
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    cacheMap.setState(from_uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("example.exolyricswallpaper.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("example.exolyricswallpaper.extra.FROM_URI", from_uri);
                    intent.putExtra("example.exolyricswallpaper.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.isAvailable()) {
                cacheMap.setState(from_uri, CacheItem.CacheState.QUEUED);
                // mkdirs returns false when the directory already exists, which is why its result
                // needs no check here.
                String cacheDir = cacheMap.getDirectory();
                File cacheDirFile = new File(cacheDir);
                cacheDirFile.mkdirs();
                // The new path is stored in the map before the intent reads it back, so the map
                // and the downloader agree on the target.
                String temp_path = cacheMap.createPath(from_uri);
                cacheMap.setPath(from_uri, temp_path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("example.exolyricswallpaper.extra.FROM_URI", from_uri);
                intent.putExtra("example.exolyricswallpaper.extra.TO_PATH", cacheMap.getPath(from_uri));
                intent.putExtra("example.exolyricswallpaper.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("example.exolyricswallpaper.extra.AUTOPLAY", autoplay);
                // The tag lets the receivers tell, after a file switch, whether a result belongs
                // to the current cache file.
                intent.putExtra("example.exolyricswallpaper.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("example.exolyricswallpaper.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("example.exolyricswallpaper.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("example.exolyricswallpaper.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("example.exolyricswallpaper.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                // Only a download that starts is counted and shown, as only its end lowers the count.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each started download adds one. The one handled end of the same key, while
                // current or pending, subtracts one.
                ++activeDownloads;
                // Each start shows the shared notification with empty text under the fixed id, so
                // concurrent downloads share one notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // LocalBroadcastManager delivers results on the main thread, so the downloader's
                // broadcasts are handled after this method returns, when the key is already
                // pending.
                addPending(from_uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the map has an entry, even if its path is empty or the file is already
     * gone. A missing file is unpinned and set to READY at once, without a DELETED notification.
     * An existing file is deleted off-thread, and its map is updated in the callback.
     */
    public final boolean deleteCached(String from_uri) {
        // Nothing is deleted while CacheSettings.isAvailable() is false, and false is returned
        // even for a known key.
        if (cacheMap != null && from_uri != null && from_uri.length() > 0 && CacheSettings.isAvailable()) {
            if (cacheMap.hasEntry(from_uri)) {
                String path = cacheMap.getPath(from_uri);
                if (path != null && path.length() > 0) {
                    File cacheFile = new File(path);
                    if (cacheFile.exists()) {
                        // The entry is updated in its own map, whatever is current when the file is gone
                        final AudioCacheMap map = cacheMap;
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // On success, the entry is unpinned and set to READY in the
                                    // map captured above.
                                    map.setPinned(from_uri, false);
                                    map.setState(from_uri, CacheItem.CacheState.READY);
                                    notifyDeleted(from_uri, path);
                                }
                                else {
                                    // On failure, the entry keeps its pinned flag and state, and
                                    // an error carrying the path is broadcast.
                                    String error_message = getString(R.string.unable_to_delete_file, path);
                                    notifyError(from_uri, error_message);
                                }
                            }
                        });
                        deleter.execute(path);
                        return true;
                    }
                    else {
                        cacheMap.setPinned(from_uri, false);
                        cacheMap.setState(from_uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This and the following accessors act on the current map, and do nothing or return false or
     * empty values when cacheMap is null, as after onDestroy.
     */
    public final void setItemStatus(String from_uri, CacheItem.CacheState state) {
        if (cacheMap != null) cacheMap.setState(from_uri, state);
    }

    public final void setItemProgress(String from_uri, int position) {
        if (cacheMap != null) cacheMap.setProgress(from_uri, position);
    }

    public final void setItemPinned(String from_uri, boolean pinned) {
        if (cacheMap != null) cacheMap.setPinned(from_uri, pinned);
    }

    public final CacheItem getCacheItem(String from_uri) {
        // With no map, an empty CacheItem is returned instead of null.
        return cacheMap != null ? cacheMap.getItem(from_uri) : CacheItem.empty();
    }

    public final boolean isDownloaded(String from_uri) {
        return cacheMap != null ? cacheMap.isDownloaded(from_uri) : false;
    }

    public final boolean hasCacheEntry(String from_uri) {
        return cacheMap != null ? cacheMap.hasEntry(from_uri) : false;
    }

    /**
     * A cancel is sent only for QUEUED or DOWNLOADING items. The downloader's CANCELLED result
     * then sets the state and lowers the active count in FileDownloaderReceiver.
     */
    public final void cancelDownload(String from_uri) {
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(from_uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("example.exolyricswallpaper.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("example.exolyricswallpaper.extra.FROM_URI", from_uri);
                intent.putExtra("example.exolyricswallpaper.extra.TIMESTAMP", System.currentTimeMillis());
                // Tagged with the current file, the same way enqueueDownload tags its requests.
                intent.putExtra("example.exolyricswallpaper.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final String getCachePath(String from_uri) {
        // Returns "" when there is no current map.
        return cacheMap != null ? cacheMap.getPath(from_uri) : "";
    }
}
