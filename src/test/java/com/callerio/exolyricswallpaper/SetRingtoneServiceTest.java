/*
 * Runs SetRingtoneService's onHandleIntent directly for one track and collects the local
 * broadcasts it sends. It then checks the copied file in the public sound folder, the row written
 * to the FilePathMediaStore that each test installs, and the default sound URI that
 * RingtoneManager reports. The cases are an asset track set as two sound types, a web song
 * downloaded from MediaServer, and a web song the server does not serve, which must leave no file
 * and no row.
 */
package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as a ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of the service's extra keys and of its broadcast actions.
     */
    private static final String PREFIX = "com.callerio.exolyricswallpaper.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so every receiver set registers is on a new LocalBroadcastManager.
     */
    @org.junit.Before
    public void freshBroadcasts() {
        ServiceHost.freshBroadcasts();
    }

    /**
     * Each call registers its own receiver with its own results list, so earlier calls' receivers
     * add to lists that are no longer read.
     */
    private List<String> set(AudioItem item, String folder, int type) {
        final List<String> results = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the suffix after the prefix is kept, for example RINGTONE_SET.
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // Passes the item, the asset folder (null for a web song) and a RingtoneManager type
        // constant.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The service is built with its intent, but the work runs here, on this thread, through a
        // reflective onHandleIntent call.
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // Broadcasts arrive through the main looper, so it is drained before the results are
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void anAssetTrackBecomesTheRingtoneAndTheAlarm() throws Exception {
        // The store keeps its rows in insert order; the default URIs below end in /1 and then /2,
        // one per insert.
        FilePathMediaStore store = FilePathMediaStore.install();
        // The asset's uri is just the file name; the folder passed to set supplies the rest, as
        // the openFd path below shows.
        AudioItem track = new AudioItem("Track One", "track1.wav", "", AudioItem.TrackType.ASSET);
        String folder = "Audio472430/playlist_902040_548182_472430";
        assertEquals("[RINGTONE_SET]", set(track, folder, RingtoneManager.TYPE_RINGTONE).toString());

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
        // The copy in the public Ringtones folder keeps the asset's file name and has the asset's
        // full length.
        assertEquals(app.getAssets().openFd(folder + "/track1.wav").getLength(), copy.length());
        assertEquals(copy.getAbsolutePath(), store.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(store.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());

        // A second call for the alarm adds a second row, so the alarm's default URI ends in /2.
        assertEquals("[RINGTONE_SET]", set(track, folder, RingtoneManager.TYPE_ALARM).toString());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.wav").exists());
        assertTrue(store.rows.get(1).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/2", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString());
    }

    @Test
    public void aWebSongBecomesTheNotificationSound() throws Exception {
        FilePathMediaStore store = FilePathMediaStore.install();
        // "ID3" followed by 4096 characters, each below 256, so ISO-8859-1 turns each one into one
        // byte and the download can be compared byte for byte.
        StringBuilder audio = new StringBuilder("ID3");
        for (int i = 0; i < 4096; i++) {
            audio.append((char) (i * 7 % 256));
        }
        MediaServer server = MediaServer.start().serve("/Audio472430/song.mp3", "audio/mpeg", audio.toString());
        try {
            AudioItem web = new AudioItem("Web Song", "http://localhost:8089/Audio472430/song.mp3", "", AudioItem.TrackType.WEB);
            // A web song needs no folder, so null is passed.
            assertEquals("[RINGTONE_SET]", set(web, null, RingtoneManager.TYPE_NOTIFICATION).toString());
        } finally {
            server.stop();
        }
        // The copy takes its name from the last path segment of the URL, song.mp3.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "song.mp3");
        assertArrayEquals(audio.toString().getBytes("ISO-8859-1"), Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getAbsolutePath(), store.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(store.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    @Test
    public void aWebSongThatIsNotFoundIsRefused() throws Exception {
        FilePathMediaStore store = FilePathMediaStore.install();
        // The server is started with nothing served, so the song's URL is not found.
        MediaServer server = MediaServer.start();
        try {
            AudioItem web = new AudioItem("Web Song", "http://localhost:8089/Audio472430/song.mp3", "", AudioItem.TrackType.WEB);
            assertEquals("[ERROR]", set(web, null, RingtoneManager.TYPE_NOTIFICATION).toString());
        } finally {
            server.stop();
        }
        // After the refusal, neither a partial file nor a media store row is left behind.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "song.mp3").exists());
        assertEquals(0, store.rows.size());
    }
}
