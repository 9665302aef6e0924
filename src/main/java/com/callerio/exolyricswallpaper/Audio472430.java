/*
 * Shows an audio playlist screen, plays tracks through a bound AudioService and keeps each row's
 * cache state in step with a bound AudioCacheService. onCreate builds the playlist straight from
 * resource arrays or asks Audio472430_PlaylistManager to load it, and the manager's broadcasts
 * hand the result back through PlaylistManagerReceiver. onStart binds both services and registers
 * four local broadcast receivers, and onStop saves an expandable playlist, unbinds and unregisters
 * them. Buttons, row menus and the options menu become service intents, playlist index moves or
 * cache requests, while shuffle and repeat choices persist in shared preferences. A row can also
 * be set as a ringtone, notification or alarm sound after write-settings and storage permission
 * steps, or opened in an info dialog filled by a background tag or stream-metadata lookup.
 */
package com.callerio.exolyricswallpaper;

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
import android.text.format.DateUtils;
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
 * Acts as the click listener of the control buttons wired in onCreate, and as the row click and
 * context menu listener that refreshPlaylistView hands to TrackListAdapter.
 */
public class Audio472430 extends AndromoActivity implements View.OnClickListener, ItemClickListener, TrackListAdapter.ContextMenuListener {

  private static boolean firstLaunch = true;

  /**
   * Static, so one checker is shared by every instance of this screen; isAdEnabled asks it with
   * the key none.
   */
  private static AndromoActivity.PolicyChecker adCheck = new AndromoActivity.PolicyChecker();
  private int backgroundColor;
  private String statusText;
  /**
   * Set when the audio binding connects and cleared in onDestroy. Binding is asynchronous, so
   * callers null-check it before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * True from the cache connection's onServiceConnected until its onServiceDisconnected or onStop;
   * onStart binds again only while it is false.
   */
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Only one sync runs at a time: startCacheSync cancels the previous task before starting
   * another, and onStop cancels it as well.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's text. onSaveInstanceState reads it from the live scroll
   * view, onCreate restores it, onPrepareDialog scrolls back to it, and each new lookup resets it
   * to 0.
   */
  int trackInfoScrollY;
  /**
   * These six fields hold the text the info dialog shows. fillTrackInfo or the tag listener in
   * onPrepareDialog fills them, onPrepareDialog reads them, and the bundle carries them across
   * recreation.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * The item whose info lookup is in progress, set by the row menu before the progress dialog
   * opens and cleared once a result or a cancel arrives. It is saved in the bundle while non-null.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose metadata query failed with code -3 or -1.
   * isDifferentFromLastBad compares against it, so that uri gets empty metadata instead of another
   * query.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * When set, the next service connection or playlist refresh starts track 0, under the same
   * stopped-or-paused-elsewhere rule as an explicit autoplay index.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, found only when needRefreshAction is set. startProgressWhenReady
   * records an animation asked for before the menu existed, so onCreateOptionsMenu can start it
   * once the item is found.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheObserver cacheObserver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int currentTrack = -1;
  /**
   * A ringtone, notification or alarm request waiting on a permission: the code is 1, 2 or 3 and
   * the index is the track. Both are -1 when nothing waits, and both are cleared on decline,
   * cancel or completion.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType;
  private Toast toast;
  /**
   * Tints for the controls. applyThemeColors recomputes both, and the indicator methods use
   * activeColor for an enabled mode and inactiveColor for a disabled one.
   */
  private int activeColor;
  private int inactiveColor;
  /**
   * serviceBound tracks a live connection, while bindRequested marks that bindService was called
   * even before it connects. onStop unbinds when either is set.
   */
  private boolean serviceBound;
  private boolean bindRequested;
  private boolean ringtoneMenuEnabled;
  private boolean notificationMenuEnabled;
  private boolean alarmMenuEnabled;
  private boolean shareMenuEnabled;
  private boolean shareActionEnabled;
  /**
   * The visibility the blink runnable applies on its next tick; it flips on every tick.
   */
  private boolean timeBlinkVisible;
  /**
   * Built in the constructor, so it posts to the thread that created the activity. The lookup
   * listeners use it to move dialog work onto that thread.
   */
  private final Handler handler;
  private int rotation;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is used once,
   * by refreshPlaylistView or by the audio connection, whichever first finds both a playlist and a
   * service.
   */
  private int autoPlayTrackIndex;
  private ServiceConnection audioConnection;
  private ServiceConnection cacheConnection;
  private BlinkTimer blinkTimer;
  private Runnable progressUpdater;

  /**
   * Sets defaults and builds the two service connections and two runnables here, as instance
   * members, so they can reach this activity's fields.
   */
  public Audio472430() {
    playerType = PlayerType.STREAM;
    toast = null;
    activeColor = 0xdfffffff;
    inactiveColor = 0xdfffffff;
    serviceBound = false;
    bindRequested = false;
    ringtoneMenuEnabled = true;
    notificationMenuEnabled = true;
    alarmMenuEnabled = true;
    shareMenuEnabled = true;
    shareActionEnabled = true;
    timeBlinkVisible = false;
    handler = new Handler();
    rotation = -1;
    autoPlayTrackIndex = -1;
    // Connection to AudioService. On connect it redraws the controls, reconciles the activity's
    // playlist with the one the service holds and runs any pending autoplay.
    audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
        audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
        serviceBound = true;
        // Runs before the playlist reconciliation, so the controls first reflect the service as it
        // was found.
        refreshPlayerState();
        // After a reconnect while this list is paused, the time display resumes blinking.
        if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
          startTimeBlink();
        }
        // Example: the service already holds a non-empty list that isSameAs this one, so the
        // activity adopts the service's object and both share one current index and state. A null
        // or empty service list gets the activity's list instead. A different non-empty list
        // leaves both sides unchanged.
        if (playlist != null && audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (playlist.isSameAs(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.startMode = 0;
              audioService.setKeepAlive(false);
              TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
              if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(servicePlaylist);
              }
            }
          }
          else {
            audioService.setPlaylist(playlist);
            audioService.startMode = 0;
            audioService.setKeepAlive(false);
          }
          // An explicit track index from the launching intent takes precedence over a pending
          // autoplay of track 0. Both are cleared here so the next reconnection does not start
          // playback again. As in refreshPlaylistView, active playback, or a pause on this same
          // list, is never interrupted.
          if (autoPlayTrackIndex >= 0) {
            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
              playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
          }
          else {
            if (autoPlayPending) {
              playTrack(0);
              autoPlayPending = false;
            }
          }
        }
        // Indicators are redrawn last, after any playlist swap above.
        updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        // bindRequested stays set, so onStart does not bind a second time and onStop still
        // unbinds.
        serviceBound = false;
      }
    };
    // Connection to AudioCacheService; once connected it selects the cache file, merges this
    // screen's own cache file, then syncs the rows.
    cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
        cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
        cacheServiceBound = true;
        // The sync starts only after both cache file calls, and only if a playlist already exists;
        // otherwise the first refreshPlaylistView starts it.
        cacheService.changeCacheFile("audio_cache.dat");
        cacheService.loadAndMerge("Audio472430_cache.dat");
        startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        // Clears the bound flag so the next onStart binds again; cacheService itself keeps its
        // last value.
        cacheServiceBound = false;
        cacheObserver = null;
      }
    };
    // Toggles the current time display while playback is paused
    blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeView != null) {
          // INVISIBLE, not GONE, so the blinking text keeps its space in the layout.
          if (timeBlinkVisible) {
            currentTimeView.setVisibility(View.VISIBLE);
          }
          else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          // Flipping after each tick alternates the view between visible and invisible on
          // successive runs.
          timeBlinkVisible = !timeBlinkVisible;
        }
      }
    });
    // Moves the seek bar and time label from the service's position once per second. It
    // reschedules itself only while the service reports playing, so a pause or stop ends the loop
    // until refreshPlayerState posts it again.
    progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int position = audioService.getPosition();
            // For -1 the label shows 0:00 instead of a formatted value, and the progress bar
            // clamps the -1 to its minimum.
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.format(position));
            }
            else {
              seekBar.setProgress(position);
              setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000L);
            }
          }
        }
      }
    };
  }

  /**
   * Asks Audio472430_PlaylistManager to write the playlist to Audio472430_playlist.json. The
   * playlist travels through the manager's static slot, filled before startService so it is there
   * when the intent is handled; the outcome comes back as a PLAYLIST_SAVED or ERROR broadcast.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.action.SAVE", null, this, Audio472430_PlaylistManager.class);
    intent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME", "Audio472430_playlist.json");
    Audio472430_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Stops the blink and forces the time visible, so a stop during the hidden phase does not leave
   * it hidden. Nothing happens while the time view has not been looked up yet.
   */
  private void stopTimeBlink() {
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Builds the share text for one item. With title Song, artist A and year 1999 it gives Song (A,
   * 1999); album B and year with no artist gives Song (B, 1999); only a year gives Song (1999); no
   * extras gives Song. A web uri follows after a space, no title uses the uri alone, and the
   * result is placed in the listening_to string.
   */
  private String buildShareText(final AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      final String title = audioItem.title;
      if (title != null && title.length() > 0) {
        final String artist = audioItem.artist;
        final String album = audioItem.album;
        final String year = audioItem.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          text = title + " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum) {
              text += ", " + album;
            }
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasAlbum) {
            text += album;
            if (hasYear) {
              text += ", " + year;
            }
          }
          else {
            text += year;
          }
          text += ")";
        }
        else {
          text = title;
        }
        if (audioItem.isWebUri()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += audioItem.uri;
        }
      }
      else {
        final String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          text = audioItem.uri;
        }
      }
    }
    return this.getString(R.string.listening_to, text);
  }

  /**
   * Fills the info fields from an item and optional stream metadata. Null, or the
   * LoadResult.empty() instance compared by reference, yields the plain item title and an empty
   * stream section.
   */
  private void fillTrackInfo(final AudioItem audioItem, final LoadResult metadata) {
    String shoutcastText;
    if (metadata != null && metadata != LoadResult.empty()) {
      final String lineSeparator = System.getProperty("line.separator");
      // With a song title, the dialog title becomes the item title, a blank line, then the song,
      // joined by the platform line separator.
      trackTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
      // Five lines: online or offline by whether serverStatus is non-zero, then current and unique
      // listeners, peak, maximum and bitrate.
      shoutcastText = new StringBuilder()
          .append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else {
      trackTitle = audioItem.title;
      shoutcastText = "";
    }
    trackShoutcast = shoutcastText;
    // Artist, album and year are emptied so onPrepareDialog hides their sections for stream items.
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = audioItem.description;
  }

  /**
   * Called from the metadata listener. Task and item are cleared at once so onSaveInstanceState
   * stops saving a finished lookup, and the dialog swap is posted through the handler.
   */
  void showTrackInfo(final AudioItem audioItem, final LoadResult metadata) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed first, then the fields are filled and the info dialog
          // opened, which runs onPrepareDialog for id 2.
          removeDialog(3);
          fillTrackInfo(audioItem, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          Audio472430.this.isDifferentFromLastBad(audioItem.uri);
        }
      });
    }
  }

  /** Clears the pending track info lookup. */
  void clearTrackInfoTask() {
    trackInfoTask = null;
  }

  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /** Clears the item whose track info is pending. */
  void clearTrackInfoItem() {
    gettingTrackInfoItem = null;
  }

  /** Matches the cache's entries to the files and to the service, once both lists are there. */
  private void startCacheSync() {
    if (cacheService != null && playlist != null) {
      // Cancelling the earlier task keeps two passes from writing cache flags at the same time,
      // and a cancelled task skips its row redraw.
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      // The task reads the playlist and both services through this reference, so it must be set
      // before execute.
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * SEQUENTIAL restores the shuffle icon and dims it, SHUFFLE keeps the current icon in the active
   * color, and the tint is applied once after the switch.
   */
  private void updateShuffleIndicator(final Playlist.PlaylistMode playlistMode) {
    final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      switch (playlistMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on both the activity's playlist and the service's playlist, shuffling each when
   * shuffle turns on, then updates the icon, stores the mode under PLAYLIST_MODE and toasts the
   * message if one is given.
   */
  private void setShuffleMode(final Playlist.PlaylistMode playlistMode, final String message) {
    if (playlist != null) {
        playlist.playlistMode = playlistMode;
      // The activity's list is shuffled on every call with SHUFFLE, even when shuffle was already
      // on.
      if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
          playlist.shuffle();
      }
    }
    // This local shadows the field: from here playlist means the service's list and this.playlist
    // the activity's list.
    Playlist playlist = null;
    if (audioService != null) {
      playlist = audioService.getPlaylist();
    }
    if (playlist != null) {
        playlist.playlistMode = playlistMode;
      // The service's list is not shuffled again when sharesOrderWith reports it follows the
      // activity's freshly shuffled list; with no activity list, it is shuffled.
      if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (this.playlist != null ? !playlist.sharesOrderWith(this.playlist) : true)) {
        playlist.shuffle();
      }
    }
    this.updateShuffleIndicator(playlistMode);
    final SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", playlistMode.name());
        // commit writes to disk before returning.
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active color,
   * ALL_TRACKS the plain icon in the active color. The SRC_IN tint set after the switch decides
   * the final color.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
    final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int color;
      switch (repeatMode) {
        case OFF: {
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        }
        case ONE_TRACK: {
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        }
        case ALL_TRACKS: {
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        }
        default: {
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service first, then to the activity's playlist, the indicator and the
   * REPEAT_MODE preference. Menu paths pass null, so they show no toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
        playlist.repeatMode = repeatMode;
    }
    this.updateRepeatIndicator(repeatMode);
    final SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; back or a touch
   * outside goes to the cancel listener.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Pause shows only while this playlist is playing.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    final boolean showPause = playing && this.isPlayingPlaylist();
    // Views are looked up lazily and cached; onStop leaves these two in place.
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * A file counts only when the cache service is bound, the name is non-empty and the file exists
   * on disk. CacheSyncTask calls this from its background thread.
   */
  private boolean isCachedFileAvailable(final String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
  }

  /**
   * False for a null uri, so a live stream without a uri gets empty metadata instead of a query.
   */
  private boolean isDifferentFromLastBad(final String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Storage step of a sound request, reached after write-settings is granted. The pending code and
   * index are stored first because a grant arrives later in onRequestPermissionsResult, which
   * reads the index back.
   */
  private void handleStoragePermission(final int pendingRequestCode, final int pendingTrackIndex) {
    this.pendingRequestCode = pendingRequestCode;
    this.pendingTrackIndex = pendingTrackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale is due, the explanation dialog comes first and the
      // request starts only on OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int which) {
            // Declining or cancelling clears the pending request.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                Audio472430.this.pendingRequestCode = -1;
                Audio472430.this.pendingTrackIndex = -1;
                return;
              }
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Audio472430.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio472430.this.pendingRequestCode);
                return;
              }
              default: {
                Audio472430.this.pendingRequestCode = -1;
                Audio472430.this.pendingTrackIndex = -1;
                return;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            Audio472430.this.pendingRequestCode = -1;
            Audio472430.this.pendingTrackIndex = -1;
          }
        });
      }
      else {
        // The sound code doubles as the permission request code, so onRequestPermissionsResult can
        // map it back to a sound type.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
      }
    }
    else {
      // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types, the
      // values getRingtoneTypeName accepts.
      switch (pendingRequestCode) {
        case 1: {
          this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      // The permission was already held, so the request finished here and nothing stays pending.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping the track that is playing. When
   * the service holds a different playlist, nothing changes; with no service list the new one is
   * simply handed over.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.resetCache();
        // If the service still holds the old list itself, the index search below is skipped and
        // only the state is copied.
        if (!servicePlaylist.isIdenticalTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Example: the service's list is at index 3, but the service is playing X, which is not
          // its item 3. X is then looked up in the new list by item, then by uri, and found at 5,
          // so the new list's index becomes 5. An index not valid in the new list is not applied.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state before it replaces the service's
        // list.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startMode = 0;
    }
  }

  /**
   * One Toast is reused so that quick toggles replace its text instead of queueing.
   */
  private void showToast(final String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Write-settings step of a sound request on API 23 and up. On OK it opens the system screen with
   * request code 50, and onActivityResult resumes the request from the stored pending values.
   */
  private void requestWriteSettings(final int pendingRequestCode, final int pendingTrackIndex) {
    this.pendingRequestCode = pendingRequestCode;
    this.pendingTrackIndex = pendingTrackIndex;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(final DialogInterface dialogInterface, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE: {
            Audio472430.this.pendingRequestCode = -1;
            Audio472430.this.pendingTrackIndex = -1;
            return;
          }
          case DialogInterface.BUTTON_POSITIVE: {
            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            // The package uri opens this app's own write-settings page.
            intent.setData(Uri.parse("package:com.callerio.exolyricswallpaper"));
            Audio472430.this.startActivityForResult(intent, 50);
            return;
          }
          default: {
            Audio472430.this.pendingRequestCode = -1;
            Audio472430.this.pendingTrackIndex = -1;
            return;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(final DialogInterface dialogInterface) {
        Audio472430.this.pendingRequestCode = -1;
        Audio472430.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Looks the view up once and caches it; a missing view is ignored, as in setCurrentTime.
   */
  private void setTotalTime(final String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
   * telephony for the ringtone only. Each failure shows a long toast and nothing is started.
   */
  private void setAsRingtone(final int trackIndex, final int soundType) {
    if (!"mounted".equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
    else if (this.playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else {
      AudioItem item;
      if (this.playlist.isValidIndex(trackIndex)) {
        item = this.playlist.getItem(trackIndex);
      }
      else {
        item = null;
      }
      if (item == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else if (item.trackType.isLiveStream()) {
        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
      }
      else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      }
      else {
        // Item, playlist folder and sound type go to SetRingtoneService, whose RINGTONE_SET and
        // ERROR broadcasts are registered in onStart.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.callerio.exolyricswallpaper.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.callerio.exolyricswallpaper.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.callerio.exolyricswallpaper.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(intent);
      }
    }
  }

  private void setCurrentTime(final String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Recolors the controls. A foregroundColor of -1 means none was given: the active color comes
   * from the toolbar theme's text color, and stays as it was when there is no toolbar theme. The
   * inactive color is the theme's secondary shade of the active one.
   */
  private void applyThemeColors(final int foregroundColor) {
    if (foregroundColor == -1) {
      final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      activeColor = foregroundColor;
    }
    inactiveColor = activeColor;
    final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }
    final ImageView playView = (ImageView)this.findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView titleView = (TextView)this.findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }
    final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(activeColor);
    }
    final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView nextView = (ImageView)this.findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start dimmed here; updateModeIndicators later tints whichever mode is on.
    final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(activeColor);
    }
  }

  /**
   * The text is kept in statusText even when the view is missing, because other code compares it
   * with the no_track string and the bundle saves it.
   */
  private void setTrackTitle(final String statusText) {
    this.statusText = statusText;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(statusText);
    }
  }

  /**
   * Starts a track on the service with this playlist. The index is set on the playlist before the
   * checks, so a missing adapter item or service still leaves the playlist pointing at it.
   */
  private void playTrack(final int index) {
    if (playlist != null) {
        playlist.setCurrentIndex(index);
    }
    final TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem item;
    if (trackListAdapter == null) {
      item = null;
    }
    else {
      item = (AudioItem) trackListAdapter.getItem(index);
    }
    if (item == null) {
      return;
    }
    if (audioService == null) {
      return;
    }
    audioService.setPlaylist(playlist);
    audioService.startMode = 0;
    audioService.setKeepAlive(false);
    // The play intent is built from the service's own play action and class, with the index in
    // TRACK_INDEX.
    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.callerio.exolyricswallpaper.extra.TRACK_INDEX", index);
    this.startService(intent);
    // Dropping the cached view lets refreshPlayerState put the service's now-playing text in the
    // title once the player is prepared.
    trackTitleView = null;
    // Not yet bound: binds with the same intent and the connection redraws the controls on
    // connect. Already bound: redraws now.
    if (!serviceBound) {
      bindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      refreshPlayerState();
    }
  }

  /**
   * Accepts only the ringtone, notification and alarm types and throws on anything else.
   */
  private String getRingtoneTypeName(final int soundType) {
    int stringId;
    // default sits among the cases, but a Java switch matches by value, so its place changes
    // nothing.
    switch (soundType) {
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
    }
    return this.getString(stringId);
  }

  private static String getEventPrefix() {
    return "audio_event";
  }

  /**
   * Asks the playlist manager to expand the playlist from the four track resource arrays. A blank
   * playlist with this screen's folder, id and stored modes is parked in the manager first, and
   * the intent also sets SAVE_AFTER_EXPANDING. The refresh animation runs until PLAYLIST_EXPANDED,
   * an ERROR_EXPANDING status or onStop.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio472430_PlaylistManager.class);
    final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.folder = "Audio472430/playlist_902040_548182_472430";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.playlistMode = this.getPlaylistMode();
    playlistBuilder.repeatMode = this.getRepeatMode();
    playlistBuilder.id = this.getClass().getName();
    Audio472430_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472430_track_files);
    intent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472430_track_titles);
    intent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472430_track_descriptions);
    intent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472430_track_types);
    intent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME", "Audio472430_playlist.json");
    intent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshAnimation();
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Shows the current playlist, restores the list position, starts a cache sync and runs any
   * pending autoplay. The adapter is created on the first call and later only given the new
   * playlist.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472430));
    }
    else {
      final TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
      if (trackListAdapter != null) {
        trackListAdapter.setPlaylist(playlist);
      }
    }
    // Row position stored by savePlaybackState, 0 by default; getPreferences is this activity's
    // own file, separate from getPrefs.
    final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    startCacheSync();
    if (preferences != null) {
      final int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Autoplay waits until both a playlist and a service exist; whichever of this method and the
    // service connection comes last performs it.
    if (playlist == null) {
      return;
    }
    if (audioService == null) {
      return;
    }
    // Example: launched with AutoPlayTrack 2 while the service is paused on this same list,
    // nothing starts and the index is cleared. Stopped, or paused on another list, starts track 2.
    if (autoPlayTrackIndex >= 0) {
      final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
        playTrack(autoPlayTrackIndex);
      }
      autoPlayTrackIndex = -1;
    }
    else {
      if (!autoPlayPending) {
        return;
      }
      final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
        playTrack(0);
      }
    }
    autoPlayPending = false;
  }

  /**
   * Named file for the shuffle and repeat modes, read by name rather than per activity.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.callerio.exolyricswallpaper.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The stored REPEAT_MODE wins and defaults to OFF; valueOf throws for an unknown name. The
   * playlist and service are asked only when no preferences object comes back.
   */
  private Playlist.RepeatMode getRepeatMode() {
    final SharedPreferences prefs = this.getPrefs();
    Playlist.RepeatMode repeatMode;
    if (prefs == null) {
      repeatMode = null;
    }
    else {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      return Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  private void startTimeBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.PlaylistMode getPlaylistMode() {
    final SharedPreferences prefs = this.getPrefs();
    Playlist.PlaylistMode playlistMode;
    if (prefs == null) {
      playlistMode = null;
    }
    else {
      playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    }
    if (playlistMode == null) {
      if (playlist != null) {
        return playlist.playlistMode;
      }
      if (audioService != null) {
        return audioService.getPlaylistMode();
      }
      return Playlist.PlaylistMode.SEQUENTIAL;
    }
    return playlistMode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is, plus the playlist's state name and
   * current index. Runs on pause and before a refresh.
   */
  private void savePlaybackState() {
    if (layoutManager == null) {
      return;
    }
    int listIndex;
    if ((listIndex = layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
      listIndex = 0;
    }
    final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    if (preferences == null) {
      return;
    }
    final SharedPreferences.Editor edit = preferences.edit();
    if (edit == null) {
      return;
    }
    edit.putInt("listIndex", listIndex);
    if (playlist != null) {
      edit.putString("playerState", playlist.playerState.name());
      edit.putInt("currentTrack", playlist.getCurrentIndex());
    }
    edit.commit();
  }

  /**
   * True when the service holds a list that isSameAs this one, playing or not. Control updates and
   * service broadcasts are gated on it so playback of another list does not drive this screen.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Before API 23 there is no runtime write-settings grant, so it counts as granted.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  private boolean hasTelephony() {
    final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
    // A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE marks a device without voice
    // calls.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * When the menu item does not exist yet, the flag asks onCreateOptionsMenu to expand it once the
   * menu is built.
   */
  private void startRefreshAnimation() {
    boolean pending = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    startProgressWhenReady = pending;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Redraws the controls from the service. The seek bar is looked up fresh on each call because
   * onStop clears it; without it nothing is updated.
   */
  private void refreshPlayerState() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if (audioService != null && this.isPlayingPlaylist()) {
      seekBar.setEnabled(true);
      // Duration and position are read only from a prepared player; before that the bar stays at
      // 0.
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());
        // The title is replaced only when no title view is cached, the title is unset or it is
        // no_track, so a message or blank set by a broadcast is otherwise kept.
        if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
          this.setTrackTitle(audioService.getNowPlayingText());
        }
        final int position = audioService.getPosition();
        String currentTime;
        if (position != -1) {
          seekBar.setProgress(position);
          currentTime = TimeFormatter.format(position);
        }
        else {
          seekBar.setProgress(0);
          currentTime = "0:00";
        }
        this.setCurrentTime(currentTime);
        final int duration = audioService.getDuration();
        String total;
        if (duration != -1) {
          total = TimeFormatter.format(duration);
        }
        else {
          total = "0:00";
        }
        this.setTotalTime(total);
        // Restarts the once-a-second progress loop while playing.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        seekBar.setProgress(0);
      }
      // Setting the listener on each refresh replaces the previous one.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
          // Only user drags act, since the loop's own setProgress calls report fromUser false. The
          // player seeks only while this list is the service's; the label follows the drag either
          // way.
          if (fromUser && audioService != null) {
            if (isPlayingPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(final SeekBar seekBar) {
        }
      });
      this.updatePlayPauseButtons(audioService.isPlaying());
    }
    else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      this.updatePlayPauseButtons(false);
      this.setCurrentTime("0:00");
      this.setTotalTime("0:00");
      this.setTrackTitle(this.getString(R.string.no_track));
      this.stopTimeBlink();
      final RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter == null) {
        return;
      }
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public final void onItemClick(final int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    this.playTrack(position);
    getEventPrefix();
    this.getString(R.string.Audio472430_activity_title);
  }

  @Override
  protected final void onColorsChanged(final int background, final int foreground) {
    // A background of -1 leaves it unchanged; the foreground is passed on in every case, where -1
    // selects the theme's color.
    if (background != -1) {
      backgroundColor = background;
      final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(backgroundColor);
      }
    }
    this.applyThemeColors(foreground);
  }

  /**
   * Builds a row's menu. The group id names the action and the item id carries the track position,
   * which onContextItemSelected reads back. Track info needs a non-null item, and the ringtone
   * entry also needs telephony.
   */
  @Override
  public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(position)) {
      return;
    }
    final AudioItem item = playlist.getItem(position);
    if (item != null) {
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneMenuEnabled && this.hasTelephony()) {
      contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected final boolean isHomeActivity() {
    return false;
  }

  @Override
  public final String[] getActivityClasses() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return this.getString(R.string.Audio472430_activity_title);
  }

  @Override
  protected final boolean isAdEnabled() {
    return Audio472430.adCheck.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    AdBanner.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // 50 is the request code requestWriteSettings used. With the grant, a stored request continues
    // into the storage step; without it, the pending request is dropped.
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          this.handleStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons by view id. Play, pause and stop need the service; previous and
   * next fall back to moving the playlist's own index when the service is on another list.
   */
  @Override
  public void onClick(final View view) {
    if (view == null) {
      return;
    }
    final int id = view.getId();
    if (id == R.id.play) {
      if (audioService == null) {
        return;
      }
      // Play hands this playlist to the service and starts at its current index, or at 0 with no
      // playlist.
      audioService.setPlaylist(playlist);
      audioService.startMode = 0;
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      int trackIndex;
      if (playlist != null) {
        trackIndex = playlist.getCurrentIndex();
      }
      else {
        trackIndex = 0;
      }
      intent.putExtra("com.callerio.exolyricswallpaper.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.callerio.exolyricswallpaper.extra.PLAYER_TYPE", 0);
      this.startService(intent);
      getEventPrefix();
      this.getString(R.string.Audio472430_activity_title);
    }
    else if (id == R.id.pause) {
      if (audioService == null) {
        return;
      }
      this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop) {
      if (audioService == null) {
        return;
      }
      this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.prev) {
      // With this list on the service, the service changes track; otherwise only the playlist
      // index moves and the rows redraw, and no playback starts.
      if (this.isPlayingPlaylist()) {
        this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
          return;
        }
        adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (this.isPlayingPlaylist()) {
        this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceTrigger.MANUAL);
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
          return;
        }
        adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // The shuffle toggle treats any mode other than SEQUENTIAL as on.
      if (this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
        this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
      }
      else {
        this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
      switch (this.getRepeatMode()) {
        case OFF: {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Dispatches a row menu action by group id, with the item id as the track position. An item id
   * of -1 and unknown groups go to the superclass; handled groups return true.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem menuItem) {
    final int itemId = menuItem.getItemId();
    if (itemId != -1) {
      switch (menuItem.getGroupId()) {
        case 15:
        case 14: {
          this.playTrack(itemId);
          getEventPrefix();
          this.getString(R.string.Audio472430_activity_title);
          break;
        }
        case 18: {
          // Resets a track's saved progress to 0, needing both the service and a playlist. For the
          // current track of this list on the service the player also seeks to 0; otherwise only
          // the cache entry is reset, which needs the cache service.
          if (audioService != null && playlist != null) {
            boolean changed = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
              audioService.startMode = 0;
              audioService.setKeepAlive(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(itemId), 0);
              }
              changed = true;
            }
            else if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(itemId), 0);
              changed = true;
            }
            if (changed) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // Sound requests pass through write-settings first when it is missing, then through the
        // storage permission.
        case 1: {
          if (!ringtoneMenuEnabled) {
            break;
          }
          if (this.canWriteSettings()) {
            this.handleStoragePermission(1, itemId);
          }
          else {
            this.requestWriteSettings(1, itemId);
          }
          break;
        }
        case 2: {
          if (!notificationMenuEnabled) {
            break;
          }
          if (this.canWriteSettings()) {
            this.handleStoragePermission(2, itemId);
          }
          else {
            this.requestWriteSettings(2, itemId);
          }
          break;
        }
        case 3: {
          if (!alarmMenuEnabled) {
            break;
          }
          if (this.canWriteSettings()) {
            this.handleStoragePermission(3, itemId);
          }
          else {
            this.requestWriteSettings(3, itemId);
          }
          break;
        }
        case 4: {
          if (!shareMenuEnabled) {
            break;
          }
          Intent intent;
          if (playlist == null) {
            intent = null;
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          else {
            Intent shareIntent;
            final AudioItem item = playlist.getItem(itemId);
            if (item == null) {
              shareIntent = null;
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else {
              String shareText;
              // When buildShareText returns empty, the listening_to string is filled with the name
              // StationNameResolver gives for currentTrack.
              if ((shareText = this.buildShareText(item)).length() == 0) {
                shareText = this.getString(R.string.listening_to, StationNameResolver.getName(this, currentTrack));
              }
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            }
            intent = shareIntent;
          }
          if (intent != null) {
            this.startActivity(intent);
            break;
          }
          break;
        }
        // Pause and stop act only when the chosen row is the current track of this list on the
        // service.
        case 16: {
          if (audioService != null && playlist != null) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (samePlaylist && playlist.isCurrent(itemId)) {
              audioService.startMode = 0;
              audioService.setKeepAlive(false);
              this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              break;
            }
            break;
          }
          break;
        }
        case 17: {
          if (audioService != null && playlist != null) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (samePlaylist && playlist.isCurrent(itemId)) {
              audioService.startMode = 0;
              audioService.setKeepAlive(false);
              this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              break;
            }
            break;
          }
          break;
        }
        // Cancels the item's download; needs the bound cache service.
        case 13: {
          if (playlist == null) {
            break;
          }
          if (cacheService == null) {
            break;
          }
          final AudioItem item = playlist.getItem(itemId);
          if (item == null) {
            break;
          }
          cacheService.cancelDownload(item.uri);
          break;
        }
        // Downloads a cacheable, non-live item, through the bound service or, when unbound,
        // through a DOWNLOAD intent with autoplay off.
        case 12: {
          if (playlist == null) {
            break;
          }
          final AudioItem item = playlist.getItem(itemId);
          if (item == null || !item.isCacheable()) {
            break;
          }
          if (item.trackType.isLiveStream()) {
            break;
          }
          if (cacheService != null) {
            cacheService.download(item.uri);
            break;
          }
          final Intent cacheIntent = new Intent("com.callerio.exolyricswallpaper.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.callerio.exolyricswallpaper.extra.FROM_URI", item.uri);
          cacheIntent.putExtra("com.callerio.exolyricswallpaper.extra.AUTOPLAY", false);
          this.startService(cacheIntent);
          break;
        }
        // Downloads the item and plays it afterwards. A play intent for this track, carrying the
        // playlist id, manager prefix, title and a PendingIntent that reloads the saved playlist,
        // is wrapped in a PendingIntent passed with the download request.
        case 11: {
          if (playlist == null) {
            break;
          }
          final AudioItem item = playlist.getItem(itemId);
          if (item == null || !item.isCacheable()) {
            break;
          }
          if (item.trackType.isLiveStream()) {
            break;
          }
          final int requestCode = RequestCodeGenerator.next();
          final Playlist playlist = this.playlist;
          final String title = item.title;
          final Intent playIntent = new Intent("com.callerio.exolyricswallpaper.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.callerio.exolyricswallpaper.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.callerio.exolyricswallpaper.extra.PLAYER_TYPE", 0);
          if (playlist != null) {
            playIntent.putExtra("com.callerio.exolyricswallpaper.extra.PLAYLIST_ID", playlist.id);
          }
          playIntent.putExtra("com.callerio.exolyricswallpaper.extra.PLAYLIST_MANAGER_PREFIX", Audio472430_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.callerio.exolyricswallpaper.extra.TITLE", title);
          }
          final Intent loadIntent = Audio472430_PlaylistManager.createLoadIntent(this, "Audio472430_playlist.json");
          // Each PendingIntent gets its own request code from RequestCodeGenerator.
          playIntent.putExtra("com.callerio.exolyricswallpaper.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
          final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoplayIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            break;
          }
          // A bound cache service queues the download directly; otherwise a DOWNLOAD intent
          // carries AUTOPLAY and the PendingIntent.
          if (cacheService != null) {
            cacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
          }
          else {
            final Intent downloadIntent = new Intent("com.callerio.exolyricswallpaper.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.callerio.exolyricswallpaper.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("com.callerio.exolyricswallpaper.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.callerio.exolyricswallpaper.extra.AUTOPLAY_INTENT", autoplayIntent);
            this.startService(downloadIntent);
          }
          getEventPrefix();
          this.getString(R.string.Audio472430_activity_title);
          break;
        }
        // Deletes the cached copy, directly when the cache service is bound, else through a DELETE
        // intent.
        case 19: {
          if (playlist == null) {
            break;
          }
          final AudioItem item = playlist.getItem(itemId);
          if (item == null) {
            break;
          }
          if (cacheService != null) {
            cacheService.deleteCached(item.uri);
            break;
          }
          final Intent cacheIntent = new Intent("com.callerio.exolyricswallpaper.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.callerio.exolyricswallpaper.extra.FROM_URI", item.uri);
          this.startService(cacheIntent);
          break;
        }
        // Stores the item and opens the progress dialog, whose onPrepareDialog for id 3 starts the
        // lookup.
        case 6: {
          final AudioItem item;
          if (playlist == null || (item = playlist.getItem(itemId)) == null) {
            break;
          }
          item.trackType.isLiveStream();
          gettingTrackInfoItem = item;
          this.showDialog(3);
          break;
        }
        default: {
          return super.onContextItemSelected(menuItem);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Builds the screen, restores track info and menu state from the bundle, reads the autoplay
   * index, then gets a playlist from the resource arrays directly or from the playlist manager.
   */
  @Override
  public void onCreate(final Bundle bundle) {
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setActivityTitle(R.string.Audio472430_activity_title);
    // The controls are inflated from the stub before the button lookups below, which need them in
    // place.
    final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      final View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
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
    final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean restoringTrackInfo;
    // A saved lookup item also counts as restoring track info, which sets the playlist load's max
    // age to 0.
    if (bundle != null) {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackTitle = bundle.getString("TrackInfoTitle");
      trackAlbum = bundle.getString("TrackInfoAlbum");
      trackArtist = bundle.getString("TrackInfoArtist");
      trackYear = bundle.getString("TrackInfoYear");
      trackShoutcast = bundle.getString("TrackInfoShoutcast");
      trackDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        this.setTrackTitle(statusText);
      }
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }
    final Intent intent = this.getIntent();
    if (intent != null) {
      // A missing extra gives -1, so no autoplay.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // While the manager is already loading, no new load starts here and the manager's broadcast
    // delivers the playlist.
    if (!Audio472430_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio472430_track_types, R.array.Audio472430_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A cached playlist younger than a day is reused unless track info is being restored
        final long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
        final Intent loadIntent = new Intent("com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.action.LOAD", null, this, Audio472430_PlaylistManager.class);
        loadIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME", "Audio472430_playlist.json");
        loadIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
      }
      else {
        // A non-expandable playlist is built at once from the four resource arrays with this
        // screen's folder, id and stored modes, and shown.
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio472430/playlist_902040_548182_472430";
        final Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio472430_track_files, R.array.Audio472430_track_titles, R.array.Audio472430_track_descriptions, R.array.Audio472430_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.playlistMode = this.getPlaylistMode();
        tracksBuilder.repeatMode = this.getRepeatMode();
        tracksBuilder.id = this.getClass().getName();
        playlist = tracksBuilder.build();
        this.refreshPlaylistView();
      }
    }
    else {
      // Expandability is recomputed only on a fresh start; a recreated activity keeps the bundle's
      // values, and the refresh animation resumes if the manager is expanding.
      if (bundle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio472430_track_types, R.array.Audio472430_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio472430_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }
    // The volume keys control playback volume here.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdBanner.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      rotation = defaultDisplay.getRotation();
    }
    // Colors are applied with -1, meaning from the theme, after the controls exist.
    this.applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    // Id 2 is the info dialog and id 3 the progress dialog. The info view is kept in trackInfoView
    // so onPrepareDialog and onSaveInstanceState can reach its children.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int which) {
            // OK or cancel marks the dialog closed, so onSaveInstanceState stops saving it as
            // showing.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            // Cancelling the progress dialog cancels a running lookup and clears its task and
            // item.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Share is always shown as an action, or removed. The refresh item is kept only for
   * expandable playlists.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only when needRefreshAction is set; an animation asked for earlier
    // starts now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }

  @Override
  protected void onDestroy() {
    // The lookup is cancelled and the service reference dropped before the activity ends.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Items not handled here are also passed to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem menuItem) {
    Playlist.PlaylistMode playlistMode;
    Playlist.RepeatMode repeatMode;
    boolean handled;
    switch (menuItem.getItemId()) {
      // goto_current_track only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh: {
        // The list position is stored before expanding, so refreshPlaylistView can restore it when
        // the expanded list arrives.
        savePlaybackState();
        expandPlaylist();
        getEventPrefix();
        getString(R.string.Audio472430_activity_title);
        handled = true;
        break;
      }
      case R.id.repeat_mode_all:
        // Repeat entries need a playlist; without one they go to the superclass.
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        // Share text prefers the service's now-playing text when the player is prepared, adding a
        // web uri after a space; otherwise the playlist's current item; otherwise the station-name
        // fallback.
        String shareText = "";
        if (audioService != null && audioService.isPrepared()) {
          final String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isWebUri()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildShareText(playlist.getCurrent());
        }
        final String text = shareText.length() == 0 ? getString(R.string.listening_to, StationNameResolver.getName(this, currentTrack)) : shareText;
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        setShuffleMode(playlistMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        playlistMode = Playlist.PlaylistMode.SHUFFLE;
        setShuffleMode(playlistMode, null);
        handled = false;
        break;
      case R.id.stop:
        // Stop counts as handled even without a service, in which case nothing is sent.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    // Items left unhandled, including both shuffle entries after they apply their mode, go to the
    // superclass.
    if (!handled) {
      if (super.onOptionsItemSelected(menuItem)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    // The list position is stored each time the screen leaves the foreground.
    super.onPause();
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Fills the info dialog from the trackX fields. Each section's heading, divider and text are
    // hidden when its value is null or empty.
    if (id == 2) {
      // Nothing is filled unless the dialog is marked as showing and its view exists.
      if (showingTrackInfo && trackInfoView != null) {
        final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        }
        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll is applied through a post on the scroll view, and only when the
            // description section is shown.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3) {
      // Starts the lookup for the item the row menu stored, chosen by kind: stream metadata for a
      // live stream, tags from the packaged file for an asset, tags from the uri otherwise. With
      // no item, the progress dialog is only removed.
      final AudioItem item = gettingTrackInfoItem;
      if (item != null) {
        if (item.trackType.isLiveStream()) {
          // A stream whose uri failed last time gets empty metadata without a new query.
          if (isDifferentFromLastBad(item.uri)) {
            gettingTrackInfoItem = item;
            final InfoFetchTask.ResultListener metadataListener = new InfoFetchTask.ResultListener() {
              @Override
              public void onLoaded(final LoadResult metadata) {
                showTrackInfo(item, metadata);
              }

              @Override
              public void onStreamInfoQueryFailure(final String value, final int code) {
                // Codes -3 and -1 remember the uri; every failure still opens the dialog without
                // metadata.
                if (code == -3 || code == -1) {
                  lastBadHtml = value;
                }
                showTrackInfo(item, null);
              }

              @Override
              public void onStreamInfoQueryCancelled() {
              }
            };
            final InfoFetchTask shoutcastInfoTask = new InfoFetchTask(metadataListener);
            trackInfoTask = shoutcastInfoTask;
            shoutcastInfoTask.execute(item.uri);
            return;
          }
          showTrackInfo(item, LoadResult.empty());
          return;
        }
        gettingTrackInfoItem = item;
        final TrackInfoListener tagListener = new TrackInfoListener() {
          @Override
          public void onTrackInfo(final TrackInfo info) {
            // A tag title replaces the item title only when non-empty, and the stream section is
            // cleared.
            final String title = info.title, album = info.album, artist = info.artist, year = info.year;
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            removeDialog(3);
            trackTitle = title != null && title.length() > 0 ? title : item.title;
            trackAlbum = album;
            trackArtist = artist;
            trackYear = year;
            trackShoutcast = "";
            trackDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }

          @Override
          public void onTrackInfoQueryFailure() {
            // A failed tag read goes through the same path with a new TrackInfo object.
            onTrackInfo(new TrackInfo());
          }

          @Override
          public void onTrackInfoQueryCancelled() {
          }
        };
        if (item.isAsset()) {
          final AssetTagTask assetTagTask = new AssetTagTask(tagListener);
          trackInfoTask = assetTagTask;
          try {
            final String uri = item.uri;
            final String folder = playlist.folder;
            // Example: folder Audio472430/playlist_902040_548182_472430 and uri track.mp3 give
            // Audio472430/playlist_902040_548182_472430/track.mp3; a null or empty folder leaves
            // the uri alone.
            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTagTask.execute(getAssets().openFd(path));
            return;
          }
          catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  fillTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        final UrlTagTask urlTagTask = new UrlTagTask(tagListener);
        trackInfoTask = urlTagTask;
        urlTagTask.execute(item.uri);
        return;
      }
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Checks the radio entries matching the stored modes each time the menu is shown.
    final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      final SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        final MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      final SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        // OFF is checked unless the mode is ONE_TRACK or ALL_TRACKS.
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        final MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1, 2 and 3 come from handleStoragePermission; on a grant the stored track becomes a
   * ringtone, notification or alarm sound. Every result, granted or not, clears the pending
   * request.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    int trackIndex;
    int ringtoneType;
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          trackIndex = this.pendingTrackIndex;
          ringtoneType = RingtoneManager.TYPE_RINGTONE;
          setAsRingtone(trackIndex, ringtoneType);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          trackIndex = this.pendingTrackIndex;
          ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
          setAsRingtone(trackIndex, ringtoneType);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          trackIndex = this.pendingTrackIndex;
          ringtoneType = RingtoneManager.TYPE_ALARM;
          setAsRingtone(trackIndex, ringtoneType);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // The ad banner is refreshed on restart only for an expandable playlist.
    if (playlistExpandable) {
      AdBanner.refresh();
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle bundle) {
    // The saved lookup item tells a recreated activity a lookup was running; the scroll is read
    // from the live view only while the info dialog shows.
    super.onSaveInstanceState(bundle);
    if (gettingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackTitle);
    bundle.putString("TrackInfoAlbum", trackAlbum);
    bundle.putString("TrackInfoArtist", trackArtist);
    bundle.putString("TrackInfoYear", trackYear);
    bundle.putString("TrackInfoShoutcast", trackShoutcast);
    bundle.putString("TrackInfoDescription", trackDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds to the audio service once. bindRequested stops a second bind while the first connection
   * is still pending. BIND_AUTO_CREATE creates the service if needed.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent intent = new Intent("com.callerio.exolyricswallpaper.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.callerio.exolyricswallpaper.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service has no requested flag, so cacheServiceBound turns true only once it
    // connects.
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only while its field is null; onStop unregisters it
    // and nulls the field so the next start registers a new one.
    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.callerio.exolyricswallpaper.broadcast.STATE_CHANGED");
      filter.addAction("com.callerio.exolyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.callerio.exolyricswallpaper.broadcast.POSITION_CHANGED");
      filter.addAction("com.callerio.exolyricswallpaper.broadcast.TRACK_CHANGED");
      filter.addAction("com.callerio.exolyricswallpaper.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (audioCacheServiceReceiver == null) {
      // the rows are matched to the cache again once its index is loaded
      final IntentFilter filter = new IntentFilter("example.exolyricswallpaper.AudioCache.broadcast.LOADED");
      filter.addCategory("android.intent.category.DEFAULT");
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.callerio.exolyricswallpaper.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.callerio.exolyricswallpaper.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // The controls are redrawn last; before the service connects they show the reset state.
    refreshPlayerState();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
   * unbinds both services, unregisters the four receivers and drops the cached title view and seek
   * bar, which the next refresh looks up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio472430_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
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
    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!"com.callerio.exolyricswallpaper.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.callerio.exolyricswallpaper.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives playlist manager results. A loaded or expanded playlist replaces the activity's list,
   * takes the stored modes, is reconciled with the service and shown; a not-loaded result starts
   * an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final boolean loaded = "com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded) {
        // Decided before the swap, against the old list: the service gets the new list directly
        // only when it is bound and holds no list or one that isSameAs the old one.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.PlaylistMode playlistMode = getPlaylistMode();
        final Playlist loadedPlaylist = Audio472430_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = playlistMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // The loaded list is saved again at once, with the stored modes applied.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startMode = 0;
          }
          refreshPlayerState();
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      }
      if ("com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is built again by expanding.
        expandPlaylist();
        return;
      }
      if ("com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.PlaylistMode playlistMode = getPlaylistMode();
        final Playlist expandedPlaylist = Audio472430_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = playlistMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // The expanded list is not saved here; the expand intent set SAVE_AFTER_EXPANDING.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startMode = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // For an ERROR broadcast the status names the failure, and only ERROR_EXPANDING stops the
      // refresh animation.
      if (!"com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.callerio.exolyricswallpaper.Audio472430.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String status = intent.getStringExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * The cache's LOADED broadcast triggers a new sync of the rows.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      startCacheSync();
    }
  }

  /**
   * Turns service broadcasts into control updates, ignoring every one of them while the service's
   * list is another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.callerio.exolyricswallpaper.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("com.callerio.exolyricswallpaper.extra.STATE");
        intent.getIntExtra("com.callerio.exolyricswallpaper.extra.PLAYER_TYPE", 0);
        // Preparing shows pause and clears the time; Stopped resets progress and blanks a title
        // other than no_track; Playing redraws from the service; Paused shows play and starts the
        // blink. Rows redraw for every state.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlayerState();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Moves the bar and time to the SEEK_POSITION extra, 0 when absent, once the seek bar is
      // known.
      if ("com.callerio.exolyricswallpaper.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int position = intent.getIntExtra("com.callerio.exolyricswallpaper.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.callerio.exolyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty or missing text shows no_track. With the service stopped and a real title on
        // screen, incoming text is blanked instead.
        String text = intent.getStringExtra("com.callerio.exolyricswallpaper.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.callerio.exolyricswallpaper.broadcast.TRACK_CHANGED".equals(action)
          && "com.callerio.exolyricswallpaper.broadcast.ERROR".equals(action)) {
        // ERROR shows its message in the title line; TRACK_CHANGED leads to no change here.
        final String errorMessage = intent.getStringExtra("com.callerio.exolyricswallpaper.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Reconciles each row's cache entry with the files on disk and, when the audio service is bound,
   * with what it is playing. The work runs on the AsyncTask background thread and reads fields
   * through activity.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio472430 activity;

    @Override
    protected final Object doInBackground(final Object[] params) {
      final Playlist playlist = activity.playlist;
      boolean changed = false;
      // Without a playlist and a bound cache service nothing is done and the result is false.
      if (playlist != null && activity.cacheService != null) {
        final boolean cachingEnabled = CacheSettings.isCachingEnabled();
        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service holds another list, currentItem is AudioItem.empty() and samePlaylist
          // is false, so the current-row branch below is skipped.
          final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          changed = false;
          // Checking for cancel on each row lets startCacheSync or onStop end a pass early.
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              final boolean isCurrent = item.matches(currentItem);
              if (activity.cacheService.isDownloaded(uri)) {
                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // Only entries the cache reports as downloaded are checked. Example: one marked
                // cached whose file is gone, or with caching off, is unpinned; a DOWNLOADED one
                // whose file exists with caching on is pinned, otherwise it drops to NONE.
                if (cacheItem.cached) {
                  if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setItemPinned(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setItemPinned(uri, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                final CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, a QUEUED cacheable non-live item is downloaded now. A row
                // left PLAYING or STREAMING that is no longer current becomes STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.trackType.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row becomes STREAMING or PLAYING while playing and PAUSED while
              // paused; a stopped service leaves it as it is.
              if (samePlaylist && isCurrent) {
                CacheItem.CacheState playingState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    playingState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    playingState = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playingState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(uri, playingState);
                changed = true;
              }
            }
          }
        }
        else {
          // Without the audio service only the file and caching checks run, and rows that already
          // match go to the next item without counting as a change.
          final int count = activity.playlist.size();
          changed = false;
          for (int j = 0; j < count && !this.isCancelled(); j++) {
            final AudioItem item = activity.playlist.getItem(j);
            if (item != null) {
              final String uri = item.uri;
              if (activity.cacheService.isDownloaded(uri)) {
                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemPinned(uri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setItemPinned(uri, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
      // Rows redraw only after a finished pass that changed something; a cancelled task leaves
      // them alone.
      final Boolean changed = (Boolean)result;
      if (!this.isCancelled() && changed && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
