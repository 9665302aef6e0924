/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. onHandleIntent picks the work from the action suffix.
 * LOAD reads a file through a PlaylistLoader. EXPAND rebuilds the last playlist with tracks from
 * string-array resources. SAVE writes the last playlist to a file. Each stage is written by
 * setStatus to a private SharedPreferences file, so the static helpers such as isLoading can read
 * it from any ContextWrapper. The static lastPlaylist carries a result from one intent to the
 * next. Cancels arrive on the main thread in onStartCommand and reach the worker through volatile
 * fields.
 */
package com.callerio.exolyricswallpaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472488_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance. It is set after a successful load, after
	 * an expansion and by setLastPlaylist, and it is read by EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist;

	// accessed from both the main thread and the worker thread and
	// therefore need to be volatile
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * In-memory copy of the latest status. broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * send its name, so setStatus must run before those broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset here, so every later LOAD or EXPAND that this
	 * instance handles ends as a cancel.
	 */
	private volatile boolean cancelled;

	// sends the playlist status broadcasts within the app
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio472488_PlaylistManager()
	{
		super("Audio472488_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent for one file. The max age of 0 turns off the freshness check in
	 * loadPlaylist, which rejects a stored playlist only when the limit is above zero.
	 */
	static Intent createLoadIntent(Context packageContext,
		String filename)
	{
		Intent intent = new Intent(
			Audio472488_PlaylistManager.getActionPrefix() +
			"action.LOAD",
			null, packageContext, Audio472488_PlaylistManager.class);
		intent.putExtra(
			"com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME",
			filename);
		intent.putExtra(
			"com.callerio.exolyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0l);

		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file. A cancelled load sets no
	 * status, so the caller's LOADING remains until it reports the cancel.
	 */
	private Playlist loadPlaylist(String filename, long freshnessInMillis)
	{
		// A new loader replaces the field on each call, so onDestroy and CANCEL only reach the
		// most recent load.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistStore != null)
		{
			try
			{
				// The time is taken before the load, so time spent reading the file does not add
				// to the playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(
					this, filename);

				// a cancelled or failed load yields no playlist
				if (playlistStore.isCancelled() ||
					playlistStore.hasFailed())
				{
					playlist = null;
					if (!playlistStore.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// only use the stored playlist if it isn't older
					// than allowed, as indicated by its timestamp
					long lastModifiedAge = now -
						playlistStore.timestamp;

					// Example: with the 24-hour default of 86,400,000 ms, a timestamp 25 hours old
					// gives an age of 90,000,000, which is over the limit, so the result is STALE.
					// A negative age, from a timestamp in the future, is also stale. A limit of 0
					// accepts any age.
					if (freshnessInMillis > 0l &&
						(lastModifiedAge < 0l ||
						lastModifiedAge > freshnessInMillis))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore.toPlaylist(
							this);
						setStatus(PlaylistStatus.FRESH);

						// notify the audio service that a playlist
						// was loaded
						AudioService.onPlaylistLoaded(
							playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Shared by the actions ("action.LOAD"), the broadcasts ("broadcast.ERROR") and, without its
	 * last character, the preferences file name.
	 */
	public static String getActionPrefix()
	{
		return "com.callerio.exolyricswallpaper.Audio472488.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Only a successful save returns early, after SAVED and
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null &&
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore =
				new Playlist.PlaylistLoader(
				playlist);

			if (playlistStore == null)
			{
				return;
			}

			try
			{
				playlistStore.save(
					this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(
					getActionPrefix() + "broadcast." +
						"PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(
					Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(
					"com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME",
					filename);

				// The broadcast is sent only after SAVED has been committed, so a receiver that
				// reads the status sees the save as finished.
				broadcastManager.sendBroadcast(playlistSavedIntent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The preferences file name is the action prefix without its trailing dot,
	 * "com.callerio.exolyricswallpaper.Audio472488.PlaylistManager". getStatus must use the same
	 * name. commit() writes synchronously, so a static reader sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences sp = getSharedPreferences(
			getActionPrefix().substring(0, getActionPrefix().length() - 1),
			MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status as it is at call time, so callers set the error status first. The filename
	 * and id extras are added only when they are non-null; EXPAND failures pass a null filename.
	 */
	private void broadcastError(String filename,
		String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(
			getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
			"com.callerio.exolyricswallpaper.PlaylistManager.extra.STATUS",
			status.name());

		if (filename != null)
		{
			errorIntent.putExtra(
				"com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME",
				filename);
		}

		if (playlistId != null)
		{
			errorIntent.putExtra(
				"com.callerio.exolyricswallpaper.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper service)
	{
		return getStatus(service) == PlaylistStatus.EXPANDING;
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any context, not only this service. EXPANDING
	 * counts as loading.
	 */
	static boolean isLoading(ContextWrapper service)
	{
		PlaylistStatus status = getStatus(service);

		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, so during an expansion both isLoading and isSaving return
	 * true.
	 */
	static boolean isSaving(ContextWrapper service)
	{
		PlaylistStatus status = getStatus(service);

		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. setStatus stores name() values, which
	 * valueOf turns back into the same constants.
	 */
	private static PlaylistStatus getStatus(
		ContextWrapper service)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = service.getSharedPreferences(
			Audio472488_PlaylistManager.getActionPrefix().substring(0,
			Audio472488_PlaylistManager.getActionPrefix().length() - 1),
			MODE_PRIVATE);

		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onCreate runs before any onHandleIntent, so every broadcast path can use this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// stop the work in progress
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isPending() ||
					playlistStore.isRunning())
				{
					playlistStore.cancelReason =
						Playlist.PlaylistLoader.CancelReason.
						CANCELLED;
				}
			}
		}

		// The builder is cancelled whatever the current status is.
		if (expander != null)
		{
			if (expander.isPending() ||
				expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// prefix with which to prepend all intent-related constants
			final String actionPrefix = getActionPrefix();
			Intent broadcastIntent;

			if ((actionPrefix + "action.LOAD").equals(
				action))
			{
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist;

				final String filename = intent.getStringExtra(
					"com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME");
				// An explicit extra wins. When the extra is absent, the limit is 24 hours,
				// 86,400,000 ms. createLoadIntent always supplies 0.
				final long freshnessInMillis =
					intent.getLongExtra(
					"com.callerio.exolyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24 *
					60 *
					60 *
					1000L);
					// max age defaults to 24 hours

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				// loadPlaylist may already have set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
				// no status at all on a cancel.
				playlist = loadPlaylist(filename, freshnessInMillis);

				// The cancel check comes after loading, so a cancel that arrives mid-load replaces
				// whatever status loadPlaylist set with CANCELLED_LOADING.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// broadcast the loaded playlist to registered receivers
				if (playlist != null)
				{
					// notify anyone interested that a playlist loaded
					if (playlist != null)
					{
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(
							actionPrefix + "broadcast." +
								"PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(
							Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast is sent, so receivers that call
						// getLastPlaylist get this playlist.
						lastPlaylist = playlist;

						playlistLoadedIntent.putExtra(
							"com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME",
							filename);
						playlistLoadedIntent.putExtra(
							"com.callerio.exolyricswallpaper.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
						broadcastManager.sendBroadcast(
							playlistLoadedIntent);

						return;
					}

					return; // only send loaded message on successful load
				}

				// broadcast intent indicating failure to load
				broadcastIntent = new Intent();
				broadcastIntent.setAction(
					actionPrefix + "broadcast." +
						"PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"com.callerio.exolyricswallpaper.PlaylistManager.extra.STATUS",
					status.name());
				broadcastIntent.putExtra(
					"com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME",
					filename);

				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			}
			else if ((actionPrefix + "action.EXPAND").equals(
				action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				String filename;
				// Expansion works on the playlist from the last load, expansion or
				// setLastPlaylist. Without one it fails at once.
				Playlist expandee = lastPlaylist;
				String playlistId = null;
				Playlist expanded = null;

				if (expandee != null)
				{
					playlistId = expandee.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
						null, null);
					return;
				}

				// Each of the four resource-id extras falls back to this 0 when it is absent.
				final int defaultResId = 0;

				int filesResId = intent.getIntExtra(
					"com.callerio.exolyricswallpaper.PlaylistManager.extra.FILES_RES_ID", defaultResId);
				String[] files = null;

				int titlesResId = intent.getIntExtra(
					"com.callerio.exolyricswallpaper.PlaylistManager.extra.TITLES_RES_ID", defaultResId);
				String[] titles = null;

				int descriptionsResId = intent.getIntExtra(
					"com.callerio.exolyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", defaultResId);
				String[] descriptions = null;

				int trackTypesResId = intent.getIntExtra(
					"com.callerio.exolyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", defaultResId);
				String[] trackTypes = null;

				filename = intent.getStringExtra(
					"com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME");

				boolean save = false;

				// A save happens only if SAVE_AFTER_EXPANDING is true and the filename is not
				// empty. A null filename passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				if (!"".equals(filename) &&
					intent.getBooleanExtra(
					"com.callerio.exolyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false))
				{
					save = true;
				}

				// Checked before the builder is created, so a CANCEL that was already received
				// skips the resource reads.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(
						null, expandee.id);
					return;
				}
				else if (expandee != null)
				{
					Resources playlistExpansion =
						getResources();

					if (playlistExpansion != null)
					{
						// build the expanded playlist under the
						// expandee's id and title
						expander =
							new Playlist.PlaylistBuilder(
							expandee.id,
							expandee.title);

						if (expander != null)
						{
							// The four arrays go to addTracks in this order: files, titles,
							// descriptions, track types.
							files = playlistExpansion.
								getStringArray(filesResId);
							titles = playlistExpansion.
								getStringArray(titlesResId);
							descriptions = playlistExpansion.
								getStringArray(descriptionsResId);
							trackTypes = playlistExpansion.
								getStringArray(trackTypesResId);

							// copy shallow members from
							// expandee
							expander.description =
								expandee.description;
							expander.options =
								expandee.options;
							expander.artworkUrl =
								expandee.artworkUrl;
							expander.extras =
								expandee.extras;

							expanded = expander.addTracks(files,
								titles, descriptions,
								trackTypes).build();
						}
					}
				}

				if (expander == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// broadcast intent indicating playlist which failed
					// expansion
					broadcastError(
						null, playlistId);
					return;
				}
				else if (expander.isCancelled())
				{
					// A cancel during building discards any playlist that was built, and
					// lastPlaylist keeps the unexpanded one.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(
						null, playlistId);
					return;
				}

				// broadcast the expanded playlist to registered
				// receivers
				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// notify the audio service that a playlist was
					// expanded
					AudioService.onPlaylistExpanded(
						expanded);

					// notify anyone interested that a playlist was expanded
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(
						actionPrefix + "broadcast." +
							"PLAYLIST_EXPANDED");
					playlistExpandedIntent.addCategory(
						Intent.CATEGORY_DEFAULT);

					// lastPlaylist is replaced before the broadcast, so receivers read the
					// expanded playlist.
					lastPlaylist = expanded;

					playlistExpandedIntent.putExtra(
						"com.callerio.exolyricswallpaper.PlaylistManager.extra.PLAYLIST_ID",
						expanded.id);

					broadcastManager.sendBroadcast(
						playlistExpandedIntent);

					// With save, savePlaylist then replaces the persisted EXPANDED with SAVING,
					// and then with SAVED or ERROR_SAVING.
					if (save)
					{
						savePlaylist(expanded, filename);

						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// broadcast intent indicating playlist which failed
					// expansion
					broadcastError(
						null, playlistId);
				}

				return;
			}
			else if ((actionPrefix + "action.SAVE").equals(
				action))
			{
				// SAVING is set before the inputs are checked. savePlaylist sets it again only
				// when the playlist and filename are usable.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(
					"com.callerio.exolyricswallpaper.PlaylistManager.extra.FILENAME");

				// save the playlist result of the last load/expansion
				savePlaylist(lastPlaylist, filename);

				return;
			}
			else if ((actionPrefix + "action.CANCEL").equals(
				action))
			{
				// cancellation is handled in onStartCommand
				return;
			}
		}
	}

	/**
	 * Runs on the main thread when each start arrives, before the intent is queued. This lets
	 * CANCEL act at once instead of waiting behind the work in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String actionPrefix = getActionPrefix();
			final String action = intent.getAction();

			if ((actionPrefix + "action.CANCEL").equals(
				action))
			{
				// The fields are volatile, so the worker thread sees this flag and the marked
				// loader without further locking.
				cancelled = true;

				if (playlistStore != null)
				{
					playlistStore.cancelReason =
						Playlist.PlaylistLoader.CancelReason.
						CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which again marks a pending or running loader
				// (unless saving) and cancels the builder.
				stopSelf();
			}
		}

		// The super call still queues the CANCEL intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
