/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is caught earlier in onStartCommand on the main thread so it can reach work already
 * running. Each step writes a PlaylistStatus to a field and to private SharedPreferences, which
 * the static isLoading, isSaving and isExpanding read from other components. Outcomes go out as
 * local broadcasts under getActionPrefix. A loaded or expanded playlist is stored in the static
 * currentPlaylist and passed to AudioService. EXPAND and SAVE both work on that stored playlist,
 * so a LOAD must come first.
 */
package com.callerio.exolyricswallpaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling all requests to do something with a playlist.
 */
public class Audio472430_PlaylistManager extends IntentService {
    
    /**
     * Assigned in onCreate; every sendBroadcast here relies on it and stays inside the app
     * process.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Volatile because loadPlaylist and savePlaylist write it on the worker thread while
     * onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Written by the EXPAND branch on the worker thread and cancelled from the main thread, hence
     * volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set to true only by onStartCommand on a CANCEL intent; the worker checks it after a load and
     * before an expand.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirrors the last setStatus call; broadcastError copies it into the STATUS extra, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives this service instance and is shared with any caller of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
        
    public Audio472430_PlaylistManager() {
        super("Audio472430_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check off, because loadPlaylist tests age only when the
     * limit is above 0. An intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String playlistUri) {
        Intent intent = new Intent(Audio472430_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio472430_PlaylistManager.class);
        intent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME", playlistUri);
        intent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;  
    }

    /**
     * Returns the playlist only when the load is neither cancelled nor failed and not stale;
     * otherwise null. Each outcome sets its status except cancellation, which leaves LOADING for
     * the caller to replace. Example: with a limit of 86,400,000 and a loader timestamp 90,000,000
     * ms before retrieved, age 90,000,000 exceeds the limit, so the status is STALE and null is
     * returned. A negative age, from a timestamp later than retrieved, is also stale.
     */
    private Playlist loadPlaylist(String playlistUri, long maxAgeMillisecs) {
        
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts, so a slow load does not inflate the age.
                long retrieved = System.currentTimeMillis();
                
                loader.load(this, playlistUri);
                if (!(loader.isCancelled()) && !(loader.hasFailed())) {
                    long age = retrieved - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * The trailing dot joins action names; setStatus and readStatus drop it to name the
     * preferences file.
     */
    public static String getActionPrefix() {
        
        return "com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        
        Audio472430_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * without a playlist id. Otherwise the loader field is replaced by one wrapping this playlist,
     * so a CANCEL during the save marks this save loader.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);

            return;
        }
        
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent savedIntent = new Intent();
                savedIntent.setAction(Audio472430_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME", playlistFilename);
                broadcaster.sendBroadcast(savedIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }       
    }
        
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Both the field and the stored value are updated; commit writes synchronously, so the
        // value is on disk before the method returns.
        SharedPreferences prefs = getSharedPreferences(Audio472430_PlaylistManager.getActionPrefix().substring(0, Audio472430_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the current status, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio472430_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
        
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    private static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = cw.getSharedPreferences(Audio472430_PlaylistManager.getActionPrefix().substring(0, Audio472430_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
        // A running save is not marked cancelled when the service is destroyed; a pending or
        // running load is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ((Audio472430_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the extras are read, so isLoading reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String playlistUri = intent.getStringExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (playlistUri == null || "".equals(playlistUri)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistUri, null);
                }
                else {
                    Playlist playlist = loadPlaylist(playlistUri, maxAgeMillisecs);
                    
                    // Cancellation wins over any load result and overwrites the status
                    // loadPlaylist set, such as FRESH.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistUri, null);
                    }
                    else {
                        
                        // The STATUS extra tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(Audio472430_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.STATUS", status.name());
                            errorIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME", playlistUri);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                        else {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Audio472430_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see it.
                            Audio472430_PlaylistManager.setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME", playlistUri);
                            loadedIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                }
            }
            else if ((Audio472430_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expansion starts from the stored playlist; with none, it ends with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio472430_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four array ids are needed, since a missing extra leaves 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesArrayResId = intent.getIntExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrsArrayResId = intent.getIntExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId = intent.getIntExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistUri = intent.getStringExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME");
                    // willSave needs the SAVE_AFTER_EXPANDING flag and a filename other than the
                    // empty string. A null filename with the flag set still passes here, and
                    // savePlaylist then answers with ERROR_SAVING.
                    final boolean willSave = !"".equals(playlistUri) && intent.getBooleanExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // The cancel flag is checked once, before building; a cancel after this point
                    // reaches the builder through expander.cancel.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else if (playlist != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            
                            String[] audioFiles = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            // The new builder starts from the stored playlist's id and title; the
                            // next lines copy description, artwork, author and link before the
                            // tracks from the four arrays are added.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (expander != null) {
                                
                                audioFiles = resources.getStringArray(filesArrayResId);
                                titles = resources.getStringArray(titlesArrayResId);
                                descriptions = resources.getStringArray(descrsArrayResId);
                                trackTypes = resources.getStringArray(trackTypesArrayResId);
                                
                                expander.description = playlist.description;
                                expander.artworkUrl = playlist.artworkUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                
                                playlist = expander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    
                    // A cancelled builder gives CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService gets the expanded playlist, as a load hands it the loaded one.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audio472430_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the stored one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            Audio472430_PlaylistManager.setCurrentPlaylist(playlist);
                            expandedIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        
                        // Saving follows the EXPANDED broadcast, moving the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (willSave) {
                            savePlaylist(playlist, playlistUri);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((Audio472430_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves the stored playlist; if none was loaded or expanded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio472430_PlaylistManager.getCurrentPlaylist();
                String playlistFilename = intent.getStringExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistFilename);
            }
            else if ((Audio472430_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand, which sets the flag tested above.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so this reaches a load or expand already running
        // on the worker. stopSelf leads to onDestroy, which cancels the loader and builder again.
        // The CANCEL intent is still passed to super, which queues it, and onHandleIntent ignores
        // it.
        if (intent != null && (Audio472430_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            
            if (loader != null) {
                
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            
            if (expander != null) {
                
                expander.cancel();
            }
            
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
