/*
 * Runs each of the four playlist manager services by calling onHandleIntent directly. Each run's
 * local broadcasts are reduced to strings of the action suffix plus any STATUS extra, so a whole
 * outcome compares in one assertion. The manager classes, their action prefix and their static
 * playlist accessors are reached by reflection from the names in MANAGERS, so the same steps run
 * for every screen. One test takes a saved file through not found, expand-and-save, load, and a
 * stale load. The other writes the shared status preference and sends a cancel, then checks the
 * status tests and the error broadcasts.
 */
package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The four playlist managers: load, stale load, expand and save, cancel, and their status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key the managers read and put; STATUS, FILENAME, PLAYLIST_ID and the
     * resource id keys are appended to it.
     */
    private static final String EXTRA = "com.callerio.exolyricswallpaper.PlaylistManager.extra.";
    /** Each screen, and the static setter and getter of its manager's playlist. */
    private static final String[][] MANAGERS = {
        { "Audio472430", "setCurrentPlaylist", "getCurrentPlaylist" },
        { "Audio472488", "setLastPlaylist", "getLastPlaylist" },
        { "Audio472489", "setLoadedPlaylist", "getLoadedPlaylist" },
        { "Audio472492", "setLoadedPlaylist", "getLoadedPlaylist" },
    };

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so listen registers on a new LocalBroadcastManager, not on the
     * process-wide one that still holds receivers from earlier tests.
     */
    @org.junit.Before
    public void freshBroadcasts() {
        ServiceHost.freshBroadcasts();
    }
    /**
     * Filled by every receiver that listen registers and emptied by handle before each run; the
     * first test also reads its first intent after a load.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    /**
     * Registers a receiver for the five broadcast actions under one manager's prefix; it stays
     * registered for the rest of the test, so it hears every later run of that manager.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches only if every category it carries is in the filter, so adding DEFAULT
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs one intent through the manager and returns the broadcasts it sent. */
    private List<String> handle(IntentService manager, String prefix, Intent intent) {
        // Cleared first so the returned list holds only this run's broadcasts.
        broadcasts.clear();
        // onHandleIntent is protected, so it is called by reflection; the work runs on the calling
        // thread, not on the service's worker thread.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // LocalBroadcastManager delivers through a handler on the main looper, so the queue is
        // drained before the receivers have added anything.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<String>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Example: the prefix plus "broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND"
            // becomes "PLAYLIST_NOT_LOADED NOT_FOUND"; without a STATUS extra only the suffix is
            // kept.
            sent.add(broadcast.getAction().substring(prefix.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
        }
        return sent;
    }

    /**
     * Finds an array resource id by name; getIdentifier gives 0 when no such resource exists.
     */
    private static int array(Context context, String name) {
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    /**
     * Calls a static status test such as isLoading; the method is looked up with ContextWrapper as
     * its declared parameter type.
     */
    private static boolean status(Class<?> manager, String test, Context context) {
        return (Boolean) ReflectionHelpers.callStaticMethod(manager, test, ReflectionHelpers.ClassParameter.from(ContextWrapper.class, context));
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        for (String[] names : MANAGERS) {
            String screen = names[0];
            // The class name is the screen name plus _PlaylistManager, for example
            // Audio472430_PlaylistManager.
            Class<? extends IntentService> type = Class.forName("com.callerio.exolyricswallpaper." + screen + "_PlaylistManager").asSubclass(IntentService.class);
            // Every action and broadcast name for this manager is built from this prefix.
            String prefix = ReflectionHelpers.callStaticMethod(type, "getActionPrefix");
            // Each screen gets its own file, so one screen's saved list is never read by the next.
            String file = screen + "_test.json";
            listen(prefix);
            // One created instance serves every run of this loop pass.
            IntentService manager = Robolectric.buildService(type).create().get();

            // Kept for the last step, where this intent is expected to load the two-day-old file
            // that the hand-built LOAD intent rejects as STALE.
            Intent load = ReflectionHelpers.callStaticMethod(type, "createLoadIntent", ReflectionHelpers.ClassParameter.from(Context.class, app),
                    ReflectionHelpers.ClassParameter.from(String.class, file));
            // Nothing has been saved under this name yet, so the load reports NOT_FOUND.
            assertEquals(screen, "[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(manager, prefix, load).toString());

            // Only the id, title and description are set; the EXPAND run fills in the tracks from
            // the screen's four arrays, and the id and title are checked after it.
            Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(app);
            empty.id = screen;
            empty.title = screen + " songs";
            empty.description = "Placeholder songs";
            // The manager expands the playlist it holds, so it is set first; the second test shows
            // that a null one gives ERROR_EXPANDING.
            ReflectionHelpers.callStaticMethod(type, names[1], ReflectionHelpers.ClassParameter.from(Playlist.class, empty.build()));
            // With SAVE_AFTER_EXPANDING true, one run is expected to send EXPANDED and then SAVED,
            // in that order.
            Intent expand = new Intent(prefix + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", array(app, screen + "_track_files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(app, screen + "_track_titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(app, screen + "_track_descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(app, screen + "_track_types"))
                    .putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            assertEquals(screen, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(manager, prefix, expand).toString());
            Playlist expanded = ReflectionHelpers.callStaticMethod(type, names[2]);
            assertEquals(5, expanded.size());
            // the player takes the expanded list, as it takes a loaded one
            assertTrue(expanded == ReflectionHelpers.getStaticField(AudioService.class, "loadedPlaylist"));
            assertEquals(screen, expanded.id);
            assertEquals(screen + " songs", expanded.title);
            // Once the save is reported, the manager must no longer count as saving.
            assertFalse(status(type, "isSaving", app));

            // A hand-built LOAD with only FILENAME, unlike the intent from createLoadIntent.
            List<String> loaded = handle(manager, prefix, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
            assertEquals(screen, "[PLAYLIST_LOADED]", loaded.toString());
            // The loaded broadcast carries the playlist id, which was set to the screen name.
            assertEquals(screen, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist fresh = ReflectionHelpers.callStaticMethod(type, names[2]);
            // The loaded list is a new object whose last track still matches the expanded one.
            assertTrue(fresh.getItem(4).matches(expanded.getItem(4)));
            assertTrue(fresh != expanded);

            // two days old: stale under the one-day default, fine without a limit
            JSONObject json = new JSONObject(Playlist.readText(app.openFileInput(file)));
            // 86400000 ms is one day, so only the timestamp moves back 48 hours and the rest of
            // the saved JSON is written back unchanged.
            json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
            // Mode 0 is MODE_PRIVATE, which replaces the file's contents.
            FileOutputStream out = app.openFileOutput(file, 0);
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            assertEquals(screen, "[PLAYLIST_NOT_LOADED STALE]", handle(manager, prefix, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file)).toString());
            assertEquals(screen, "[PLAYLIST_LOADED]", handle(manager, prefix, load).toString());
        }
    }

    /**
     * Covers the error statuses, the shared status preference, and a cancel that reaches the runs
     * after it.
     */
    @Test
    public void eachManagerReportsItsStatusAndACancel() throws Exception {
        for (String[] names : MANAGERS) {
            Class<? extends IntentService> type = Class.forName("com.callerio.exolyricswallpaper." + names[0] + "_PlaylistManager").asSubclass(IntentService.class);
            String prefix = ReflectionHelpers.callStaticMethod(type, "getActionPrefix");
            listen(prefix);
            IntentService manager = Robolectric.buildService(type).create().get();

            // a manager that is expanding counts as loading and as saving, for every instance
            ReflectionHelpers.callStaticMethod(type, names[1], ReflectionHelpers.ClassParameter.from(Playlist.class, (Playlist) null));
            assertEquals(names[0], "[ERROR ERROR_EXPANDING]", handle(manager, prefix, new Intent(prefix + "action.EXPAND")).toString());
            assertFalse(status(type, "isLoading", app) || status(type, "isSaving", app) || status(type, "isExpanding", app));
            // The status lives in shared preferences named after the prefix without its last
            // character, under the key STATUS; commit writes it at once, so the tests see it with
            // no service running.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
            assertTrue(status(type, "isLoading", app) && status(type, "isSaving", app) && status(type, "isExpanding", app));

            // A SAVE with no file name extra is expected to report ERROR_SAVING.
            assertEquals(names[0], "[ERROR ERROR_SAVING]", handle(manager, prefix, new Intent(prefix + "action.SAVE")).toString());

            // a file that holds no playlist is an error, and the manager is no longer loading
            FileOutputStream out = app.openFileOutput("broken.json", 0);
            out.write("no playlist".getBytes("UTF-8"));
            out.close();
            assertEquals(names[0], "[PLAYLIST_NOT_LOADED ERROR_LOADING]", handle(manager, prefix, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "broken.json")).toString());
            assertFalse(status(type, "isLoading", app));

            // CANCEL goes through onStartCommand, so it takes effect when it arrives, and the LOAD
            // run after it is expected to report CANCELLED_LOADING.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            List<String> cancelled = handle(manager, prefix, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "any.json"));
            assertEquals(names[0], "[ERROR CANCELLED_LOADING]", cancelled.toString());
            // With a two-track playlist set, EXPAND no longer fails for lack of a list and is
            // expected to report CANCELLED_EXPANDING, so the one cancel reaches both later runs.
            ReflectionHelpers.callStaticMethod(type, names[1], ReflectionHelpers.ClassParameter.from(Playlist.class, PlaylistTest.tracks(names[0], 2)));
            assertEquals(names[0], "[ERROR CANCELLED_EXPANDING]", handle(manager, prefix, new Intent(prefix + "action.EXPAND")).toString());
        }
    }
}
