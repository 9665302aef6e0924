/*
 * Shows one audio playlist as a scrolling track list with player controls, and drives playback
 * through AudioService while AudioCacheService tracks which tracks are downloaded, pinned, queued
 * or playing. onCreate either builds the bundled playlist from resource arrays or asks
 * Audio472488_PlaylistManager to load or expand it; PlaylistManagerReceiver then installs the
 * result and refreshTrackList binds it to the RecyclerView and starts a CacheSyncTask. onStart
 * binds both services and registers the local broadcast receivers, and onStop unbinds and
 * unregisters them, so all service state reaches the screen only between those two calls. The
 * fields playlist, audioService and audioCacheService are shared by the receivers, service
 * connections, menus and the background sync task. Setting a track as a ringtone, notification or
 * alarm sound first passes a write-settings step and then a storage-permission step, carrying the
 * request in pendingType and pendingIndex.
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

import com.callerio.exolyricswallpaper.AudioService.PlaybackState;
import com.callerio.exolyricswallpaper.CacheItem.CacheState;
import com.callerio.exolyricswallpaper.Playlist.AdvanceTrigger;
import com.callerio.exolyricswallpaper.Playlist.PlaylistMode;
import com.callerio.exolyricswallpaper.Playlist.PlaylistSource;
import com.callerio.exolyricswallpaper.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for control buttons, row clicks and row context menus, so
 * onClick, onItemClick and onCreateContextMenu all read the same playlist and service fields.
 */
public class Audio472488
extends AndromoActivity
implements View.OnClickListener, TrackListAdapter.ContextMenuListener, ItemClickListener {

	/**
	 * Holds the uri of the last track whose info lookup failed; isDifferentFromLastBad compares
	 * against it so that stream is not queried again, and it survives recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * Registered in onStart for the state, position, now-playing text, track-changed and error
	 * actions, and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service is playing some other playlist, so this
			// screen never shows another list's progress or title.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.callerio.exolyricswallpaper.broadcast.STATE_CHANGED".equals(action)) {

				String sPlaybackState = intent.getStringExtra("com.callerio.exolyricswallpaper.extra.STATE");
				intent.getIntExtra("com.callerio.exolyricswallpaper.extra.PLAYER_TYPE", 0);
				// valueOf needs the exact enum name; a missing extra or an unknown name throws
				// instead of falling to the default branch.
				PlaybackState state = AudioService.PlaybackState.valueOf(sPlaybackState);
				switch (state) {
				// A track is being prepared: the pause button is shown at once, the blink stops
				// and the clock restarts at 0:00 before real progress arrives.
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
					// onStop sets seekBar to null, so a Stopped broadcast after a restart looks
					// the view up again instead of skipping the reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// Only a real title is blanked; the no_track placeholder is kept so the label
					// does not become empty.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					// Paused is the one state that starts the time blink; every other state calls
					// stopTimeBlink so the label ends visible.
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				default:
					break;
				}

				// Rows are redrawn after each state change because the adapter shows a per-row
				// play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.callerio.exolyricswallpaper.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is used both as seek-bar progress and, through TimeFormatter,
					// as the time label, so both stay on the same unit; a missing extra gives 0.
					int position = intent.getIntExtra("com.callerio.exolyricswallpaper.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.callerio.exolyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.callerio.exolyricswallpaper.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; a real text arriving while the
				// service is stopped is replaced by an empty title unless the placeholder is
				// already showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);

				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.callerio.exolyricswallpaper.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.callerio.exolyricswallpaper.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.callerio.exolyricswallpaper.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's record of each playlist track with the files on disk and with
	 * the player state, off the main thread. The caller must set activity before execute, since
	 * doInBackground reads its playlist and both services; the task returns a Boolean that tells
	 * onPostExecute whether rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio472488 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist ourPlaylist = activity.playlist;
			boolean changed = false;

			if (ourPlaylist != null && activity.audioCacheService != null) {

				// Both cache settings are read once per run, so a change made mid-run applies to
				// the next sync.
				boolean keepCached = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays some other list, current becomes AudioItem.empty() so
					// no row is treated as the playing track.
					boolean playingOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem current = playingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int listSize = activity.playlist.size();

					// Cancellation is checked on each item, so a cancel from startCacheSync or
					// onStop stops the loop between tracks.
					for (int i = 0; i < listSize && !this.isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isTheCurrentTrack = item.matches(current);

							if (activity.audioCacheService.isDownloaded(uri)) {

								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned entry is unpinned when caching is off or its file is
								// gone, for example after the cache file was deleted outside the
								// app.
								if (cacheItem.cached) {
									if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
									}
									changed = true;
								}

								CacheState state = cacheItem.state;
								// With auto-download on, queued tracks start downloading unless
								// they cannot be cached or are live streams.
								if (autoDownload && state == CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingOurPlaylist || !isTheCurrentTrack)) {
									// Reset orphaned "playing" or "streaming" states to "stopped".
									activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}

							// The playing track of this list gets its status from the service in
							// every run, even when it was never downloaded: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playingOurPlaylist && isTheCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {

					// Without a bound audio service only the pinning rules run; no track is marked
					// playing and nothing is auto-downloaded.
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !this.isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
										// Nothing changed for this entry, so the loop moves on
										// without setting changed.
										continue;
									}
									activity.audioCacheService.setItemPinned(uri, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										// Entries that are neither pinned nor downloaded need no
										// pinning decision and are left as they are.
										continue;
									}
									if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
									}
								}

								// Reached for each downloaded entry whose pin or status was just
								// rewritten.
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// The primitive is boxed to Boolean so onPostExecute can cast the Object result back.
			return changed;

		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// onPostExecute runs on the main thread, so touching the adapter here is allowed; a
			// cancelled run or one without changes does not redraw.
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Any broadcast it receives restarts the cache sync, so the rows are matched against the cache
	 * again.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			startCacheSync();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callerio.exolyricswallpaper.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.callerio.exolyricswallpaper.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Polls the service once a second while it plays: each run moves the seek bar and clock and
	 * reposts itself only if the service still plays, so the chain ends on pause, stop, a null
	 * service or a null seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has none; the clock then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));

				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private static boolean keepTrackInfoScreen = true;

	// Whether the activity is only being recreated for a configuration change.
	private boolean retainingInstance;

	/**
	 * Static, so every instance of this activity shares the same checker used by isAdEnabled.
	 */
	private static PolicyChecker appHelper = new PolicyChecker();

	/**
	 * True when the playlist is loaded and refreshed through the playlist manager instead of being
	 * built from the bundled arrays; it decides whether onStop saves the list and whether the
	 * refresh menu item exists.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of the first track once both the playlist and the service are ready;
	 * onCreate sets it to false and each use clears it.
	 */
	private boolean autoPlayPending;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * pendingType holds the sound kind (1 ringtone, 2 notification, 3 alarm, matching the
	 * context-menu groups) and pendingIndex the track row; -1 in both means no request is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Ids for the managed dialogs: the finished track info view and the progress dialog shown
	 * while the info is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	private View trackInfoView;

	/**
	 * At most one sync runs: startCacheSync cancels the previous task before starting a new one.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private int displayRotation = -1;

	/**
	 * Track row from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed the first
	 * time the playlist and service are both ready.
	 */
	private int autoPlayTrackIndex = -1;

	// Task currently fetching the information shown in the track info dialog.
	TrackInfoTask trackInfoTask;
	// Item whose track info is being fetched.
	AudioItem pendingTrackInfoItem;
	/**
	 * The text currently shown in the track info dialog; it is filled by the lookup callbacks,
	 * read by onPrepareDialog and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	boolean showingTrackInfo;

	/**
	 * Set when the refresh animation is requested before the options menu exists;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshAnimationPending;
	/**
	 * Whether the options menu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean refreshActionNeeded;
	private MenuItem refreshMenuItem;

	private int controlsBackgroundColor;
	/**
	 * repeatColor is the dimmer tint for inactive shuffle and repeat indicators, shuffleColor the
	 * main control tint; both are replaced by applyThemeColors.
	 */
	private int repeatColor = 0xdfffffff;
	private int shuffleColor = 0xdfffffff;
	/**
	 * Mirrors the last text passed to setTrackTitle, even if no view exists, and is saved and
	 * restored with the instance state.
	 */
	private String statusText;

	private boolean timeBlinkVisible = false;

	/**
	 * serviceBound becomes true on connect; serviceBindRequested becomes true as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Created with the activity on the main thread, so posted runnables run there; it is used to
	 * close dialogs after the current callback returns.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * These switches decide which context-menu entries exist; with the values set here only the
	 * share entry is added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;

	private boolean shareAsAction = true;

	/**
	 * Passed to StationNameResolver when share text has to fall back to a station name.
	 */
	int stationIndex = -1;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new mode message replaces the old one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	// Toggles the current time label while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Views are looked up lazily and cached; onStop clears seekBar and trackTitleView so they are
	 * found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			LocalBinder localBinder = (LocalBinder) binder;
			// The service comes from the binder's reference and may be null; the steps below check
			// for that.
			audioService = (AudioService) localBinder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();

			// A paused service makes the time label blink.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {

				// Adopt the service's playlist if it is ours, otherwise hand ours to the service.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes ours and is told not to keep
				// itself alive on its own.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startMode = 0;
					audioService.setKeepAlive(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// When the service already holds an equivalent list, the activity adopts the
					// service's instance so both share one current index and state, and the
					// adapter is pointed at it.
					playlist = servicePlaylist;
					audioService.startMode = 0;
					audioService.setKeepAlive(false);

					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track index from the launching intent takes priority over the plain
				// auto-play flag. Both are consumed once used. Active playback, or a pause on this
				// same list, is never interrupted.
				if (autoPlayTrackIndex >= 0) {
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

			// Indicators are refreshed from the saved modes because the service may have changed
			// its list above.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; serviceBindRequested stays true, so onStart does not bind
			// again until onStop resets both.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheObserver cacheObserver;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			LocalBinder localBinder = (LocalBinder) binder;
			audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
			cacheServiceBound = true;
			// The cache file is switched first, then this activity's own cache file is merged in,
			// and only then is the sync started against the merged index.
			audioCacheService.changeCacheFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio472488_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The observer is dropped with the connection; the service reference itself is kept.
			cacheObserver = null;
		}
	};

	@Override
	protected boolean isAdEnabled() {
		// Ads are enabled only when the shared checker allows them for the "none" key.
		return appHelper.isEnabled(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isHomeActivity() {
		return false;
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio472488_activity_title);
	}

	/**
	 * Expanding the refresh action view shows its progress look; without a menu item the request
	 * is kept in refreshAnimationPending for onCreateOptionsMenu.
	 */
	private void showRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshAnimationPending = false;
		} else {
			this.refreshAnimationPending = true;
		}
	}

	private void hideRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		// The pending flag is cleared either way, so a hidden animation is not replayed by a later
		// menu creation.
		this.refreshAnimationPending = false;
	}

	/**
	 * Copies the service state onto the seek bar, clock, title and play/pause buttons when the
	 * service is playing this list, and resets them to an idle screen otherwise. It is called from
	 * onStart, on service connection, after a playlist load, on Playing broadcasts and after
	 * playTrackAt.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only taken from the service while no title is known or the
					// placeholder is showing, so an error text set by a broadcast is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setCurrentTime(TimeFormatter.format(trackPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int trackDuration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total, e.g. for a stream with no known
					// length.
					if (trackDuration != -1) {
						setTotalTime(TimeFormatter.format(trackDuration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second progress chain; progressUpdater keeps reposting
						// itself while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is set again on each refresh; only user drags seek, so programmatic
				// setProgress calls from the updater do not feed back into the service.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getString(R.string.Audio472488_activity_title);
	}

	@Override
	public void loadAds() {
		super.loadAds();
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void onColorsChanged(int toolbarColor, int controlColor) {

		// -1 means no toolbar color was supplied, so the controls keep their background.
		if (toolbarColor != -1) {
			this.controlsBackgroundColor = toolbarColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(controlsBackgroundColor);
			}
		}

		// controlColor is passed on unchanged; -1 makes applyThemeColors derive the tint from the
		// toolbar theme.
		applyThemeColors(controlColor);
	}

	/**
	 * Menu group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
	 * info) and every item id is the row position, which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int menuPosition) {

		// Rows outside the playlist get no menu at all.
		if (playlist == null || !playlist.isValidIndex(menuPosition)) {
			return;
		}

		AudioItem songObj = playlist.getItem(menuPosition);
		if (songObj != null) {
			menu.setHeaderTitle(songObj.title);
			menu.add(6, menuPosition, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			if (isVoiceCapable()) {
				// Ringtones can only be set on devices with telephony.
				menu.add(1, menuPosition, 0, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationSoundEnabled) {
			menu.add(2, menuPosition, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundEnabled) {
			menu.add(3, menuPosition, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, menuPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}

		final int vid = view.getId();

		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or at index 0 when there is no playlist.
		if (vid == R.id.play) {
			if (audioService == null) {
				return;
			}

			audioService.setPlaylist(playlist);
			audioService.startMode = 0;

			Intent i = new Intent(audioService.getPlayAction(), null, Audio472488.this, audioService.getClass());

			int trackIndex = 0;
			if (playlist != null) {
				trackIndex = playlist.getCurrentIndex();
			}

			i.putExtra("com.callerio.exolyricswallpaper.extra.TRACK_INDEX", trackIndex);
			i.putExtra("com.callerio.exolyricswallpaper.extra.PLAYER_TYPE", 0);
			startService(i);
			getEventName();
			getString(R.string.Audio472488_activity_title);
			return;

		} else if (vid == R.id.pause) {
			if (audioService == null) {
				return;
			}

			Intent i = new Intent(audioService.getPauseAction(), null, Audio472488.this, audioService.getClass());
			startService(i);
			return;

		} else if (vid == R.id.stop) {
			if (audioService == null) {
				return;
			}

			Intent i = new Intent(audioService.getStopAction(), null, Audio472488.this, audioService.getClass());
			startService(i);
			return;

		} else if (vid == R.id.prev) {
			// While the service plays this list, previous is sent to the service; otherwise only
			// the local playlist cursor moves and the rows are redrawn.
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio472488.this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;

		} else if (vid == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio472488.this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(AdvanceTrigger.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;

		} else if (vid == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
			// the two.
			PlaylistMode mode = this.getShuffleMode();
			if (mode == PlaylistMode.SEQUENTIAL) {
				setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;

		} else if (vid == R.id.indicator_repeat) {

			// Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			RepeatMode mode = this.getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// An item id of -1 carries no row, so it is left to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		Intent i = null;
		switch (groupId) {
		// For sound entries, a granted write-settings permission goes straight to the storage
		// step; otherwise the write-settings dialog runs first, and both paths record the type and
		// row.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
				return true;
			}
			break;
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
				return true;
			}
			break;
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
				return true;
			}
			break;
		case 4:
			if (shareEnabled) {

				if (playlist != null) {
					AudioItem streamObj = playlist.getItem(itemId);
					if (streamObj != null) {

						// If the built text is empty, the share falls back to the station name
						// from stationIndex.
						String text = buildNowPlayingText(streamObj);
						if (text.length() == 0) {
							String stationTitle = StationNameResolver.getName(this, stationIndex);
							text = getString(R.string.listening_to, stationTitle);
						}

						i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (i != null) {
					startActivity(i);
					return true;
				}
			}
			break;
		case 6:
			// Track Info
			if (playlist != null) {
				AudioItem songObj = playlist.getItem(itemId);
				if (songObj != null) {
					// Track info for streams and files is chosen later in onPrepareDialog; here
					// the item is only stored and the progress dialog shown, which starts the
					// lookup.
					songObj.trackType.isLiveStream();
					this.pendingTrackInfoItem = songObj;
					this.showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;

		// Builds a play request for this row, wraps it in a PendingIntent and gives it to the
		// cache service, so playback starts only after the download finishes.
		case 11:
			// Download and play once cached
			if (playlist != null) {
				AudioItem song = playlist.getItem(itemId);
				if (song != null && song.isCacheable() && !song.trackType.isLiveStream()) {

					// Each PendingIntent gets its own request code from RequestCodeGenerator, so
					// the play and load intents do not replace one another.
					int requestCode = RequestCodeGenerator.next();
					Playlist p = this.playlist;

					String sTitle = song.title;

					Intent intent = new Intent("com.callerio.exolyricswallpaper.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.callerio.exolyricswallpaper.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.callerio.exolyricswallpaper.extra.PLAYER_TYPE", 0);

					if (p != null) {
						intent.putExtra("com.callerio.exolyricswallpaper.extra.PLAYLIST_ID", p.id);
					}
					intent.putExtra("com.callerio.exolyricswallpaper.extra.PLAYLIST_MANAGER_PREFIX", Audio472488_PlaylistManager.getActionPrefix());

					if (sTitle != null && !sTitle.isEmpty()) {
						intent.putExtra("com.callerio.exolyricswallpaper.extra.TITLE", sTitle);
					}

					// Lets the audio service load the playlist before playing.
					Intent loadServiceIntent = Audio472488_PlaylistManager.createLoadIntent(this, "Audio472488_playlist.json");
					intent.putExtra("com.callerio.exolyricswallpaper.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodeGenerator.next(), loadServiceIntent, 0));

					PendingIntent mediaServicePendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (mediaServicePendingIntent != null) {
						// A bound cache service takes the request directly; otherwise a DOWNLOAD
						// intent with the autoplay extras starts the service.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(song.uri, false, true, mediaServicePendingIntent);
						} else {
							Intent serviceIntent = new Intent("com.callerio.exolyricswallpaper.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.callerio.exolyricswallpaper.extra.FROM_URI", song.uri);
							serviceIntent.putExtra("com.callerio.exolyricswallpaper.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.callerio.exolyricswallpaper.extra.AUTOPLAY_INTENT", mediaServicePendingIntent);
							startService(serviceIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					getEventName();
					getString(R.string.Audio472488_activity_title);
				}
			}
			break;

		case 12:
			// Download
			if (playlist != null) {
				// Plain download: missing rows, rows that cannot be cached and live streams fall
				// through to break.
				AudioItem song = playlist.getItem(itemId);
				if (song == null) {
					break;
				}

				if (!song.isCacheable()) {
					break;
				}
				if (song.trackType.isLiveStream()) {
					break;
				}

				if (audioCacheService != null) {
					audioCacheService.download(song.uri);
				} else {
					Intent serviceIntent = new Intent("com.callerio.exolyricswallpaper.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.callerio.exolyricswallpaper.extra.FROM_URI", song.uri);
					serviceIntent.putExtra("com.callerio.exolyricswallpaper.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			}
			break;

		case 13:
			// Cancel
			if (playlist != null && audioCacheService != null) {
				AudioItem song = playlist.getItem(itemId);
				if (song == null) {
					break;
				}

				audioCacheService.cancelDownload(song.uri);
				return true;
			}
			break;

		// Both select groups play the chosen row.
		case 14:
		case 15:
			// Select
			this.playTrackAt(itemId);
			getEventName();
			getString(R.string.Audio472488_activity_title);
			break;

		// Pause only acts when the row is the current track of the list the service is playing;
		// other rows fall through.
		case 16:
			// Pause
			if (audioService != null && playlist != null) {
				boolean isTheCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (isTheCurrentPlaylist && playlist.isCurrent(itemId)) {
					audioService.startMode = 0;
					audioService.setKeepAlive(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
			}
			break;

		case 17:
			// Stop
			if (audioService != null && playlist != null) {
				boolean isTheCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (isTheCurrentPlaylist && playlist.isCurrent(itemId)) {
					audioService.startMode = 0;
					audioService.setKeepAlive(false);
					Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
			}
			break;

		case 18:
			// Rewind
			if (audioService != null && playlist != null) {
				boolean isTheCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean restart = false;
				if (isTheCurrentPlaylist && playlist.isCurrent(itemId)) {
					audioService.startMode = 0;
					audioService.setKeepAlive(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
					}
					restart = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						restart = true;
					}
				}

				if (restart) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return true;
				}
			}
			break;

		case 19:
			// Forget Cache
			if (playlist != null) {
				AudioItem song = playlist.getItem(itemId);
				if (song == null) {
					break;
				}

				if (audioCacheService != null) {
					audioCacheService.deleteCached(song.uri);
					return true;
				}

				Intent serviceIntent = new Intent("com.callerio.exolyricswallpaper.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.callerio.exolyricswallpaper.extra.FROM_URI", song.uri);
				startService(serviceIntent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		// Groups that break out of the switch end here and are reported as handled.
		return true;
	}

	/**
	 * Sets up the controls and list, restores the track-info and refresh state, reads the
	 * auto-play row, then loads, requests or builds the playlist before applying the volume stream
	 * and theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio472488_activity_title);

		// The stub is replaced by the controls layout; with NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View layout = stub.inflate();
			if (layout == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The RecyclerView is required; later code calls recyclerView.getAdapter() without null
		// checks.
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		Intent intent;

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// gettingTrackInfo becomes true when the info dialog was showing or a lookup was
			// pending; it selects the cache age below.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) {
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play through the plain flag is off for every new instance; only the intent row can
		// trigger playback.
		this.autoPlayPending = false;

		// Loading only starts when the manager is not already loading this list, which avoids a
		// second request after recreation.
		if (!Audio472488_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio472488_track_types, R.array.Audio472488_track_files);
			if (this.playlistExpandable) {
				this.refreshActionNeeded = true;
				// A normal start allows a saved copy up to one day old (1000 * 60 * 60 * 24 =
				// 86,400,000 ms); while track info is restored the age passed is 0.
				long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 1000 * 60 * 60 * 24 : 0;

				Intent loadIntent = new Intent("com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.action.LOAD", null, this, Audio472488_PlaylistManager.class);
				loadIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME", "Audio472488_playlist.json");
				loadIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				// The result is delivered to PlaylistManagerReceiver.
				startService(loadIntent);

			} else {

				// All tracks are bundled with the app, so no background refresh is needed.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio472488/playlist_902040_548182_472488";
				// The bundled list is built from four parallel resource arrays and given the
				// activity's class name as its id.
				builder = builder.addTracks(this, R.array.Audio472488_track_files, R.array.Audio472488_track_titles, R.array.Audio472488_track_descriptions, R.array.Audio472488_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = this.getClass().getName();
				playlist = builder.build();

				refreshTrackList();
			}

		} else {
			if (savedInstanceState == null) {
				// A recreated activity keeps its restored expandability; only a fresh start while
				// loading recomputes it.
				this.refreshActionNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio472488_track_types, R.array.Audio472488_track_files);
			}

			if (Audio472488_PlaylistManager.isExpanding(this)) {
				showRefreshAnimation();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog, which is why the
	 * lookup callbacks remove the progress dialog instead of dismissing it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and removes the dialog so
					// the next request builds and prepares a new one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			};
			dialog.setOnCancelListener(cancelListener);
			return dialog;

		case DIALOG_TRACK_INFO:
			// The inflated view is kept for onPrepareDialog to fill and for onSaveInstanceState to
			// read the scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Closing the dialog either way clears showingTrackInfo, so it is not shown
					// again after recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When share is an action it is always shown in the toolbar with the share icon; otherwise
		// it is removed.
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for a list the manager can refresh, and a pending animation
		// is started now that the item exists.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimationPending) {
				showRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean handled = super.createOptionsMenu(inflater, menu);

		return handled;
	}

	@Override
	protected void onDestroy() {

		// The lookup is cancelled and the pending item and service reference are dropped when the
		// activity is destroyed.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		int resId = item.getItemId();
		if (resId == R.id.refresh) {
			// The list position is saved before the refresh, since refreshTrackList scrolls back
			// to the saved row afterwards.
			this.savePosition();
			this.expandPlaylist();
			getEventName();
			getString(R.string.Audio472488_activity_title);
			handled = true;

		} else if (resId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;

		} else if (resId == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, Audio472488.this, audioService.getClass());
				startService(i);
			}
			handled = true;

		} else if (resId == R.id.share) {

			// Share text prefers the service's prepared track, adding its uri when it is a web
			// uri; without it the playlist's current item is used, and the station name is the
			// last fallback.
			String text = "";
			if (audioService != null && audioService.isPrepared()) {

				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackTitle);
				}

				AudioItem streamObj = audioService.getCurrentItem();
				if (streamObj != null && streamObj.isWebUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += streamObj.uri;
				}
			} else if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					AudioItem streamObj = playlist.getCurrent();
					text = buildNowPlayingText(streamObj);
				}
			}

			if (text.length() == 0) {
				String stationTitle = StationNameResolver.getName(this, stationIndex);
				text = getString(R.string.listening_to, stationTitle);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;

		} else if (resId == R.id.shuffle_mode_on) {
			// The shuffle items leave handled false, so the item is also passed to
			// super.onOptionsItemSelected.
			setShuffleMode(PlaylistMode.SHUFFLE, null);

		} else if (resId == R.id.shuffle_mode_off) {
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);

		} else if (resId == R.id.repeat_mode_off) {
			// Repeat items only count as handled when a playlist exists.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}

		} else if (resId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}

		} else if (resId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Saving on pause keeps the list row and player state even if the process is later killed.
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Each time the progress dialog is shown, this starts the lookup for pendingTrackInfoItem;
	 * each time the info dialog is shown, it fills its sections from the trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView = null;

		switch(id) {
		case DIALOG_GET_TRACK_INFO: {
			final AudioItem item = pendingTrackInfoItem;
			if (item == null) {
				// Without a pending item the dialog is removed through a posted runnable, after
				// this prepare call has returned.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
				return;
			}

			// A live stream is queried with InfoFetchTask unless the same uri failed last time;
			// that uri skips the query and shows its info with empty statistics.
			if (item.trackType.isLiveStream()) {

				if (isDifferentFromLastBad(item.uri)) {

					pendingTrackInfoItem = item;
					InfoFetchTask.ResultListener streamInfoListener = new InfoFetchTask.ResultListener() {

						@Override
						public final void onStreamInfoQueryCancelled() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}

						@Override
						public final void onLoaded(LoadResult stats) {
							showTrackInfo(item, stats);
						}

						@Override
						public final void onStreamInfoQueryFailure(String value, int code) {
							// Remember the failing stream so it is not queried again.
							lastBadHtml = item.uri;
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					};

					InfoFetchTask streamTask = new InfoFetchTask(streamInfoListener);
					this.trackInfoTask = streamTask;
					streamTask.execute(new String[]{item.uri});
					return;
				}

				showTrackInfo(item, LoadResult.empty());
				return;
			}

			pendingTrackInfoItem = item;
			// Non-stream tracks share one listener; success fills the info fields and shows the
			// info dialog, while cancel and failure only close the progress dialog.
			TrackInfoListener trackInfoListener = new TrackInfoListener() {

				@Override
				public final void onTrackInfoQueryCancelled() {
					trackInfoTask = null;
					pendingTrackInfoItem = null;
					removeDialog(DIALOG_GET_TRACK_INFO);
				}

				@Override
				public final void onTrackInfo(TrackInfo metadata) {

					trackInfoTask = null;
					pendingTrackInfoItem = null;

					removeDialog(DIALOG_GET_TRACK_INFO);

					// A null result closes the progress dialog without showing any info.
					if (metadata == null) {
						return;
					}

					trackInfoTitle = metadata.title;
					trackInfoArtist = metadata.artist;
					trackInfoAlbum = metadata.album;
					trackInfoYear = metadata.year;
					// An empty trackInfoShoutcast hides that section in the info dialog.
					trackInfoShoutcast = "";
					trackInfoDescription = metadata.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}

				@Override
				public final void onTrackInfoQueryFailure() {

					lastBadHtml = item.uri;

					trackInfoTask = null;
					pendingTrackInfoItem = null;

					removeDialog(DIALOG_GET_TRACK_INFO);
				}
			};

			// Asset tracks are read from the APK; the playlist folder is prefixed when set, so uri
			// "a.mp3" in folder "F" opens "F/a.mp3".
			if (item.isAsset()) {
				AssetTagTask assetTask = new AssetTagTask(trackInfoListener);
				this.trackInfoTask = assetTask;
				try {
					String path = item.uri;
					String folder = playlist.folder;
					if (folder != null && !"".equals(folder)) {
						path = folder + "/" + path;
					}
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					return;

				} catch (IOException e1) {
					e1.printStackTrace();
					this.trackInfoTask = null;
					this.pendingTrackInfoItem = null;
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
					return;
				}
			}

			// Any other track is read through UrlTagTask using its uri.
			UrlTagTask metadataTask = new UrlTagTask(trackInfoListener);
			this.trackInfoTask = metadataTask;
			metadataTask.execute(new String[]{item.uri});
			break;
		}

		case DIALOG_TRACK_INFO: {

			// The view is filled only while showingTrackInfo is set and the dialog view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty title shows the track_has_no_title text instead.
				String info = getString(R.string.track_has_no_title);
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					info = trackInfoTitle;
				}
				textView.setText(info);
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView textLine = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each optional section (artist, album, year, trackInfoShoutcast, description) hides
			// its heading, divider and text when its value is null or empty, and shows all three
			// otherwise.
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textLine != null) {
					textLine.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textLine != null) {
					textLine.setText(trackInfoArtist);
					textLine.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textLine = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textLine != null) {
					textLine.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textLine != null) {
					textLine.setText(trackInfoAlbum);
					textLine.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textLine = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textLine != null) {
					textLine.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textLine != null) {
					textLine.setText(trackInfoYear);
					textLine.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {

					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Restore the scroll position once the text has been laid out.
					ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						final ScrollView finalRoot = scrollView;
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								finalRoot.scrollTo(0, trackInfoScrollY);
							}
						});

					}
				}
			}

			break;
		}

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Marks the submenu entries that match the saved shuffle and repeat modes before the menu
		// opens.
		MenuItem shuffleModeOption = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeOption != null) {

			SubMenu shuffleSubmenu = shuffleModeOption.getSubMenu();
			if (shuffleSubmenu != null) {
				PlaylistMode shuffleMode = getShuffleMode();
				int shuffleMenuItemId = R.id.shuffle_mode_off;
				if (shuffleMode == PlaylistMode.SEQUENTIAL) {
					shuffleMenuItemId = R.id.shuffle_mode_off;
				} else {
					shuffleMenuItemId = R.id.shuffle_mode_on;
				}
				MenuItem selectedShuffleMode = shuffleSubmenu.findItem(shuffleMenuItemId);
				if (selectedShuffleMode != null) {
					selectedShuffleMode.setChecked(true);
				}
			}
		}

		MenuItem repeatModeOption = menu.findItem(R.id.repeat_mode);
		if (repeatModeOption != null) {
			SubMenu repeatSubmenu = repeatModeOption.getSubMenu();
			if (repeatSubmenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				MenuItem selectedRepeatMode = null;
				int repeatMenuItemId = R.id.repeat_mode_off;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				switch (repeatMode) {
				case ONE_TRACK:
					repeatMenuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatMenuItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				selectedRepeatMode = repeatSubmenu.findItem(repeatMenuItemId);
				if (selectedRepeatMode != null) {
					selectedRepeatMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the pendingType passed to requestPermissions, so 1, 2 and 3 map to
		// the ringtone, notification and alarm types.
		switch (requestCode) {
		case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

		case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

		case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending permission requests are one-time.
		this.pendingType = -1;
		// Other request codes also clear the pending sound request.
		this.pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Ads are refreshed on restart only for lists handled by the playlist manager.
		if (this.playlistExpandable) {
			AdBanner.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Set when the activity is kept for a configuration change; onPause clears it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog state, the refresh animation flags, the expandability and the
	 * title under the same keys onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// no offset is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);

		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action intent; serviceBindRequested blocks a second bind until
		// the connection arrives or onStop resets it.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent i = new Intent("com.callerio.exolyricswallpaper.audio.action.START", null, Audio472488.this, AudioService.class);
			i.putExtra("com.callerio.exolyricswallpaper.extra.PLAYER_TYPE", 0);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and clears the field, so one registration exists per start.
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.callerio.exolyricswallpaper.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.callerio.exolyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.callerio.exolyricswallpaper.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.callerio.exolyricswallpaper.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.callerio.exolyricswallpaper.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		// Any broadcast this filter passes restarts the cache sync through
		// AudioCacheServiceReceiver.
		if (audioCacheServiceReceiver == null) {
			// the rows are matched to the cache again once its index is loaded
			IntentFilter cacheIntentFilter = new IntentFilter("example.exolyricswallpaper.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.callerio.exolyricswallpaper.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.callerio.exolyricswallpaper.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}

		// Shows whatever service state is known now; onServiceConnected repeats the refresh once
		// the bind completes.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A list from the playlist manager is saved on each stop, unless a save is already
		// running.
		if (this.playlistExpandable && !Audio472488_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			// A sync still running is cancelled, so it does not redraw after the screen stops.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so the next onStart binds again, also when the bind has not connected.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping these cached views makes the next update look them up again.
		trackTitleView = null;
		seekBar = null;

		// Force-clear any pending refresh animation.
		hideRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The playlist is stored with setLastPlaylist before the SAVE intent starts the manager; the
	 * intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
			"com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.action.SAVE", null, this, Audio472488_PlaylistManager.class);
		String filename = "Audio472488_playlist.json";
		serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME", filename);
		Audio472488_PlaylistManager.setLastPlaylist(this.playlist);
		startService(serviceIntent);
	}

	/** Clears the pending track info lookup. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		// Resets the stored scroll offset of the info dialog text to the top.
		trackInfoScrollY = 0;
	}

	/** Clears the item whose track info is pending. */
	void clearTrackInfoItem() {
		pendingTrackInfoItem = null;
	}

	/** Matches the cache's entries to the files and to the service, once both lists are there. */
	private void startCacheSync() {
		// Runs only when both the cache service and the playlist exist; the activity is set on the
		// task before execute because doInBackground reads it.
		if (audioCacheService != null && playlist != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Stops the blink and forces the clock visible, so a stop in the hidden half of the blink does
	 * not leave it blank.
	 */
	private void stopTimeBlink() {
		if (this.blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False without a bound cache service or for a null or empty path; otherwise the result is
	 * whether the file exists on disk.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * track is not a live stream and, for ringtones, the device has telephony; only then is
	 * SetRingtoneService started with the item, folder and type.
	 */
	private void setAsSound(int currentIndex, int type) {

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		} else {
			AudioItem currentItem = null;
			if (this.playlist.isValidIndex(currentIndex)) {
				currentItem = playlist.getItem(currentIndex);
			}

			if (currentItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			} else {
				String folder = this.playlist.folder;

				if (currentItem.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;

				} else if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {

					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;

				} else {
					Intent intent = new Intent(Audio472488.this, SetRingtoneService.class);
					intent.putExtra("com.callerio.exolyricswallpaper.SetRingtoneService.AUDIO_ITEM", currentItem);
					intent.putExtra("com.callerio.exolyricswallpaper.SetRingtoneService.AUDIO_FOLDER", folder);
					intent.putExtra("com.callerio.exolyricswallpaper.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private static String getEventName() {
		return "audio_event";
	}

	/**
	 * Applies the mode to the service, the playlist, the indicator and the saved preference;
	 * commit writes synchronously, and a null or empty message, as from the options menu, shows no
	 * toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * OFF shows the repeat icon in the dim color, ONE_TRACK the repeat-one icon in the main color
	 * and ALL_TRACKS the repeat icon in the main color; the color filter set at the end decides
	 * the tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {

		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator == null) {
			return;
		}

		int color;
		switch (repeatMode) {
		case OFF:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = repeatColor;
			break;
		case ONE_TRACK:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = shuffleColor;
			break;
		case ALL_TRACKS:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
			color = shuffleColor;
			break;
		default:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = repeatColor;
			break;
		}

		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save it
	 * afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {

		Intent serviceIntent = new Intent("com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio472488_PlaylistManager.class);

		// The list built here has folder, modes and id but no tracks; it is stored as the
		// manager's last playlist before the EXPAND intent starts.
		Playlist dynamicList = null;
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.folder = "Audio472488/playlist_902040_548182_472488";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		dynamicList = builder.build();
		Audio472488_PlaylistManager.setLastPlaylist(dynamicList);

		int filesResId = R.array.Audio472488_track_files;
		serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILES_RES_ID", filesResId);

		int titlesResId = R.array.Audio472488_track_titles;
		serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.TITLES_RES_ID", titlesResId);

		int descriptionsResId = R.array.Audio472488_track_descriptions;
		serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);

		int typesResId = R.array.Audio472488_track_types;
		serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);

		String filename = "Audio472488_playlist.json";
		serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME", filename);

		serviceIntent.putExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAnimation();
	}

	/**
	 * Binds the current playlist to the list view, restarts the cache sync, restores the saved
	 * scroll row and then handles pending auto-play.
	 */
	private void refreshTrackList() {

		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter; later calls only swap its playlist, keeping the
		// adapter and its listeners.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new TrackListAdapter(this, (ItemClickListener) this, (TrackListAdapter.ContextMenuListener) this, playlist, R.layout.audio_list_row_audio472488);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		// Restore the saved list position.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			// The intent row plays only when the service is stopped, or paused on another list; it
			// is consumed in every case, so it never plays twice.
			if (autoPlayTrackIndex >= 0) {
				boolean isTheCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(autoPlayTrackIndex);
				} else if (audioService.isPaused() && !isTheCurrentPlaylist) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isTheCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrackAt(0);
				} else if (audioService.isPaused() && !isTheCurrentPlaylist) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Points the new playlist at the service's current track and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.resetCache();
			// When the service holds this activity's own list instance, the new list keeps its
			// current index; otherwise the service's list must be equivalent to the new one, or
			// the service keeps its list.
			if (!servicePlaylist.isIdenticalTo(this.playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				int playlistIndex = servicePlaylist.getCurrentIndex();
				// If the service's index is missing or points at another item than the one
				// playing, the playing item is searched in the new list, first as an item and then
				// by uri; e.g. a reordered list finds the track at its new row.
				if (playlistIndex == -1 || !AudioItem.same(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						playlistIndex = newPlaylist.indexOf(currentItem);
						if (playlistIndex == -1) {
							playlistIndex = newPlaylist.indexOf(currentItem.uri);
						}
					} else {
						playlistIndex = -1;
					}
				}
				// An index not valid in the new list leaves its current index unchanged.
				if (newPlaylist.isValidIndex(playlistIndex)) {
					newPlaylist.setCurrentIndex(playlistIndex);
				}
			}
			// The new list records the service's playback state whenever the service already had a
			// list.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startMode = 0;
	}

	/**
	 * Handles the playlist manager's load, expand, save and error broadcasts for this activity's
	 * playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				boolean isTheCurrentPlaylist = false;
				if (Audio472488.this.audioService != null) {
					Playlist ourExistingPlaylist = Audio472488.this.playlist;
					Playlist theirExistingPlaylist = Audio472488.this.audioService.getPlaylist();
					// Decided before the new list replaces the old one: true when the service has
					// no list or plays one equivalent to ours.
					if (theirExistingPlaylist == null || theirExistingPlaylist.isSameAs(ourExistingPlaylist)) {
						isTheCurrentPlaylist = true;
					}
				}

				final RepeatMode repeatMode = getRepeatMode();
				final PlaylistMode shuffleMode = getShuffleMode();

				// The loaded list is taken from the manager's static last playlist, not from the
				// broadcast.
				Playlist playlist = Audio472488_PlaylistManager.getLastPlaylist();
				if (playlist != null) {
					Audio472488.this.playlist = playlist;
					// Saved modes override whatever the loaded list stored.
					Audio472488.this.playlist.repeatMode = repeatMode;
					Audio472488.this.playlist.playlistMode = shuffleMode;

					syncServicePlaylist(Audio472488.this.playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The freshly loaded list is written back through the manager right away.
					savePlaylist();

					if (isTheCurrentPlaylist) {
						audioService.setPlaylist(Audio472488.this.playlist);
						audioService.startMode = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}

				}

			} else if ("com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved copy could be loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same installation steps as a load, but without saving or refreshing the player
				// UI, and the refresh animation ends even when no list is available.
				boolean isTheCurrentPlaylist = false;
				if (Audio472488.this.audioService != null) {
					Playlist ourExistingPlaylist = Audio472488.this.playlist;
					Playlist theirExistingPlaylist = Audio472488.this.audioService.getPlaylist();
					if (theirExistingPlaylist == null || theirExistingPlaylist.isSameAs(ourExistingPlaylist)) {
						isTheCurrentPlaylist = true;
					}
				}

				final RepeatMode repeatMode = getRepeatMode();
				final PlaylistMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio472488_PlaylistManager.getLastPlaylist();
				if (playlist != null) {
					Audio472488.this.playlist = playlist;
					Audio472488.this.playlist.repeatMode = repeatMode;
					Audio472488.this.playlist.playlistMode = shuffleMode;

					syncServicePlaylist(Audio472488.this.playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isTheCurrentPlaylist) {
						audioService.setPlaylist(Audio472488.this.playlist);
						audioService.startMode = 0;
					}
				}

				hideRefreshAnimation();

			} else if ("com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.callerio.exolyricswallpaper.PlaylistManager.extra.STATUS");
				if (statusName != null) {

					// The status extra must be an exact PlaylistStatus name; valueOf throws
					// on any other string. Only ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Loading and saving errors leave the screen unchanged; only an expansion
					// error stops the refresh animation.
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAnimation();
						return;

					default:
						return;
					}
				}
			}
		}

	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, e.g. title "Song", artist
	 * "A" and album "B" give "Song (A, B)"; a track without a title uses its uri, a titled web uri
	 * track gets its uri appended, and the result is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem streamObj) {

		String trackTitle = "";
		if (streamObj != null) {
			trackTitle = streamObj.title;
			if (trackTitle == null || trackTitle.length() == 0) {
				String text = "";
				if (streamObj.uri != null && streamObj.uri.length() > 0) {
					text = streamObj.uri;
				}

				trackTitle = text;
			} else {

				String trackArtist = streamObj.artist;
				String trackAlbum = streamObj.album;
				String trackYear = streamObj.year;

				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += trackArtist;
						if (hasAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}

				if (streamObj.isWebUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += streamObj.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	void showTrackInfo(final AudioItem item, final LoadResult stats) {

		// The lookup state is cleared before posting, so a new lookup can start once this one has
		// reported.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			// The dialog work is posted to the main handler, which lets the stream listener call
			// this method from wherever it runs.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_GET_TRACK_INFO);

					String trackInfo = "";
					// Statistics are shown only for a non-null stats object that is not the
					// LoadResult.empty() reference.
					if (stats != null && stats != LoadResult.empty()) {

						String lineBreak = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A nonzero serverStatus shows the online text; listeners, peak, maximum
						// and bitrate follow, one per line.
						trackInfo = getString((stats.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
							getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineBreak +
							getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineBreak +
							getString(R.string.metadata_max_listeners, stats.maxListeners) + lineBreak +
							getString(R.string.metadata_bitrate, stats.bitrate);

					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = trackInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Stream info has no artist, album or year, so those sections are hidden and
					// only the description is kept.
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null uri or for the uri that failed last; any other uri is worth querying.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		if (uri == null) {
			return false;
		}

		if (uri.equals(lastBadHtml)) {
			return false;
		}

		return true;
	}

	/**
	 * Before Android M no runtime check exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWrite = false;
			}
		}
		return canWrite;
	}

	/**
	 * Records the request, then asks the user to open the system write-settings screen for this
	 * package; cancel and the negative button clear the request, and the result comes back in
	 * onActivityResult.
	 */
	private void requestWriteSettingsPermission(int type, int listId) {
		pendingType = type;
		pendingIndex = listId;

		String title = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingType = -1;
					pendingIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.callerio.exolyricswallpaper"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};

		showConfirmDialog(title, listener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result code is ignored; the permission is checked again and, if granted, the stored
		// request continues to the storage step.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the request; when storage permission is missing, either a rationale dialog or the
	 * system prompt follows, with pendingType as the request code; when it is granted, the sound
	 * is set at once and the request is cleared.
	 */
	private void requestStoragePermission(int type, int listId) {
		pendingType = type;
		pendingIndex = listId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain why the permission is needed before requesting it.
				String title = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio472488.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				showConfirmDialog(title, listener, cancelListener);

			} else {

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
			}

		} else {

			switch (type) {
			case 1:
				setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// Pending permission requests are one-time.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or outside
	 * taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Empty messages are skipped; the shared toast is reused and its text replaced.
	 */
	private void showToast(String message) {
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

	/**
	 * Looks up and caches the clock view on first use; without the view the call does nothing.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even if the title view is missing, so the saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing and while the service plays this list; every
		// other case shows play.
		if (playing && isPlayingPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With -1 the main tint comes from the toolbar theme's text color, and without a toolbar theme
	 * the previous tint stays; the dim tint is then derived from it. Transport buttons, title and
	 * times get the main tint, the shuffle and repeat indicators the dim one.
	 */
	private void applyThemeColors(int foregroundColor) {

		if (foregroundColor == -1) {
			int toolbar = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbar != 0) {
				foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar));
				shuffleColor = foregroundColor;
			}
		} else {
			shuffleColor = foregroundColor;
		}

		repeatColor = shuffleColor;
		int toolbar = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbar != 0) {
			repeatColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar), shuffleColor);
		}

		ImageView indicator = null;

		indicator = (ImageView) findViewById(R.id.play);
		if (indicator != null) {
			indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView) findViewById(R.id.pause);
		if (indicator != null) {
			indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = null;
		text = ((TextView) findViewById(R.id.track_title));
		if (text != null) {
			text.setTextColor(shuffleColor);
		}
		text = ((TextView) findViewById(R.id.time_current));
		if (text != null) {
			text.setTextColor(shuffleColor);
		}

		indicator = (ImageView) findViewById(R.id.prev);
		if (indicator != null) {
			indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView) findViewById(R.id.next);
		if (indicator != null) {
			indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(shuffleColor);
		}
	}

	/**
	 * Moves the playlist cursor first, so even when the service is missing the list shows the
	 * chosen row as current.
	 */
	private void playTrackAt(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem nextItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (nextItem == null || audioService == null) {
			return;
		}

		// The service is given this list each time, so the TRACK_INDEX in the intent refers to
		// rows of this list.
		audioService.setPlaylist(playlist);
		audioService.startMode = 0;
		audioService.setKeepAlive(false);

		Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		i.putExtra("com.callerio.exolyricswallpaper.extra.TRACK_INDEX", index);
		startService(i);

		trackTitleView = null;

		// Without a live connection the same play intent is also used to bind, and
		// onServiceConnected refreshes the UI once it arrives.
		if (this.serviceBound) {
			refreshPlayerUi();

		} else {
			this.serviceBindRequested = true;
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private boolean isVoiceCapable() {
		// Devices without telephony (tablets, wifi-only) report PHONE_TYPE_NONE.
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		// Without a TelephonyManager the device is treated as voice capable.
		return true;
	}

	/**
	 * True only when the service is bound and its list is equivalent to this activity's list; most
	 * UI updates depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}


    /**
     * Repeat and shuffle modes are stored in this named file, apart from the activity's own
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.callerio.exolyricswallpaper.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode mode = null;
		if (prefs != null) {
			// The default name is OFF; a stored name that is not a RepeatMode makes valueOf throw,
			// and the fallbacks below are reached only without preferences.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			} else if (audioService != null) {
				return audioService.getRepeatMode();
			}
			return RepeatMode.OFF;
		}
		return mode;
    }

    private PlaylistMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		PlaylistMode mode = null;
		if (prefs != null) {
			// Same rule as getRepeatMode, with SEQUENTIAL as the default.
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.playlistMode;
			} else if (audioService != null) {
				return audioService.getPlaylistMode();
			}
			return PlaylistMode.SEQUENTIAL;
		}
		return mode;
    }

    private void setShuffleMode(PlaylistMode mode, String statusMessage) {

		if (playlist != null) {
			playlist.playlistMode = mode;
			// Switching to shuffle reshuffles this list each time the mode is set.
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				// The service's list is shuffled separately only when it does not share this
				// list's order.
				if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
    }

	private void updateShuffleIndicator(PlaylistMode shuffleMode) {

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator == null) {
			return;
		}

		int color;
		// SHUFFLE keeps the current icon and uses the main tint; SEQUENTIAL and other modes set
		// the shuffle icon in the dim tint.
		switch (shuffleMode) {
		case SEQUENTIAL:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = repeatColor;
			break;
		case SHUFFLE:
			color = shuffleColor;
			break;
		default:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = repeatColor;
			break;
		}

		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void savePosition() {

		if (layoutManager == null) {
			return;
		}

		// The first fully visible row is saved; -1, as for an empty list, becomes 0, which
		// refreshTrackList later scrolls to.
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == -1) {
			firstVisibleItem = 0;
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}

		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putInt("listIndex", firstVisibleItem);
			if (playlist != null) {
				// The player state and current index are saved with the row only when a playlist
				// exists.
				editor.putString("playerState", playlist.playerState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}

			editor.commit();
		}
	}

}
