package com.callerio.exolyricswallpaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service to load, expand and save playlists to/from storage
 *
 * @see IntentService
 */
public class Audio472489_PlaylistManager extends IntentService {
    /*
        BROADCAST INTENTS
    */

    /** Base string specifying the playlist manager broadcast intent actions */
    public static final String ACTION_BROADCAST_PREFIX =
            "com.callerio.exolyricswallpaper.Audio472489.PlaylistManager.broadcast.";

    /** Specifies that a playlist was not loaded, expanded or saved correctly */
    public static final String BROADCAST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";

    /** Specifies that a playlist was successfully expanded */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** Specifies that a playlist was successfully loaded */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Specifies that a playlist was not loaded */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Specifies that a playlist was successfully saved */
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /*
        BROADCAST INTENT EXTRAS
    */

    /// Specifies the playlist filename to load or save
    private static final String EXTRA_FILENAME =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME";

    /// A playlist's ID
    private static final String EXTRA_PLAYLIST_ID =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.PLAYLIST_ID";

    /// Specifies the playlist maximum age in milliseconds
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /// The playlist status
    private static final String EXTRA_STATUS =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.STATUS";

    /*
        SERVICE INTENT ACTIONS
    */

    /** Common prefix of all intent action strings */
    private static final String ACTION_PREFIX =
            "com.callerio.exolyricswallpaper.Audio472489.PlaylistManager.";

    /** Specifies that a playlist should be loaded */
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /** Specifies that built-in tracks and lyrics should be expanded into a playlist */
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /** Specifies that the loaded playlist should be saved */
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /** Specifies that a running load or expansion should be cancelled */
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /*
        SERVICE INTENT EXTRAS
    */

    /// Specifies the string array resource holding the audio file res IDs to expand
    private static final String EXTRA_FILES_RES_ID =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.FILES_RES_ID";

    /// Specifies the string array resource holding the title res IDs used by the tracks
    private static final String EXTRA_TITLES_RES_ID =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Specifies the string array resource holding the description res IDs used by the tracks
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /// Specifies the string array resource holding the audio file type res IDs to expand
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /// Specifies whether the playlist should be saved after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
        FIELDS
    */

    /** Status of the service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Playlist currently loaded */
    private static Playlist loadedPlaylist;

    /**
     * Created in onCreate, so it is set before any onHandleIntent call. Every broadcast this
     * service sends goes through this local manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Playlist loader for loading and saving playlists */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** Playlist builder for building playlists */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /** Flag specifying whether the intent should be cancelled */
    private volatile boolean cancelled;

    /*
        CONSTRUCTORS
    */

    /**
     * Instantiates an <code>PlaylistManager</code> object with the specified name
     */
    public Audio472489_PlaylistManager() {
        // IntentService uses this name for its worker thread, which runs onHandleIntent one intent
        // at a time.
        super("Audio472489_PlaylistManager");
    }

    /*
        STATIC METHODS
    */

    /**
     * Create a playlist loading intent using the specified file
     *
     * @param context the context to associate the intent with
     * @param filename the filename to load the playlist from
     * @return A playlist loading intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service can receive the intent.
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio472489_PlaylistManager.class); // Note use of explicit intent
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, because only positive limits are enforced.
        // Without this extra, onHandleIntent falls back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // Force playlist reload
        return intent;
    }

    /*
        PRIVATE INSTANCE METHODS
    */

    /**
     * Loads a playlist and hands it to the audio service to use
     *
     * @param filename the filename to load the playlist from
     * @param maxAgeMillis the maximum permissible age of the playlist stored in the file, or a
     *     non-positive value for no limit
     * @return the loaded playlist, or null if the playlist was unable to be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // A fresh loader is made for each request. It is kept in a volatile field so
        // onStartCommand and onDestroy on the main thread can set its state to CANCELLED while the
        // worker thread is loading.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request and not from when the read finished.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null without changing the status, and the caller then
                // reports the cancel. A failed one is ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    result = null;
                    if (!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with a limit of 86,400,000 ms (one day), a file stamped 90,000,000
                    // ms earlier is STALE. A negative age means the timestamp is after now, which
                    // is also STALE when a limit applies.
                    long age = currentTimeMillis - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    // The success and stale paths return here. Only the exception paths reach the
                    // final return, which gives null.
                    return result;
                }
            } catch (FileNotFoundException e) {
                // A missing file is an expected case. It gets its own status and prints no stack
                // trace.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return result;
    }

    /**
     * Saves the specified playlist to storage using the specified filename
     *
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input still sends an error broadcast. The filename is included only when
        // it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // onDestroy checks for SAVING and does not cancel the loader while it is set, so a
            // save in progress can finish.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the current playlist status
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The status is kept in memory for this instance. It is also persisted so the static
        // getStatus can read it without a service instance.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.callerio.exolyricswallpaper.Audio472489.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends a {@link #BROADCAST_ERROR} broadcast to any listeners
     *
     * @param filename The filename which was being used to load or save a playlist
     * @param playlistId The playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read at send time, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /*
        PUBLIC STATIC METHODS
    */

    /**
     * Returns the common prefix of all intent action strings defined by
     * <code>PlaylistManager</code>
     *
     * @return the prefix of all action strings defined by <code>PlaylistManager</code>
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Checks whether a playlist is currently being expanded
     *
     * @param context the {@link Context} to use for retrieving preferences
     * @return <code>true</code> if a playlist is currently being expanded, otherwise
     *     <code>false</code>
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the currently loaded playlist
     *
     * @return the current {@link Playlist} if any, otherwise null
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Sets the playlist current recognized internally as the loaded playlist
     *
     * @param playlist the playlist to load
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Checks whether a playlist is currently being loaded or expanded
     *
     * @param context the {@link Context} to use for retrieving preferences
     * @return <code>true</code> if a playlist is currently being loaded or expanded, otherwise
     *     <code>false</code>
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving, because an expansion can end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a playlist is currently being saved or expanded
     *
     * @param context the {@link Context} to use for retrieving preferences
     * @return <code>true</code> if a playlist is currently being saved or expanded, otherwise
     *     <code>false</code>
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the current playlist status
     *
     * @param context the {@link Context} to use for retrieving preferences
     * @return the current playlist status
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.callerio.exolyricswallpaper.Audio472489.PlaylistManager",
                Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name no longer matches a
        // PlaylistStatus constant. Renaming a constant therefore breaks statuses already
        // persisted.
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", status.name()));
        return status;
    }

    /*
        SERVICE OVERRIDES
    */

    /**
     * Instantiates the intent service and broadcast manager
     *
     * @see IntentService#onCreate
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any running tasks, letting a running save complete
     *
     * @see IntentService#onDestroy
     */
    @Override
    public void onDestroy() {
        // Let any saving operations complete
        if (status != PlaylistStatus.SAVING) {
            // During a save, only the loader is spared. A running expansion below is still
            // cancelled.
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // Cancel any running loads
                playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }

        // The builder is cancelled through its own method, whereas the loader is cancelled by
        // assigning its state field.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            // Cancel any running expansions
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Gets called on a worker thread with a request to start
     * @param intent the parameters for the action to perform
     * @see IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests without an intent are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 86,400,000 ms (1000 × 60 × 60 × 24).
                // createLoadIntent always passes 0, which means no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24); // Default to loading files younger than 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over the load result. If the request flag, the
                    // loader or the builder is cancelled, an error is reported instead of LOADED
                    // or NOT_LOADED. The cancelled flag is never cleared in this class.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // Neither the request nor a load or expansion was cancelled
                        if (result == null) {
                            // Tell listener we didn't load the playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio472489_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here may be NOT_FOUND, ERROR_LOADING or STALE.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Playlist loaded!
                            if (result != null) {
                                // Tell listener we loaded the playlist
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio472489_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so
                                // receivers calling getLoadedPlaylist see it. Because the field is
                                // static, it outlives this service instance.
                                loadedPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the currently loaded playlist, so a load must succeed first.
                Playlist oldPlaylist = loadedPlaylist;
                String playlistId = null;
                if (oldPlaylist == null) {
                    // There is no currently loaded playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    playlistId = oldPlaylist.id;
                    // All four resource IDs must be supplied. A missing extra stays 0, and
                    // getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off. A null filename does not, but
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the old playlist's id and name. Mode, index,
                            // position and flags are copied over so the playback state survives
                            // the expansion.
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.playlistMode = oldPlaylist.playlistMode;
                                expander.index = oldPlaylist.index;
                                expander.position = oldPlaylist.position;
                                expander.flags = oldPlaylist.flags;
                                result = expander
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is handed the expanded result, which also replaces
                            // loadedPlaylist below.
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                // Tell listener we expanded and loaded the playlist
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio472489_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting so receivers read the expanded
                                // playlist.
                                loadedPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // The save runs after the EXPANDED broadcast, so the status then
                                // moves on to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this moment. If it is null, the result
                // is ERROR_SAVING and an error broadcast.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here
            }
        }
    }

    /**
     * Cancels a requested playlist load/expand
     *
     * @param intent the intent specifying the action to take
     * @param flags additional data about the request
     * @param startId unique request ID for each request received
     * @see android.app.Service#onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect immediately instead of
        // waiting behind the request being handled on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the request when the service stops
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf leads to onDestroy, which cancels remaining work except during a save.
                stopSelf();
            }
        }
        // The cancel intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
