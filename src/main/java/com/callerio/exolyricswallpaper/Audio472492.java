/*
 * Shows one playlist of audio tracks, built from resource arrays or loaded and expanded through
 * Audio472492_PlaylistManager, with play, pause, seek, skip, shuffle and repeat controls. onStart
 * binds AudioService for playback and AudioCacheService for downloads and registers local
 * broadcast receivers; onStop undoes each of these. Controls send intents or calls to the bound
 * service, whose broadcasts then update the title, seek bar, buttons and rows. isSameAs checks
 * decide whether the service is playing this activity's list, and shuffle and repeat modes persist
 * in shared preferences. Row context menus offer sound, share, cache and track info actions.
 */
package com.callerio.exolyricswallpaper;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as row click and row context-menu listener
 * for TrackListAdapter, which is given this activity three times in refreshPlaylistView.
 */
public class Audio472492 extends AndromoActivity
        implements View.OnClickListener, ItemClickListener,
        TrackListAdapter.ContextMenuListener {
    /**
     * Static, so one PolicyChecker serves every instance of this screen; isAdEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.PolicyChecker adHelper = new AndromoActivity.PolicyChecker();
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved with
     * the instance state, and several handlers compare it with the no_track string before deciding
     * whether to overwrite or clear the title.
     */
    private String statusText;
    private int toolbarBackgroundColor;
    private static boolean shouldAutoplay = true;
    /**
     * The list this screen shows; null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast supplies it. CacheSyncTask reads it from its background thread,
     * and many handlers skip their work while it is null.
     */
    private Playlist playlist;
    /**
     * Starts at -1 and is passed to StationNameResolver.getName to build share text when no track
     * description is available.
     */
    int playingIndex = -1;
    /**
     * Contents of the track info dialog (id 2). showTrackInfo and the listeners in onPrepareDialog
     * fill them, onPrepareDialog shows one section per non-empty value, and onSaveInstanceState
     * and onCreate carry them across recreation; trackInfoScrollY restores the dialog's scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be showing: set before showDialog(2), cleared by its
     * OK button or by cancelling. onPrepareDialog fills the dialog only when it is true, and
     * onCreate asks for a playlist max age of 0 while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Inflated content of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * One Toast reused by showToast, which changes its text instead of creating another toast for
     * each message.
     */
    private Toast toast = null;
    private boolean retainingConfig;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays, saved across recreation.
     * When true the playlist is loaded and saved through Audio472492_PlaylistManager and onRestart
     * refreshes the banner; when false onCreate builds it straight from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh progress should run but the menu item does not exist yet;
     * onCreateOptionsMenu then starts it. needRefresh decides whether the refresh item stays in
     * the menu at all.
     */
    private boolean refreshAnimating;
    private boolean needRefresh;
    /**
     * One-shot autoplay requests. autoPlayTrackIndex comes from the AutoPlayTrack launch extra (-1
     * when absent); the service connection or refreshPlaylistView, whichever first sees both a
     * service and a playlist, consumes it and resets it to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Colour for active icons and text; inactiveColor is used for the shuffle and repeat
     * indicators in their off state. Both are ARGB values that applyThemeColors replaces.
     */
    private int iconColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set in onCreate. The receivers, playTrackAt and refreshPlaybackControls call
     * playlistRecycler.getAdapter() without a null check, so they rely on onCreate having run
     * first.
     */
    protected RecyclerView playlistRecycler;
    /**
     * Read by savePlaybackState to find the first fully visible row and by refreshPlaylistView to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound and cacheBound follow the connection callbacks. bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop still unbinds a binding that never connected.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Service objects taken from the LocalBinder on connect; null before that, and audioService is
     * set to null in onDestroy. Most methods test them for null before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Decide which context-menu entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Views found lazily with findViewById on first use. onStop sets seekBar and trackTitleView to
     * null so they are looked up again, and refreshPlaybackControls re-finds seekBar every time it
     * runs.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean timeVisible = false;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The set-as-sound request kept across the rationale dialog, the system settings screen and
     * onRequestPermissionsResult. Types 1, 2 and 3 mean ringtone, notification and alarm; -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers each
     * missing one, and onStop unregisters it and sets the field to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The running cache sync; startCacheSync cancels the previous one before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The refresh menu item while the menu shows it; null when needRefresh is false or before the
     * menu has been created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Track whose info is being fetched and the task doing it. pendingItem is parceled in
     * onSaveInstanceState so onCreate can tell a fetch was under way, and onPrepareDialog(3) reads
     * it to start the fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Value reported by a stream info query that failed with code -1 or -3; a live stream whose
     * uri equals it gets an empty result instead of a new query. Saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    private AudioCacheObserver cacheObserver;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; the info
     * task callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    //================================================================================
    // Service events
    //================================================================================

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Connection to AudioCacheService. The cache sync starts from here, from
        // refreshPlaylistView or from the cache LOADED broadcast, and startCacheSync does nothing
        // until both the cache service and the playlist exist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            // changeCacheFile runs before loadAndMerge, and the cache sync starts only after both
            // calls, so it sees whatever they loaded.
            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio472492_cache.dat");
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Connection to AudioService. On connect it redraws the controls, reconciles the activity's
     * list with the service's list, serves any pending autoplay request and redraws the shuffle
     * and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackControls();
            if (audioService != null) {
                // A service that is paused on this list starts the time label blinking, as the
                // Paused broadcast would.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            // If the service has no list yet, this activity's list becomes the service's list. If
            // the service already holds the same list, the activity adopts the service's object
            // instead, so both work on one object with one current index, and the adapter is
            // pointed at it.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startMode = 0;
                        audioService.setKeepAlive(false);
                    }
                    else if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startMode = 0;
                        audioService.setKeepAlive(false);
                        TrackListAdapter adapter = (TrackListAdapter) playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                    // An explicit track from the AutoPlayTrack launch extra wins over
                    // autoPlayPending. Both are cleared so the request fires only once. This only
                    // runs when a playlist already exists; otherwise refreshPlaylistView handles
                    // the request once the playlist arrives. Active playback, or a pause on this
                    // same list, is never interrupted.
                    if (autoPlayTrackIndex >= 0)  {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrackAt(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators show the modes saved in preferences, read after the playlist
            // hand-over above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Restarts the cache sync on each broadcast it receives, cancelling any sync still running.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service is playing this activity's list, so playback of a different list leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.callerio.exolyricswallpaper.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.callerio.exolyricswallpaper.extra.STATE");
                intent.getIntExtra("com.callerio.exolyricswallpaper.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: the title comes from the service, the pause button
                    // is shown, blinking stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                    {
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // seekBar may have been cleared by onStop, so it is looked up again. The title
                    // is cleared unless it currently shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so they show the new state.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callerio.exolyricswallpaper.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.callerio.exolyricswallpaper.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.callerio.exolyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.callerio.exolyricswallpaper.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            }
            else if ("com.callerio.exolyricswallpaper.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.callerio.exolyricswallpaper.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callerio.exolyricswallpaper.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.callerio.exolyricswallpaper.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies Audio472492_PlaylistManager results: a loaded or expanded list replaces the
     * activity's list, a failed load falls back to expanding from resources, and an expand error
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old activity list. A service with no list counts as current; with no service it
                // stays false, which also keeps the setPlaylist call below from running on a null
                // service.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = audioPlaylist == null ||
                            audioPlaylist.isSameAs(playlist);
                }
                // Modes are read from preferences before the swap and written onto the loaded
                // list, so the user's saved choices replace whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio472492_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    requestPlaylistSave();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startMode = 0;
                    }
                    // The controls are redrawn, and the time label blinks if the service is paused
                    // on this list.
                    refreshPlaybackControls();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = audioPlaylist == null ||
                            audioPlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio472492_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startMode = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect: it stops the refresh progress.
                // valueOf throws for a status name that is no PlaylistStatus constant.
                String status = intent.getStringExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.resetCache();
                // Compares the service's list with the activity's field, which both callers have
                // already set to newPlaylist. When they are identical no index needs carrying
                // over; when the service holds a list that is not even the same one, the method
                // returns and the service keeps its own list.
                if (!audioPlaylist.isIdenticalTo(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept if it still points at the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri, and with no current item the index becomes -1.
                    // For example, if the playing track moved from row 2 to row 5, the search
                    // gives 5.
                    int playingTrack = audioPlaylist.getCurrentIndex();
                    if (playingTrack == -1 || !AudioItem.same(
                            audioPlaylist.getItem(playingTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            playingTrack = newPlaylist.indexOf(currentTrack);
                            if (playingTrack == -1) {
                                playingTrack = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    // An index outside the new list, such as -1, leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(playingTrack)) newPlaylist.setCurrentIndex(playingTrack);
                }
                // The new list takes the service's current playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startMode = 0;
        }
    }

    /**
     * Looks up the indicator on each call and does nothing if the layout has none.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SEQUENTIAL (shuffle off) is drawn in the dimmer inactiveColor. SHUFFLE uses iconColor
            // and keeps the current drawable. Any other mode is drawn like SEQUENTIAL.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = iconColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, saves it and shows the
     * toast if one is given. With either list null, the other is still updated and the preference
     * is still saved.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null? audioService.getPlaylist(): null;
        if (audioPlaylist != null) {
            audioPlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is shuffled only when it does not share order with the
                // activity's list, which was just shuffled; when they share order, the one shuffle
                // above serves both.
                if (this.playlist == null ||
                        !audioPlaylist.sharesOrderWith(this.playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString(AUDIO_PLAYLIST_MODE, shuffleMode.name());
                // commit writes the value before returning, and getShuffleMode reads this key on
                // later calls.
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Looks up the indicator on each call and does nothing if the layout has none.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            // OFF is drawn in inactiveColor, and ONE_TRACK swaps to the repeat-one icon. Both
            // repeating modes end in iconColor, and any other mode is drawn like OFF.
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = iconColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                color = iconColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through setRepeatMode while the activity's list field is set
     * directly; the mode is then saved under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString(AUDIO_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument;
     * onCancelListener covers dismissal with the back key.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Finds the label on first use and keeps it; does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Shows the pause button only when force is true and the service is on this list; otherwise
     * the play button shows. For example, force true while the service plays another list still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean playing = force && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isDifferentFromLastBad(String uri) {
        // null is never new. A value equal to lastBadHtml is not new either, so
        // onPrepareDialog shows an empty result instead of fetching again.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty path that exists on disk. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Storage step of setting a sound. The request is stored first because the answer arrives
     * later in onRequestPermissionsResult, which reads pendingTrackIndex; the request type doubles
     * as the permission request code. With permission already granted the sound is set at once and
     * the pending fields are cleared.
     */
    private void requestRingtonePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale should be shown, a confirm dialog explains
                // first; choosing the other button or cancelling clears the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Whichever button is "Yes," ask for the permission
                                        ActivityCompat.requestPermissions(Audio472492.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request the permission. The result will be received in onRequestPermissionResult().
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission use for this purpose is granted
            switch (requestType) {
                // Maps request types 1, 2 and 3 to RingtoneManager's ringtone, notification and
                // alarm types; any other type sets nothing.
                case 1: setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestType = -1; pendingTrackIndex = -1;
        }
    }

    /**
     * Used when canWriteSettings is false, which only happens from API 23 on. After confirmation
     * it opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType; pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Whichever button is "OK," ask for the permission
                                Intent goToSettings = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:com.callerio.exolyricswallpaper"));
                                startActivityForResult(goToSettings, 50);
                                break;
                            default:
                                pendingRequestType = -1; pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1; pendingTrackIndex = -1;
                    }
                });
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid track index, not a live
     * stream, and for the ringtone type only, a cellular radio. Each failure shows a long toast;
     * otherwise SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex)?
                    playlist.getItem(trackIndex): null;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!(hasCellularRadio()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.callerio.exolyricswallpaper.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.callerio.exolyricswallpaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.callerio.exolyricswallpaper.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState and the title
     * checks always see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void applyThemeColors(int themeColor) {
        // A themeColor of -1 means no explicit colour: iconColor then comes from the toolbar
        // theme's text colour, or keeps its current value when no toolbar theme is set.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = themeColor;
        }
        // inactiveColor starts equal to iconColor, and becomes the theme's inactive variant when a
        // toolbar theme exists. The shuffle and repeat indicators use it.
        inactiveColor = iconColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }
        // Play, pause, prev, next, the title and both time labels use iconColor; the shuffle and
        // repeat indicators start in inactiveColor until their update methods recolour them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView currentTimeCaption = (TextView) findViewById(R.id.time_current);
        if (currentTimeCaption != null) {
            currentTimeCaption.setTextColor(iconColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeCaption = (TextView) findViewById(R.id.time_total);
        if (totalTimeCaption != null) {
            totalTimeCaption.setTextColor(iconColor);
        }
    }

    /**
     * Starts playback of row trackIndex: marks it current in the activity's list, hands the list
     * to the service and sends the play action with the index. The item comes from the adapter, so
     * with no adapter, no item at that row or no service nothing plays, though the list's current
     * index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) playlistRecycler.getAdapter();
        AudioItem audioItem = adapter != null? (AudioItem) adapter.getItem(trackIndex): null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startMode = 0;
            audioService.setKeepAlive(false);
            Intent startStopService = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startStopService.putExtra("com.callerio.exolyricswallpaper.extra.TRACK_INDEX", trackIndex);
            startService(startStopService);
            // Clearing the cached title view makes refreshPlaybackControls rewrite the title from
            // the service, since it sets the title whenever trackTitleView is null.
            trackTitleView = null;
            // startService keeps the service running by itself; a binding is added if there is
            // none yet, otherwise the controls are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startStopService, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrackAt(position);
        final String eventName = getEventName();
        final String eventPrefix = getString(R.string.Audio472492_activity_title);
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Invalid positions add nothing; the track info entry
     * appears only for a non-null item, and the ringtone entry also needs a cellular radio.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The share item is forced into the action bar when enabled and removed otherwise. The refresh
     * item is kept only when needRefresh is true; if a refresh started before the menu existed,
     * refreshAnimating is set and updateRefreshAction now expands its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background colour of -1 leaves the control bar as it is; textColor goes to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected final void onColorsChanged(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout adBannerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (adBannerLayout != null) {
                adBannerLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio472492_activity_title);
    }

    /**
     * Returns false only when the item is not consumed here and super also declines it. The
     * shuffle entries apply their mode without marking the item consumed, so super still sees
     * them, and the repeat entries count as consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // Answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode:
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // Sends the stop action to the service if it is bound; the item counts as consumed
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent startStopService = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(startStopService);
                }
                consumed = true;
                break;
            case R.id.refresh:
                // Scroll position and playback state are saved before the expand replaces the
                // list.
                savePlaybackState();
                expandPlaylist();
                final String eventName = getEventName();
                final String eventPrefix = getString(R.string.Audio472492_activity_title);
                consumed = true;
                break;
            case R.id.share:
                // When the service is prepared, the text is its now-playing title (unless empty or
                // no_track) plus the current item's web uri; otherwise the activity list's current
                // track is described. If that still yields nothing, the station name is used.
                String listeningText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUri()) {
                        if (listeningText.length() > 0) listeningText += " ";
                        listeningText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrent());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, StationNameResolver.getName(this, playingIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);
                consumed = true;
                break;
        }
        if (!consumed) {
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            if (!super.onOptionsItemSelected(item)) return false;
        }
        return true;
    }

    /**
     * Formats an item as title followed by its present artist, album and year in brackets,
     * appending the uri for web items, then wraps the result in listening_to. For example title
     * "T", no artist and album "B" give "T (B)"; with no title the uri alone is used; a null item
     * formats an empty string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText = title + " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) listeningText += ", " + album;
                        if (hasYear) listeningText += ", " + year;
                    } else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear) listeningText += ", " + year;
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                } else {
                    listeningText = title;
                }
                if (audioItem.isWebUri()) {
                    if (listeningText.length() > 0) listeningText += " ";
                    listeningText += audioItem.uri;
                }
            } else {
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Called by the stream info fetch callbacks. It clears the pending fetch, then posts to the
     * handler, which closes the progress dialog, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded, so the next showDialog(3) builds a fresh
                    // one.
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    // A result gives a title and a status section; null, or a result that is the
                    // same reference as LoadResult.empty(), gives just the item's title and an
                    // empty status section.
                    if (result != null && result != LoadResult.empty()) {
                        // With a song title, the item title and song title are joined by two
                        // platform line separators: "Radio" and "Tune" give "Radio", an empty
                        // line, then "Tune".
                        trackInfoTitle =
                                result.getSongTitle().length() > 0?
                                        audioItem.title + eol + eol +
                                        result.getSongTitle(): audioItem.title;
                        trackInfoShoutcast =
                                getString(result.serverStatus != 0?
                                        R.string.metadata_status_online:
                                        R.string.metadata_status_offline) +
                                eol +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                eol +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                eol +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) +
                                eol +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * With the menu item present, its action view is expanded at once; otherwise refreshAnimating
     * asks onCreateOptionsMenu to do it later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and drops any deferred request in every case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    protected final boolean isAdEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdBanner.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The saved preference wins, defaulting to SEQUENTIAL when unset. The playlist, service and
     * SEQUENTIAL fallbacks apply only if getPrefs returns null. valueOf throws if the stored text
     * is not a PlaylistMode name.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.PlaylistMode shuffleMode = preferences != null?
                Playlist.PlaylistMode.valueOf(
                        preferences.getString(AUDIO_PLAYLIST_MODE,
                                Playlist.PlaylistMode.SEQUENTIAL.name())): null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same rule as getShuffleMode, for RepeatMode with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = preferences != null?
                Playlist.RepeatMode.valueOf(
                        preferences.getString(AUDIO_REPEAT_MODE,
                                Playlist.RepeatMode.OFF.name())): null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row (0 when none is), and the list's player state and current
     * index, in the activity's own preferences, which are separate from the getPrefs file.
     * refreshPlaylistView reads listIndex back. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Named file holding the shuffle and repeat settings; savePlaybackState uses getPreferences
     * instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.callerio.exolyricswallpaper.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * True only when both exist and the service holds a list isSameAs this one; most UI updates
     * driven by the service are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }
    private static final String AUDIO_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String AUDIO_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Asks the manager service to rebuild the list from the resource arrays. A list built with
     * only this screen's folder, modes and id is stored in the manager first, then the EXPAND
     * intent carries the array ids and the file to save to; the answer arrives as
     * PLAYLIST_EXPANDED or ERROR. The refresh progress starts last.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio472492_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio472492/playlist_902040_548182_472492";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name as id matches the one onCreate uses when building from the arrays.
        builder.id = getClass().getName();
        Audio472492_PlaylistManager.setLoadedPlaylist(builder.build());
        serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio472492_track_files);
        serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio472492_track_titles);
        serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio472492_track_descriptions);
        serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio472492_track_types);
        serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME",
                "Audio472492_playlist.json");
        serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        updateRefreshAction();
    }

    /** Clears the pending track info lookup. */
    void clearTrackInfoTask() {
        pendingTask = null;
    }

    /**
     * Makes the next track info dialog open scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Clears the item whose track info is pending. */
    void clearTrackInfoItem() {
        pendingItem = null;
    }

    /** Matches the cache's entries to the files and to the service, once both lists are there. */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            // Only the newest sync runs: an earlier one is cancelled before the new one starts.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground reads everything through
            // it.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Shows the current list: creates the adapter the first time and swaps its list afterwards,
     * restarts the cache sync, scrolls to the row saved by savePlaybackState and serves a pending
     * autoplay request. Nothing happens before playlistRecycler exists.
     */
    private void refreshPlaylistView() {
        if (playlistRecycler == null) return;
        if (playlistRecycler.getAdapter() == null) {
            playlistRecycler.setAdapter(new TrackListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio472492));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // The request plays only when the service is stopped, or paused on another list.
                // For example, AutoPlayTrack 3 with a stopped service plays row 3; with the
                // service playing, nothing plays, but the index is still reset so the request is
                // not served again.
                if (autoPlayTrackIndex >= 0) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (   audioService.isStopped()
                            || (audioService.isPaused()
                                && !isCurrentPlaylist)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                }
                else if (autoPlayPending) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (   audioService.isStopped()
                            || (audioService.isPaused()
                                && !isCurrentPlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    // With no request nothing is reset. Without a service the whole block is
                    // skipped and both requests stay set for the service connection to serve.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code 50 returns from the write-settings screen. Only the current permission is
     * checked, not the result code: if writing is now allowed and a request is pending, it
     * continues to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                //permission granted, proceed with the action
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1; pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types used by requestRingtonePermission. An empty result
     * array means the request was cancelled, and nothing is set. The pending request is cleared
     * afterwards for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            requestCode == 1? RingtoneManager.TYPE_RINGTONE:
                            requestCode == 2? RingtoneManager.TYPE_NOTIFICATION:
                                              RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: labelId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: labelId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: labelId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    // Group ids: 1-3 set as sound, 4 share, 6 track info, 11-19 cache and playback actions.
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // Entries with item id -1 carry no row and go to super.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingItem = audioItem;
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the
                            // fetch for pendingItem.
                            showDialog(3);
                        }
                    }
                    return true;
                case 1:
                    // Setting a sound needs write-settings access first, then storage permission;
                    // each step may leave for a system prompt and continue in a callback.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            //permission already granted, proceed with the action
                            requestRingtonePermission(1, itemId);
                        } else {
                            //need to ask for permission before the action
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                case 4: {
                    // Shares the row described by buildListeningText, or the station name if that
                    // comes out empty.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to,
                                            StationNameResolver.getName(this, playingIndex));
                                }
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                                startActivity(sendIntent);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }
                case 11: {
                    // download, then play when finished
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Two PendingIntents are made, each with a fresh request code from
                            // RequestCodeGenerator. Neither one therefore replaces the other, or an earlier
                            // PendingIntent with an equal intent.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // This play intent is wrapped in a PendingIntent that goes to the
                            // cache service with the download. It carries the row index, the
                            // playlist id, the manager's action prefix, the title when present,
                            // and a second PendingIntent that loads the saved playlist file.
                            Intent startStopService = new Intent(
                                    "com.callerio.exolyricswallpaper.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);
                            startStopService.putExtra(
                                    "com.callerio.exolyricswallpaper.extra.TRACK_INDEX", itemId);
                            startStopService.putExtra(
                                    "com.callerio.exolyricswallpaper.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                startStopService.putExtra(
                                        "com.callerio.exolyricswallpaper.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            startStopService.putExtra(
                                    "com.callerio.exolyricswallpaper.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio472492_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                startStopService.putExtra(
                                        "com.callerio.exolyricswallpaper.extra.TITLE",
                                        title);
                            }
                            Intent createLoadIntent = Audio472492_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio472492_playlist.json");
                            startStopService.putExtra(
                                    "com.callerio.exolyricswallpaper.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(),
                                            createLoadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, requestCode,
                                    startStopService, 0);
                            // Without a PendingIntent a toast reports the failure and no download
                            // starts.
                            if (autoPlayIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent with the uri and autoplay data starts the cache
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(
                                        audioItem.uri,
                                        false, true,
                                        autoPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.callerio.exolyricswallpaper.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.callerio.exolyricswallpaper.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.callerio.exolyricswallpaper.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.callerio.exolyricswallpaper.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(serviceIntent);
                            }
                            // Leaves the switch for the shared return true below; items that are
                            // not cacheable, or are live streams, return true without downloading.
                            break;
                        }
                    }
                    return true;
                }
                // Same checks as group 11 but without autoplay: a direct download call when bound,
                // else a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    // download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            final String cacheUri = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheUri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.callerio.exolyricswallpaper.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.callerio.exolyricswallpaper.extra.FROM_URI",
                                        cacheUri);
                                serviceIntent.putExtra("com.callerio.exolyricswallpaper.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                // Both groups play the row through playTrackAt and leave through the shared return
                // true below.
                case 14:
                case 15: {
                    playTrackAt(itemId);
                    break;
                }
                case 16: {
                    // Pause, and stop in group 17, act only when the row is the current track of
                    // the list the service is playing.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId)) {
                        audioService.startMode = 0;
                        audioService.setKeepAlive(false);
                        Intent startStopService = new Intent(
                                audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(startStopService);
                    }
                    return true;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean currentItem = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId);
                        if (currentItem) {
                            audioService.startMode = 0;
                            audioService.setKeepAlive(false);
                            Intent startStopService = new Intent(
                                    audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                            startService(startStopService);
                        }
                    }
                    return true;
                }
                case 18: {
                    // rewind to the start of the track
                    if (audioService != null && playlist != null) {
                        // The saved progress goes back to 0 through the cache service, and the
                        // player also seeks to 0 when the row is the one playing. Rows redraw only
                        // when something changed.
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrent(itemId)) {
                            audioService.startMode = 0;
                            audioService.setKeepAlive(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19: {
                    // Deletes the cached copy directly when the cache service is bound, else
                    // through a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            final String cacheUri = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(cacheUri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.callerio.exolyricswallpaper.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.callerio.exolyricswallpaper.extra.FROM_URI",
                                        cacheUri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            final String eventName = getEventName();
            final String eventPrefix =
                    getString(R.string.Audio472492_activity_title);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Control bar clicks. Play hands the activity's list to the service and plays its current
     * index (0 with no list). Prev and next move the service when it plays this list; otherwise
     * only the activity list's current row moves and the rows redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startMode = 0;
                    Intent startStopService = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    startStopService.putExtra("com.callerio.exolyricswallpaper.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startStopService.putExtra("com.callerio.exolyricswallpaper.extra.PLAYER_TYPE", 0);
                    startService(startStopService);
                    final String eventName = getEventName();
                    final String eventPrefix = getString(R.string.Audio472492_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list to save is handed over through the manager's static slot before the SAVE intent
     * starts the service.
     */
    private void requestPlaylistSave() {
        Intent serviceIntent = new Intent("com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.action.SAVE", null,
                this, Audio472492_PlaylistManager.class);
        serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME",
                "Audio472492_playlist.json");
        Audio472492_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }
    /**
     * Each tick flips the current-time label between visible and invisible, making it blink while
     * playback is paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible? View.VISIBLE: View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Stopping needs the label and leaves it visible, so it does not stay hidden after a
        // blink.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repeats every 1000 ms through seekBar.postDelayed while the service is playing, moving the
     * seek bar and time label; it stops rescheduling once playback stops or seekBar is null. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Running this thread here allows the seek bar
                    // to move as the song progresses
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the controls in line with the service. When the service is on this list, the bar is
     * enabled and, if prepared, gets the duration, position, total time and title; a seek listener
     * is attached and the buttons follow isPlaying. Otherwise everything resets to 0:00, the
     * no_track title and a disabled bar.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when none is shown yet, so a title
                    // set by a broadcast is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1? TimeFormatter.format(totalTime): "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int position, final boolean fromUser) {
                        // Only user drags seek, and only while the service is on this list; the
                        // time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, set by startCacheSync before execute.
         */
        Audio472492 activity;

        @Override
        protected final Object doInBackground(Object[] array) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Cache settings are read once per run.
                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a player bound, each row's cache entry is reconciled and the playing row's
                // entry gets the live playback state. Rows are checked until the end of the list
                // or until the task is cancelled.
                if (activity.audioService != null) {
                    final boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is used as the current item,
                    // and isCurrentTrack only matters together with playingPlaylist.
                    final AudioItem currentItem = playingPlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem trackAt = activity.playlist.getItem(i);
                        if (trackAt != null) {
                            final String uri = trackAt.uri;
                            final boolean isCurrentTrack = trackAt.matches(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A pinned entry whose file is gone, or with caching off, is
                                    // unpinned. A downloaded but unpinned entry is pinned when its
                                    // file exists and caching is on, and reset to NONE otherwise.
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-stream tracks start
                                // downloading. A PLAYING or STREAMING entry that is not the
                                // service's current track is marked STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackAt.isCacheable() && !trackAt.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(trackAt.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry becomes STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left as it is and
                            // changed is not set.
                            if (playingPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the pin and file checks run; rows needing no change
                    // are skipped with continue and do not set changed.
                    for (int size = activity.playlist.size(), j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem trackAt = activity.playlist.getItem(j);
                        if (trackAt != null) {
                            final String uri = trackAt.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // onPostExecute redraws the list only when a cache entry changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        //|onCancelled()| is only called instead of |onPostExecute()| if the
        // task is cancelled
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // A run that was cancelled, or an activity without a recycler, leaves the rows as they
            // are.
            if (!this.isCancelled() && changed && activity.playlistRecycler != null) {
                final RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * saved fields and reads the autoplay extra, then gets the playlist. An expandable playlist is
     * requested from the manager, otherwise it is built from the arrays at once; if the manager is
     * already loading, only the refresh flags are set.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio472492_activity_title);
        // The stub is replaced by the music_controls layout; NO_ID keeps the inflated layout's own
        // id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View stubbedView = musicControlsStub.inflate();
            if (stubbedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track info fetch was under way.
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent activityLaunchIntent = getIntent();
        if (activityLaunchIntent != null) {
            // An absent extra gives -1, meaning no autoplay.
            autoPlayTrackIndex = activityLaunchIntent.getIntExtra("AutoPlayTrack", -1);
            activityLaunchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio472492_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio472492_track_types,
                    R.array.Audio472492_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day in milliseconds, 24*60*60*1000 = 86,400,000, passed as the maximum age
                // of the saved file; 0 while a track info dialog is shown or being fetched.
                long maxAge = !showingTrackInfo && !gettingTrackInfo? 24 * 60 * 60 * 1000: 0;
                Intent serviceIntent = new Intent("com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.action.LOAD", null,
                        this, Audio472492_PlaylistManager.class);
                serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME",
                        "Audio472492_playlist.json");
                serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(serviceIntent);
            } else {
                // Non-expandable lists are built right here from the four resource arrays, with
                // the same folder, modes and id as expandPlaylist, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio472492/playlist_902040_548182_472492";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio472492_track_files,
                        R.array.Audio472492_track_titles,
                        R.array.Audio472492_track_descriptions,
                        R.array.Audio472492_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.playlistMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the refresh flags and a
            // recreated activity keeps the restored ones; a running expand restarts the refresh
            // progress.
            if (savedInstanceState == null) {
                needRefresh = Playlist.isExpandable(this,
                        R.array.Audio472492_track_types,
                        R.array.Audio472492_track_files);
                playlistExpandable = needRefresh;
            }
            if (Audio472492_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colours come from the theme until onColorsChanged supplies others.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and playback state are saved each time the screen pauses.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        // A running track info task is cancelled and the service reference dropped; the unbinding
        // itself happens in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private int displayRotation = -1;

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; an unexpected
     * repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeSubmenuItem != null) {
            SubMenu modeSubmenu = modeSubmenuItem.getSubMenu();
            if (modeSubmenu != null) {
                MenuItem modeMenuItem = modeSubmenu.findItem(getShuffleMode() ==
                        Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                MenuItem repeatMenuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF: repeatMenuItem = repeatSubmenu.findItem(R.id.repeat_mode_off); break;
                    case ONE_TRACK: repeatMenuItem = repeatSubmenu.findItem(R.id.repeat_mode_single); break;
                    case ALL_TRACKS: repeatMenuItem = repeatSubmenu.findItem(R.id.repeat_mode_all); break;
                }
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds AudioService with the START action unless it is bound or already binding, binds the
     * cache service, and registers the four receivers, each only if not already registered. The
     * controls are redrawn at the end with whatever service state exists so far.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.callerio.exolyricswallpaper.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.callerio.exolyricswallpaper.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            // the rows are matched to the cache again once its index is loaded
            IntentFilter intentFilter = new IntentFilter("example.exolyricswallpaper.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.callerio.exolyricswallpaper.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.callerio.exolyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.callerio.exolyricswallpaper.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.callerio.exolyricswallpaper.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.callerio.exolyricswallpaper.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.callerio.exolyricswallpaper.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.callerio.exolyricswallpaper.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.callerio.exolyricswallpaper.Audio472492.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is already running, cancels the cache
     * sync, unbinds both services, unregisters every receiver and drops cached views so they are
     * looked up fresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio472492_PlaylistManager.isSaving(this)) {
                requestPlaylistSave();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested counts too: bindService was called, so it is unbound even if the
        // connection never arrived.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and reset in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs: onCreateDialog builds each id once and onPrepareDialog fills it on every
     * show, while removeDialog discards it so it is built again. Id 2 shows track info; id 3 is
     * the progress dialog, and cancelling it stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
        case 2:
            trackInfoView = (LayoutInflater.from(
                    this).inflate(R.layout.audio_track_info, null));
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing either way ends the showing state, so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(Audio472492.this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is stored only when non-null; onCreate treats a missing value as no fetch in
        // progress.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing; otherwise no value is
        // written and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Id 2 fills each section from the trackInfo fields, hiding heading, line and text for empty
     * ones. Id 3 starts the info fetch for pendingItem: stream info for live streams, tags from an
     * asset or a url otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title shows the track_has_no_title text.
                        title.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistTitleView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistTitleView != null) {
                            artistTitleView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitleView != null) {
                            artistTitleView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumTitleView =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (albumTitleView != null) {
                            albumTitleView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitleView != null) {
                            albumTitleView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearTitleView =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yeardLineView =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (yearTitleView != null) {
                            yearTitleView.setVisibility(View.VISIBLE);
                        }
                        if (yeardLineView != null) {
                            yeardLineView.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitleView != null) {
                            yearTitleView.setVisibility(View.GONE);
                        }
                        if (yeardLineView != null) {
                            yeardLineView.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastTitleView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitleView != null) {
                            shoutcastTitleView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitleView != null) {
                            shoutcastTitleView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionTitleView =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out; it
                            // only happens when a description exists.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case 3:
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams fetch stream info unless the uri equals lastBadHtml. In that
                // case the dialog opens with an empty result instead.
                if (audioItem.trackType.isLiveStream()) {
                    String uri = audioItem.uri;
                    if (isDifferentFromLastBad(uri)) {
                        pendingItem = audioItem;
                        InfoFetchTask task = new InfoFetchTask(
                                new InfoFetchTask.ResultListener() {
                            @Override
                            public void onLoaded(final LoadResult result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onStreamInfoQueryFailure(final String value, final int code) {
                                // Only failures with code -1 or -3 remember the value, which later
                                // live streams are compared against; every failure still opens the
                                // dialog without stream data.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = value;
                                }
                                showTrackInfo(audioItem, null);
                            }

                            @Override
                            public void onStreamInfoQueryCancelled() {
                            }
                        });
                        // The task is kept in pendingTask so cancelling dialog 3 or onDestroy can
                        // stop it.
                        pendingTask = task;
                        task.execute(uri);
                    } else {
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    // Each field takes the item's own value when non-empty, else the tag value
                    // when non-empty, else null, which onPrepareDialog treats as absent.
                    TrackInfoListener listener =
                            new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo urlInfo) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle =
                                                audioItem.title != null &&
                                                        audioItem.title.length() > 0?
                                                        audioItem.title:
                                                        urlInfo.title != null &&
                                                                urlInfo.title.length() > 0?
                                                                urlInfo.title: null;
                                        trackInfoArtist =
                                                audioItem.artist != null &&
                                                audioItem.artist.length() > 0?
                                                        audioItem.artist:
                                                        urlInfo.artist != null &&
                                                                urlInfo.artist.length() > 0?
                                                                urlInfo.artist: null;
                                        trackInfoAlbum =
                                                audioItem.album != null &&
                                                        audioItem.album.length() > 0?
                                                        audioItem.album:
                                                        urlInfo.album != null &&
                                                                urlInfo.album.length() > 0?
                                                                urlInfo.album: null;
                                        trackInfoYear =
                                                audioItem.year != null &&
                                                        audioItem.year.length() > 0?
                                                        audioItem.year:
                                                        urlInfo.year != null &&
                                                                urlInfo.year.length() > 0?
                                                                urlInfo.year: null;
                                        trackInfoDescription =
                                                audioItem.description != null &&
                                                        audioItem.description.length() > 0?
                                                        audioItem.description:
                                                        urlInfo.description != null &&
                                                                urlInfo.description.length() > 0?
                                                        urlInfo.description: null;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfoQueryFailure() {
                            // A failed query behaves like an empty tag result, so the dialog shows
                            // the item's own fields.
                            onTrackInfo(new TrackInfo());
                        }

                        @Override
                        public void onTrackInfoQueryCancelled() {
                        }
                    };
                    // Assets are opened by path, joined to the playlist folder when it is set:
                    // folder "F" and uri "a.mp3" give "F/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetTagTask task = new AssetTagTask(listener);
                        pendingTask = task;
                        try {
                            String fullAssetPath = audioItem.uri;
                            String pathToAssets = playlist.folder;
                            if (pathToAssets != null && !"".equals(pathToAssets)) {
                                fullAssetPath = pathToAssets + "/" + fullAssetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fullAssetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens with the
                            // item's own fields, using empty strings for missing ones.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle =
                                                audioItem.title != null &&
                                                        audioItem.title.length() > 0?
                                                        audioItem.title: "";
                                        trackInfoArtist =
                                                audioItem.artist != null &&
                                                        audioItem.artist.length() > 0?
                                                        audioItem.artist: "";
                                        trackInfoAlbum =
                                                audioItem.album != null &&
                                                        audioItem.album.length() > 0?
                                                        audioItem.album: "";
                                        trackInfoYear =
                                                audioItem.year != null &&
                                                        audioItem.year.length() > 0?
                                                        audioItem.year: "";
                                        trackInfoDescription =
                                                audioItem.description != null &&
                                                        audioItem.description.length() > 0?
                                                        audioItem.description: "";
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items read their tags from their uri.
                        UrlTagTask task = new UrlTagTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, an empty info dialog replaces the progress dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            trackInfoTitle = "";
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoDescription = "";
                            trackInfoShoutcast = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
            break;
        }
    }
}
