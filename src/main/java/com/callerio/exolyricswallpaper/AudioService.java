/*
 * Plays one playlist track at a time through a single MediaPlayer, driven by start commands and by
 * bound screens calling its methods. playTrack sets up each track and prepares it asynchronously;
 * onPrepared starts it, and onCompletion or onError then move on or stop. Every state change is
 * copied into the playlist's playerState and sent as a local STATE_CHANGED broadcast. A PLAY for a
 * list the service does not hold waits for the static loadedPlaylist, set through onPlaylistLoaded
 * or onPlaylistExpanded, and for its load broadcast.
 */
package com.callerio.exolyricswallpaper;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it, start it with the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions, and follow its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; after a failure the state is Stopped.
     */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Actions, broadcasts and extras all start with this prefix, and receivers must match the full
     * strings.
     */
    private static final String PREFIX = "com.callerio.exolyricswallpaper.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String EXTRA = PREFIX + "extra.";

    /** The playlist a playlist manager loaded last: a PLAY waiting for its list takes it from here. */
    private static volatile Playlist loadedPlaylist;

    /** What onStartCommand returns. */
    public int startMode = START_NOT_STICKY;
    /** Whether the service stays when playback stops. */
    private boolean keepAlive;

    /**
     * Gives bound clients this instance, so they can call its package methods directly.
     */
    private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
    private LocalBroadcastManager broadcaster;
    private BroadcastReceiver loadReceiver;
    /**
     * Null after release until the next playTrack; each track gets a new player.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Guards the player calls that need a prepared MediaPlayer: position, duration and seek.
     */
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText = "";

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** The expanded list takes the place of the one its manager held before. */
    static void onPlaylistExpanded(Playlist expanded) {
        loadedPlaylist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the call only returns startMode.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous() is not checked; the index it leaves is played, and playTrack does nothing
            // if that index has no item.
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // A manual next plays only when the playlist reports that it moved; otherwise playback
            // is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceTrigger.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return startMode;
    }

    @Override
    public void onDestroy() {
        // A pending wait for a playlist is dropped, so its receiver cannot fire into a destroyed
        // service.
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
        }
        release();
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is ready to play, paused or playing. */
    boolean isPrepared() {
        return prepared;
    }

    /** True when the current track comes over the network. */
    boolean isStreaming() {
        return streaming;
    }

    /** The position in the current track in ms, -1 when none is prepared. */
    int getPosition() {
        // While a track is still Preparing, prepared is false, so polling screens get -1.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in ms, -1 when none is prepared. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the one the player reports after
            // seeking.
            broadcaster.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes the current state at once, without waiting for the next change.
            playlist.playerState = state;
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return playlist == null ? Playlist.PlaylistMode.SEQUENTIAL : playlist.playlistMode;
    }

    void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Plays TRACK_INDEX (the current track by default), resuming it when it is paused. A PLAY for
     * another playlist than the one held sends that list's load intent and plays once its
     * manager has loaded it.
     */
    private void play(Intent intent) {
        // A negative current index is clamped, so -1 becomes 0.
        int current = playlist == null ? 0 : Math.max(playlist.getCurrentIndex(), 0);
        final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", current);
        final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Only a PLAY naming a different list's id waits. A PLAY without an id uses the held list.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            awaitPlaylist(intent, id, index);
        } else if (playlist != null) {
            // the screens move the list's index themselves: the track playing is currentItem
            boolean onIt = currentItem != null && playlist.getItem(index) == currentItem && state != PlaybackState.Stopped;
            // For example, a PLAY for index 3 while item 3 plays does nothing. If item 3 is
            // paused, it resumes without a new prepare. In any other case the track is set up from
            // scratch.
            if (!onIt) {
                playTrack(index);
            } else if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        }
    }

    private void awaitPlaylist(Intent intent, final String id, final int index) {
        String managerPrefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Both extras are needed to load the list and to recognise its broadcast. Without them the
        // PLAY is dropped, and any earlier wait stays registered.
        if (managerPrefix == null || load == null) {
            return;
        }
        // Only one wait runs at a time; a newer PLAY replaces the older receiver.
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                Playlist waited = loadedPlaylist;
                // Every load broadcast of this manager arrives here. Only one whose list has the
                // awaited id ends the wait; other broadcasts leave the receiver registered.
                if (waited != null && id.equals(waited.id)) {
                    broadcaster.unregisterReceiver(this);
                    loadReceiver = null;
                    setPlaylist(waited);
                    playTrack(index);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        // broadcast() adds this same category, so the filter must require it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(loadReceiver, filter);
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            // The title shows as now-playing text while the list loads.
            setNowPlayingText(title);
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // If the load intent was cancelled, the wait ends, but the now-playing text set above
            // stays.
            broadcaster.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // If there is no item at this index, nothing changes, not even the current index.
        if (item == null) {
            return;
        }
        // The index is stored and the old player released before the new one is built, so a
        // failure below still leaves the list on this index.
        playlist.setCurrentIndex(index);
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        String cached = cachedFile(item);
        try {
            // Sources are tried in this order: an asset, then a downloaded copy, then the uri
            // itself.
            if (item.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
                streaming = false;
            } else if (cached != null) {
                player.setDataSource(cached);
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                // Only http and https uris count as streaming; any other uri played directly does
                // not.
                streaming = item.isWebUri();
            }
            setState(PlaybackState.Preparing);
            setNowPlayingText(item.title);
            // These broadcasts go out before prepareAsync, so screens learn of the new track while
            // it is still buffering.
            broadcaster.sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
            player.prepareAsync();
        } catch (IOException e) {
            fail(item);
        }
    }

    /** The track's downloaded copy in the song cache, or null. */
    private static String cachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCacheMap(CacheSettings.CACHE_FILE);
        CacheItem entry = cache == null ? CacheItem.empty() : cache.getItem(item.uri);
        // Needs both the cached flag and the file still on disk. An entry flagged cached whose
        // file is gone plays from the uri.
        return entry.cached && new File(entry.fileName).exists() ? entry.fileName : null;
    }

    private void pause() {
        // A pause while Preparing or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // With keepAlive the service stays running for bound screens after stopping.
        if (!keepAlive) {
            stopSelf();
        }
    }

    private void release() {
        // Cleared first, even when there is no player to release.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the next one plays, as the repeat mode and play order say. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Whether the automatic advance moves on depends on the playlist's repeat mode and play
        // order; if it does not move, playback stops, which may end the service.
        if (playlist != null && playlist.next(Playlist.AdvanceTrigger.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        release();
        setState(PlaybackState.Stopped);
        // The title is empty in the message when there is no item.
        broadcaster.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, item == null ? "" : item.title)));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent changed = broadcast("STATE_CHANGED");
        changed.putExtra(EXTRA + "STATE", newState.name());
        changed.putExtra(EXTRA + "PLAYER_TYPE", 0);
        // After a stop or failure this still holds the last item played.
        changed.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcaster.sendBroadcast(changed);
    }

    private void setNowPlayingText(String text) {
        // Null becomes an empty string, so receivers never get a null text.
        nowPlayingText = text == null ? "" : text;
        broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private static Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
