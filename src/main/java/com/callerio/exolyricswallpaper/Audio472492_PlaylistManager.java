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
 * Background service that loads, expands and saves {@link Playlist}s, reporting its progress
 * through local broadcasts and a status stored in shared preferences.
 */
public class Audio472492_PlaylistManager
        extends IntentService
{
    private static final String ACTION_LOAD =
            "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED =
            "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR =
            "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callerio.exolyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is kept in shared preferences, so the static isLoading, isExpanding and isSaving
     * can read it without a service instance.
     */
    private static final String PREFS_ID =
            "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /** Default maximum age of a loaded Playlist: one day. */
    private static final long EXPIRATION_MILLISECS = 86400000L;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The volatile fields are written on the IntentService worker thread and read from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;

    /** {@link Playlist} that was {@linkplain #loadPlaylist(String, long) loaded}, expanded, or {@linkplain #setLoadedPlaylist(Playlist) set}. */
    private static Playlist loadedPlaylist;

    /**
     * Constructs a {@link Audio472492_PlaylistManager} instance.
     */
    public Audio472492_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super(Audio472492_PlaylistManager.class.getSimpleName());

    }

    /**
     * Constructs a {@link Intent} indicating this app's PlaylistManager should load
     * a {@link Playlist} from the specified file path, regardless of its age.
     *
     * @param context
     * @param pathname
     */
    static Intent createLoadIntent(Context context, String pathname) {
        Intent loadPlaylistIntent = new Intent(
                ACTION_LOAD, null, context,
                Audio472492_PlaylistManager.class);

        loadPlaylistIntent.putExtra(
                EXTRA_FILENAME, pathname);

        // A max age of 0 disables the age check in loadPlaylist.
        loadPlaylistIntent.putExtra(
                EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadPlaylistIntent;
    }

    /**
     * Gets the action prefix for use with Intents.
     *
     * @return "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager."
     */
    public static String getActionPrefix() {
        // Matches the prefix of the action and broadcast names, but not of the extra keys, which
        // lack the Audio472492 segment.
        return "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.";
    }

    /**
     * Sets the Playlist to be loaded.
     *
     * @param playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the Playlist that was last loaded, expanded or set.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reports whether this app's PlaylistManager is in the middle of loading a Playlist.
     *
     * @param wrapper
     */
    static boolean isLoading(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so callers that wait for
        // either see an expansion as busy.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports whether this app's PlaylistManager is in the middle of expanding a Playlist.
     *
     * @param wrapper
     */
    static boolean isExpanding(ContextWrapper wrapper) {
         return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports whether this app's PlaylistManager is in the middle of saving a Playlist.
     *
     * @param wrapper
     */
    static boolean isSaving(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status last stored in shared preferences.
     *
     * @param wrapper
     * @return {@link PlaylistStatus#UNKNOWN} if no status was stored
     */
    private static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = wrapper.getSharedPreferences(
                PREFS_ID, Context.MODE_PRIVATE);
        // Only names written by setStatus are expected under this key; any other string makes
        // valueOf throw IllegalArgumentException.
        return sharedPrefs != null && sharedPrefs.contains(PREFS_KEY_STATUS)
                ? PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()))
                : result;
    }

    /**
     * Loads a {@link Playlist} from a specified filename.
     *
     * @param filename filename of the Playlist file
     * @param maxAgeMillisecs the maximum age of the Playlist, or 0 if the age is unlimited
     *
     * @return {@code null} if the Playlist file doesn't exist or couldn't be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        /*
        Load the specified Playlist.
         */
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null) {
            return playlist;
        }

        try {
            /*
            Throws FileNotFoundException if file doesn't exist.
            */
            final long nowMillisecs = System.currentTimeMillis();
            // nowMillisecs is taken before loading, so the time spent loading does not count
            // toward the Playlist's age.
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // For example, with the default max age of 86400000 and a Playlist last updated 25
            // hours ago, the age is 90000000 and the Playlist is STALE.
            final long playlistAge = nowMillisecs - loader.timestamp;

            // A negative age means lastUpdated is later than now; with a max age set, that also
            // counts as stale. A max age of 0 skips the check entirely.
            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                /*
                Playlist is out of date.
                 */
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;


        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves a Playlist to the specified file and broadcasts the result.
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Empty or null input is reported as ERROR_SAVING with no attempt to write, and the
        // broadcast may carry no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            // Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename. An IOException
            // sets ERROR_SAVING and broadcasts ERROR.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);

        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Records the specified status and stores it in shared preferences.
     *
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before persisting because broadcastError and the PLAYLIST_NOT_LOADED
        // broadcast read it. Callers must therefore call setStatus before broadcasting.
        status = newStatus;

        SharedPreferences sharedPrefs = getSharedPreferences(
                PREFS_ID, Context.MODE_PRIVATE);
        if (sharedPrefs == null) {
            return;
        }

        final SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) {
            return;
        }

        editor.putString(PREFS_KEY_STATUS, newStatus.name());
        // commit writes synchronously, so readStatus in any other component sees the new status as
        // soon as this returns.
        editor.commit();
    }

    /**
     * Broadcasts a {@link Intent} indicating the PlaylistManager couldn't
     * perform an operation, and the status of the PlaylistManager.
     *
     * @param filename filename of the affected Playlist, if known
     * @param playlistId id of the affected Playlist, if known
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the failure kind from this extra; filename and playlist id are added only
        // when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because it needs the service's context.
        // Every broadcast relies on it being set before onHandleIntent runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress is allowed to finish; an
        // expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isPending() || loader.isRunning())) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }

        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles each Intent dispatched to PlaylistManager via {@link #startService(Intent) startService}.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so a missing filename briefly
            // shows as loading before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A missing extra means the default one-day limit; createLoadIntent passes 0, which
            // means no limit.
            final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, EXPIRATION_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            /*
            Load the Playlist from the given 'filename'.
             */
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // The cancelled flag is set from onStartCommand on the main thread, so it is checked
            // after loadPlaylist returns. A cancel overrides the load result even when a Playlist
            // was loaded.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                /*
                PlaylistManager was cancelled.
                 */
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // status holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
            if (playlist == null) {
                /*
                Broadcast that the Playlist is stale, absent or couldn't be loaded.
                 */
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            /*
            Send the Playlist's filename and id in 'broadcastIntent'.
             */
            if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static Playlist changes only on a successful load, so a failed or stale load
                // leaves the previous one in place.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;

        } else if (ACTION_EXPAND.equals(action)) {
            /*
            Expand the loaded Playlist with the Tracks from the given resource arrays.
             */
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = loadedPlaylist;

            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // All four ids must name string-array resources. The 0 default names none, and
            // getStringArray then throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);

            final int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);

            final int descrsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);

            final int typesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(
                    EXTRA_FILENAME);

            // A null filename passes this test. When saving was requested, savePlaylist then
            // reports ERROR_SAVING.
            final boolean saveAfter = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;

            } else if (playlist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descrs = res.getStringArray(descrsResId);
                        final String[] types = res.getStringArray(typesResId);

                        // These fields are copied so the expanded Playlist keeps the loaded
                        // Playlist's metadata and timestamp.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.subtitle = playlist.subtitle;
                        expander.lastUpdated = playlist.lastUpdated;

                        expandedPlaylist = expander
                                .addTracks(files, titles, descrs, types)
                                .build();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            /*
            Send the expanded Playlist's id in 'broadcastIntent'.
             */
            if (expandedPlaylist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded Playlist replaces the loaded one before saving, so a later
                // ACTION_SAVE writes the expanded version.
                loadedPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // The PLAYLIST_EXPANDED broadcast is sent before the save, so receivers may see it
            // while the status is still SAVING.
            if (saveAfter) {
                savePlaylist(expandedPlaylist, filename);
            }

            return;

        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again only after checking its input; setting it here marks
            // the service busy from the start of the request.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            /*
            Cancellation is handled in onStartCommand.
             */
        }
    }

    /**
     * Handles each Intent dispatched to PlaylistManager via
     * {@link #startService(Intent) startService}.  This method is called
     * before each Intent is queued for {@link #onHandleIntent(Intent) onHandleIntent}.
     *
     * @param intent
     * @param flags
     * @param startId
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent is left to IntentService's default handling.
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();
        // This runs on the main thread as soon as the intent arrives, not in the worker queue, so
        // a cancel can reach a load or expansion that onHandleIntent is still running; the queued
        // CANCEL intent itself does nothing there.
        if (ACTION_CANCEL.equals(action)) {
            /*
            Request to stop the PlaylistManager service.
             */
            cancelled = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which also cancels any loader or expander still pending
            // or running.
            stopSelf();
        }
        // The intent is still passed on, so the CANCEL action is also queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
