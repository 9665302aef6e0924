/*
 * Abstract Robolectric test base that runs one shared set of playlist-screen scenarios against
 * whichever activity a subclass returns from screen(): loading and refreshing the list, playback
 * controls, shuffle and repeat, track info, ringtone and alarm sounds, sharing and the download
 * cache. Before each test, start() gives every fake media source a 3000 ms duration, mounts
 * storage, clears the static cache map and creates a fresh ServiceHost and local MediaServer;
 * stop() shuts the server after it. Helpers open the screen, lay out rows, click or pick
 * context-menu items and then call host.run(), so that what the screen started is handled before
 * anything is asserted. Work done in the background is awaited by polling the main looper in 10 ms
 * steps.
 */
package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** The jobs that every song screen offers, run by each screen's test against its own playlist. */
@RunWith(RobolectricTestRunner.class)
public abstract class SongScreenTest {

    /**
     * Prefix of intent extra keys; joined with TRACK_INDEX when a test starts the other list's
     * playback straight on the service.
     */
    static final String EXTRA = "com.callerio.exolyricswallpaper.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in start() and again when a test acts out a new process, so each test works with
     * services of its own.
     */
    ServiceHost host;
    /**
     * Local HTTP server that the web and live-stream rows point at; tests add routes with serve(),
     * and one test stops it and starts a new one.
     */
    MediaServer server;

    @Before
    public void start() throws Exception {
        // Every data source reports a 3000 ms duration, which is why the total time later reads
        // 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        // Mounted is the starting state; soundsThatCannotBeSetAreToldWhy unmounts it to reach the
        // no-storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a new process: no cache map is held yet
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        host = new ServiceHost(app);
        server = MediaServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The activity class under test; its simple name also names the saved playlist file, the old
     * per-screen cache index and the song's URL path.
     */
    abstract Class<? extends AndromoActivity> screen();

    ActivityController<? extends AndromoActivity> open(Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible; a null
        // intent gives a plain launch.
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screen(), intent).setup();
        // Runs the work the screen started while opening, such as loading or expanding the
        // playlist, so the list is filled when this returns.
        host.run();
        return controller;
    }

    /**
     * Rows are found through the layout manager, which only knows children that are laid out, so
     * the list is measured and laid out first.
     */
    static View row(AndromoActivity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Exact specs give the list a size without a window; findViewByPosition returns null for a
        // position that is not laid out, so the frame must be tall enough for the rows the tests
        // reach, up to position 4.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String text(AndromoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Runs the host after the click, so any service command the click sent is handled before the
     * test reads state.
     */
    void click(AndromoActivity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Chooses the context-menu item with that title on the row, then runs the host for the command
     * it sends.
     */
    void pick(AndromoActivity screen, int position, String title) {
        ContextMenus.pick(screen, row(screen, position), title);
        host.run();
    }

    /** Runs the main looper until a lookup in the background has shown its dialog. */
    static Dialog awaitDialog(String title) throws InterruptedException {
        // Matches the start of the title view, so a title that carries more text after the
        // expected one still counts.
        return awaitDialog(R.id.title_text, title);
    }

    /** Runs the main looper until the track info dialog shows the text in the view. */
    static Dialog awaitDialog(int view, String text) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep, roughly five seconds, before the test fails.
        for (int i = 0; i < 500; i++) {
            // Idling first lets results posted from the lookup thread reach the main looper and
            // show their dialog.
            ServiceHost.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog may be one without this view; that case keeps waiting.
            TextView shown = dialog == null ? null : (TextView) dialog.findViewById(view);
            // A dialog from an earlier lookup stays the latest until a new one is shown, so it
            // must also be showing and hold the expected text.
            if (shown != null && dialog.isShowing() && shown.getText().toString().startsWith(text)) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info with " + text);
    }

    /** The title of the playlist row. */
    static String title(AndromoActivity screen, int position) {
        // Depends on row() having laid out the list; a position that was not laid out gives null
        // and fails here.
        return ((TextView) row(screen, position).findViewById(R.id.track_row_title)).getText().toString();
    }

    /** Whether the screen offers its tracks as ringtone, notification and alarm sounds. */
    boolean offersSounds() {
        // Subclasses whose screen has no sound items in its row menu override this to return
        // false.
        return true;
    }

    /** For a screen that offers no sounds: true, and its rows offer none. */
    boolean offersNoSounds(AndromoActivity screen) {
        // All menu titles of the first row joined into one string, which also serves as the
        // failure message.
        String offered = ContextMenus.titles(screen, row(screen, 0));
        // Fails when the menu disagrees with offersSounds(), so a screen cannot skip the sound
        // tests without saying so.
        assertEquals(offered, offersSounds(), offered.contains("Set as"));
        // Callers return early when this is true.
        return !offersSounds();
    }

    /**
     * Closes the track info dialog. Robolectric prepares a managed dialog only when it creates
     * it, where Android prepares it at each showing: the dialog is removed so the next is new.
     */
    static void close(AndromoActivity screen, Dialog dialog) {
        // button1 is the platform id of the positive button.
        dialog.getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
        // 2 is the managed-dialog id of track info; removing it makes the next showing build a new
        // dialog, which awaitDialog then finds.
        screen.removeDialog(2);
    }

    static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Gives null for a hidden view, so a test can assert that a section was left out, such as
        // the stream statistics.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    void select(AndromoActivity screen, int id) {
        // Sends a menu item carrying only the id to the options handler, without inflating the
        // menu.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    @Test
    public void theListIsExpandedSavedAndLoadedBack() {
        // Opened with no intent, the playlist is expanded into five rows and saved under the
        // screen's simple name.
        AndromoActivity first = open(null).get();
        assertEquals(5, ((RecyclerView) first.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath(screen().getSimpleName() + "_playlist.json").exists());

        // a saved list less than a day old is loaded, not expanded again
        AndromoActivity second = Robolectric.buildActivity(screen()).setup().get();
        // On this second opening the next service started is a load, not an expand.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.LOAD"));
        // host.run() returns the intents it handled; none of them may be an expand.
        for (Intent ran : host.run()) {
            assertFalse(ran.getAction(), String.valueOf(ran.getAction()).endsWith("action.EXPAND"));
        }
        // Both screens show the same title for row 2, so the loaded list matches the saved one.
        assertEquals(title(first, 2), title(second, 2));

        // refresh expands it again, with the spinner turning meanwhile
        MenuItem refresh = ReflectionHelpers.getField(second, "refreshMenuItem");
        second.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Already expanded before the host runs, so the spinner shows while the expand is still
        // pending.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        host.run();
        // Collapsed again once the expand has been handled.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aTapPlaysAndTheControlsFollowThePlayer() {
        AndromoActivity screen = open(null).get();
        row(screen, 0).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Track One", text(screen, R.id.track_title));
        // The 3000 ms from the media info provider, shown as minutes and seconds.
        assertEquals("0:03", text(screen, R.id.time_total));
        // While playing, the play button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", ((TextView) row(screen, 0).findViewById(R.id.track_row_status)).getText().toString());
        // The current time must use the text colour of the toolbar theme, resolved here the same
        // way from the screen's theme attribute.
        assertEquals(ThemeUtils.getTextColor(ThemeUtils.getThemedContext(screen, ThemeUtils.getAttributeResourceId(screen, R.attr.toolbar_theme))),
                ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor());

        click(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // the time blinks while paused
        View time = screen.findViewById(R.id.time_current);
        // Index 0 records a visible state and index 1 a hidden one.
        boolean[] seen = new boolean[2];
        // Four 500 ms steps cover two seconds of the paused state, and both visible and hidden
        // must be seen in them.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen[time.getVisibility() == View.VISIBLE ? 0 : 1] = true;
        }
        assertTrue(seen[0] && seen[1]);

        click(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        // Resuming must leave the time visible, whatever phase the blink was in.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(screen, R.id.next);
        assertEquals(title(screen, 1), text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Track One", text(screen, R.id.track_title));
        // Seeks on the service itself; idle() lets the update reach the screen, where 2000 ms
        // reads 0:02.
        host.audio.seekTo(2000);
        ServiceHost.idle();
        assertEquals("0:02", text(screen, R.id.time_current));
        // Stop comes from the options menu, and afterwards the title is cleared.
        select(screen, R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreToldAndKept() {
        AndromoActivity screen = open(null).get();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle is kept under PLAYLIST_MODE in the activity's shared preferences, read back here
        // by their name.
        assertEquals("SHUFFLE", app.getSharedPreferences("com.callerio.exolyricswallpaper.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Three taps step repeat through current song, all songs and off, each told by a toast.
        String[] said = new String[3];
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.indicator_repeat);
            said[i] = ShadowToast.getTextOfLatestToast();
        }
        assertEquals("[Repeating the current song, Repeating all songs, Repeat is off]", Arrays.toString(said));
        // The menu sets the mode directly; playing a row afterwards gives the stored mode to the
        // service.
        select(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.callerio.exolyricswallpaper.AudioActivity", 0).getString("REPEAT_MODE", null));
        row(screen, 4).performClick();
        host.run();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    }

    @Test
    public void anotherListPlayingLeavesTheScreenAlone() {
        AndromoActivity screen = open(null).get();
        // The service gets its own two-track list and plays the second track, with no part played
        // by the screen.
        host.audio.setPlaylist(PlaylistTest.tracks("other", 2));
        host.audio.onStartCommand(new Intent(host.audio.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1), 0, 1);
        host.run();
        assertTrue(host.audio.isPlaying());
        // The title keeps its placeholder, since the playing list is not the screen's.
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void theAutoPlayTrackPlaysThatRow() {
        // AutoPlayTrack names row 2, which plays as soon as the screen opens.
        AndromoActivity screen = open(new Intent().putExtra("AutoPlayTrack", 2)).get();
        assertEquals(title(screen, 2), host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatistics() throws Exception {
        ActivityController<? extends AndromoActivity> controller = open(null);
        AndromoActivity screen = controller.get();
        // every asset read through a file descriptor is known to Robolectric as "asset"
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        pick(screen, 0, "Track info");
        Dialog asset = awaitDialog(R.id.artist_text, "Tagged Artist");
        close(screen, asset);

        // Row 3 points at the local server; its metadata is keyed by the data source built from
        // that URL with empty headers.
        String song = "http://localhost:8089/" + screen().getSimpleName() + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song, new java.util.HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song, new java.util.HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        pick(screen, 3, "Track info");
        Dialog web = awaitDialog(R.id.artist_text, "An Artist");
        assertEquals("An Artist", shown(web, R.id.artist_text));
        assertEquals("2015", shown(web, R.id.year_text));
        close(screen, web);

        // Row 4 is a live stream; its statistics come from /7.html, whose comma-separated body the
        // dialog turns into the listener counts and song title asserted below.
        server.serve("/7.html", "text/html", "<html><body>3,1,10,100,2,128,Live Song</body></html>");
        pick(screen, 4, "Track info");
        Dialog live = awaitDialog("Live Radio");
        assertTrue(shown(live, R.id.title_text).endsWith("Live Song"));
        assertTrue(shown(live, R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));

        // the dialog is shown again after the screen is recreated
        controller.recreate();
        host.run();
        // Taken without waiting, so the dialog must already be showing again once the host has run
        // after recreate().
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertTrue(shown(again, R.id.title_text).endsWith("Live Song"));
    }

    @Test
    public void aStreamWithoutStatisticsIsNotAskedAgain() throws Exception {
        final AndromoActivity screen = open(null).get();
        // With the server down, the statistics lookup for the live row fails.
        server.stop();
        pick(screen, 4, "Track info");
        // the lookup has ended once its progress dialog (3) is removed; Robolectric's removeDialog
        // does not dismiss it, as Android's does
        await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                // dialogForId is the shadow's private map of managed dialogs, read by reflection.
                java.util.Map<?, ?> dialogs = ReflectionHelpers.getField(shadowOf(screen), "dialogForId");
                return !dialogs.containsKey(3);
            }
        });
        Dialog shown = ShadowDialog.getLatestDialog();
        // The failed lookup may end with the track info dialog or with some other one; only the
        // track info case is checked and closed.
        if (shown.findViewById(R.id.title_text) != null) {
            assertNull(shown(shown, R.id.shoutcast_text));
            close(screen, shown);
        }
        // The page is served again, yet the next lookup must still show no statistics, since the
        // failure is remembered.
        server = MediaServer.start().serve("/7.html", "text/html", "<html><body>3,1,10,100,2,128,Live Song</body></html>");
        pick(screen, 4, "Track info");
        assertNull(shown(awaitDialog("Live Radio"), R.id.shoutcast_text));
    }

    private void allowWriteSettings(boolean allowed) {
        // Write-settings access is an app op, not a runtime permission, so it is set on the shadow
        // AppOpsManager for this uid and package.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void aTrackBecomesTheRingtoneAfterSettingsAndStorageAreAllowed() {
        FilePathMediaStore store = FilePathMediaStore.install();
        // Denied at first, so setting a ringtone must send the user to the system settings screen.
        allowWriteSettings(false);
        AndromoActivity screen = open(null).get();
        if (offersNoSounds(screen)) {
            return;
        }
        pick(screen, 0, "Set as ringtone");
        // The screen asks first; accepting starts the settings activity for a result.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // Allowed before the result comes back, so the screen moves on to asking for storage, with
        // request code 1.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED; the grant starts SetRingtoneService with type 1
        // and row 0's item.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(1, set.getIntExtra("com.callerio.exolyricswallpaper.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Track One", ((AudioItem) set.getParcelableExtra("com.callerio.exolyricswallpaper.SetRingtoneService.AUDIO_ITEM")).title);

        // the alarm sound, once storage is allowed, goes without asking
        pick(screen, 1, "Set as alarm sound");
        // FilePathMediaStore records inserted rows: exactly one, flagged IS_ALARM.
        assertEquals(1, store.rows.size());
        assertTrue(store.rows.get(0).getAsBoolean(android.provider.MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void soundsThatCannotBeSetAreToldWhy() {
        // Settings and storage are both allowed up front, so only the condition under test can
        // refuse.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AndromoActivity screen = open(null).get();
        if (offersNoSounds(screen)) {
            return;
        }
        // Row 4 is the live stream, refused with a toast.
        pick(screen, 4, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // A device with no phone type offers no ringtone item.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(ContextMenus.titles(screen, row(screen, 0)).contains("Set as ringtone"));

        // Unmounted storage is refused before any service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(screen, 0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no storage is available.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sharingSaysWhatIsListenedTo() {
        AndromoActivity screen = open(null).get();
        pick(screen, 0, "Share");
        // From the row menu, the share text uses that row's title.
        assertEquals("Listening to Track One", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(screen, 3).performClick();
        host.run();
        // From the options menu it uses the playing track, a web song whose URL is appended.
        select(screen, R.id.share);
        assertEquals("Listening to Web Song http://localhost:8089/" + screen().getSimpleName() + "/song.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aStorageRequestIsExplainedFirstAndMayBeDeclined() {
        allowWriteSettings(true);
        // With a rationale due, the screen explains before it asks.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        AndromoActivity screen = open(null).get();
        if (offersNoSounds(screen)) {
            return;
        }
        pick(screen, 0, "Set as notification sound");
        AlertDialog explained = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), ((TextView) explained.findViewById(android.R.id.message)).getText().toString());
        // Declining must leave no permission request behind.
        explained.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ServiceHost.idle();
        assertNull(shadowOf(screen).getLastRequestedPermission());

        pick(screen, 0, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
        // Accepting requests storage with code 2 for this choice, where the ringtone path above
        // used 1.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    /**
     * URL of row 3's song on the local server, which is also the key the cache uses.
     */
    String song() {
        return "http://localhost:8089/" + screen().getSimpleName() + "/song.mp3";
    }

    /** Runs the main looper until the condition holds, for work done in the background. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times, 10 ms apart; the final assert reports a condition that never
        // became true.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            ServiceHost.idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void aDownloadIsKeptPlayedFromItsFileAndDeleted() throws Exception {
        // A short body served as the song; its length is compared with the saved file.
        server.serve("/" + screen().getSimpleName() + "/song.mp3", "audio/mpeg", "ID3 placeholder song");
        AndromoActivity screen = open(null).get();
        pick(screen, 3, "Download and play");
        // Final so that the wait below can read its state from the callback.
        final CacheItem kept = host.cache.getCacheItem(song());
        assertTrue(kept.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, kept.state);
        assertEquals("ID3 placeholder song".length(), new java.io.File(kept.fileName).length());
        assertEquals("Web Song", host.audio.getCurrentItem().title);
        // Played from the downloaded file, not streamed.
        assertTrue(host.audio.isPlaying() && !host.audio.isStreaming());
        // The shared cache index is written to the app's file storage.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // asked again, the song in the cache is not fetched and nothing is left downloading
        assertTrue(host.cache.download(song()));
        assertTrue(shadowOf(host.cache).isForegroundStopped());

        // Stopped first, so the file is no longer playing when it is deleted.
        pick(screen, 3, "Stop");
        // the cache service may go before the file is deleted
        ContextMenus.pick(screen, row(screen, 3), "Delete download");
        // Destroyed right after the delete is sent; the wait below shows the deletion still
        // finishes.
        host.cache.onDestroy();
        await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !kept.cached;
            }
        });
        assertFalse(new java.io.File(kept.fileName).exists());
        // A deleted download goes back to READY.
        assertEquals(CacheItem.CacheState.READY, kept.state);
    }

    @Test
    public void aSavedIndexIsLoadedBackAndALostFileForgotten() throws Exception {
        server.serve("/" + screen().getSimpleName() + "/song.mp3", "audio/mpeg", "ID3 placeholder song");
        AndromoActivity screen = open(null).get();
        // Download without playing: the row's status turns to Downloaded.
        pick(screen, 3, "Download");
        assertEquals("Downloaded", ((TextView) row(screen, 3).findViewById(R.id.track_row_status)).getText().toString());
        // The path recorded in the index, compared again after the reload.
        final String file = host.cache.getCachePath(song());

        // a new process loads the index; the file is gone by then
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // The delete must succeed, or the test would not cover a lost file.
        assertTrue(new java.io.File(file).delete());
        host = new ServiceHost(app);
        final AndromoActivity again = open(null).get();
        // The reloaded index names the same path before the background check runs.
        assertEquals(file, host.cache.getCachePath(song()));
        await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check then finds the file gone and clears cached.
                return !host.cache.getCacheItem(song()).cached;
            }
        });
        // The row offers the download again.
        assertTrue(ContextMenus.titles(again, row(again, 3)).contains("Download and play"));
    }

    @Test
    public void theOldIndexOfTheScreenIsMergedOnceAndDeleted() throws Exception {
        // Old per-screen index, named after the activity.
        String old = screen().getSimpleName() + "_cache.dat";
        java.io.FileOutputStream out = app.openFileOutput(old, 0);
        // One entry, for a URL of its own, in the JSON form the cache reads.
        out.write("{\"http://localhost:8089/old.mp3\":{\"cached\":false,\"fileName\":\"\",\"state\":\"QUEUED\",\"progress\":0}}".getBytes("UTF-8"));
        out.close();
        open(null);
        // The old entry is known to the cache right after opening.
        assertTrue(host.cache.isDownloaded("http://localhost:8089/old.mp3"));
        await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The old file is deleted in the background.
                return !app.getFileStreamPath(screen().getSimpleName() + "_cache.dat").exists();
            }
        });
        // A flag keyed by the old file name marks the merge as done, so it is not repeated.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + old, false));
    }

    @Test
    public void refusedFailedAndCancelledDownloadsKeepNoFile() {
        // The server answers with HTML instead of audio, so the download is refused.
        server.serve("/" + screen().getSimpleName() + "/song.mp3", "text/html", "<html>no song</html>");
        AndromoActivity screen = open(null).get();
        final java.util.List<String> errors = new java.util.ArrayList<String>();
        // Records the message and file extras of each error broadcast; exactly one entry is
        // expected.
        IntentFilterReceiver.listen(app, "example.exolyricswallpaper.AudioCache.broadcast.ERROR", errors, "example.exolyricswallpaper.extra.ERROR_MESSAGE", "example.exolyricswallpaper.extra.FILE");
        pick(screen, 3, "Download");
        assertEquals(CacheItem.CacheState.ERROR, host.cache.getCacheItem(song()).state);
        // No partial file is left at the cache path.
        assertFalse(new java.io.File(host.cache.getCachePath(song())).exists());
        assertEquals("[Unable to download " + song() + " " + song() + "]", errors.toString());

        server.serve("/" + screen().getSimpleName() + "/song.mp3", "audio/mpeg", "ID3 placeholder song");
        // Picked without running the host, so the download stays QUEUED and can be cancelled
        // before it runs.
        ContextMenus.pick(screen, row(screen, 3), "Download");
        assertEquals(CacheItem.CacheState.QUEUED, host.cache.getCacheItem(song()).state);
        pick(screen, 3, "Cancel download");
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getCacheItem(song()).state);
        // A cancelled download keeps no file either.
        assertFalse(new java.io.File(host.cache.getCachePath(song())).exists());
    }

    @Test
    public void aRowIsPlayedPausedRewoundAndStoppedFromItsMenu() {
        AndromoActivity screen = open(null).get();
        pick(screen, 1, "Play");
        assertEquals(title(screen, 1), host.audio.getCurrentItem().title);
        // Moves the position off zero, so the rewind has something to reset.
        host.audio.seekTo(2000);
        pick(screen, 1, "Pause");
        assertTrue(host.audio.isPaused());
        pick(screen, 1, "Rewind");
        assertEquals(0, host.audio.getPosition());
        pick(screen, 1, "Resume");
        assertTrue(host.audio.isPlaying());
        pick(screen, 1, "Stop");
        assertTrue(host.audio.isStopped());
    }
}
