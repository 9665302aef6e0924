/*
 * Plays lists through AudioService's start actions and checks the broadcasts it sends and its
 * state afterwards. Before each test, broadcast state is reset, every shadow media source is set
 * to last LENGTH ms, a receiver logs each broadcast into heard as its short name plus one detail,
 * and a service is created. send feeds one action to onStartCommand and idles the main looper, so
 * posted player callbacks and broadcasts run before the checks. playToTheEnd moves the clock past
 * a track's end. A play for a list the service doesn't hold goes through that list's manager
 * first.
 */
package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback through AudioService's actions, and what it broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.callerio.exolyricswallpaper.extra.";
    /**
     * Length in ms that every shadow media source reports; playToTheEnd idles 10 ms past it.
     */
    private static final int LENGTH = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    private AudioService service;

    @Before
    public void start() {
        ServiceHost.freshBroadcasts();
        // MediaInfo(LENGTH, 0) gives each source a LENGTH ms duration and a 0 ms preparation
        // delay, so preparing finishes on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction("com.callerio.exolyricswallpaper.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring("com.callerio.exolyricswallpaper.broadcast.".length());
                // One detail per broadcast: state, now-playing text or error message, whichever is
                // present first, else the seek position, else the track index, else -1. For
                // example, a change to track 1 is logged as TRACK_CHANGED 1.
                String detail = intent.hasExtra(EXTRA + "STATE") ? intent.getStringExtra(EXTRA + "STATE")
                        : intent.hasExtra(EXTRA + "NOW_PLAYING_TEXT") ? intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT")
                        : intent.hasExtra(EXTRA + "ERROR_MESSAGE") ? intent.getStringExtra(EXTRA + "ERROR_MESSAGE")
                        : String.valueOf(intent.getIntExtra(EXTRA + "SEEK_POSITION", intent.getIntExtra(EXTRA + "TRACK_INDEX", -1)));
                heard.add(name + " " + detail);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding must give a LocalBinder; after that the tests call the service object directly.
        assertTrue(service.onBind(null) instanceof LocalBinder);
    }

    private void send(String action, int track) {
        Intent intent = new Intent(action);
        // A negative track leaves TRACK_INDEX out, as the pause, stop, next and previous sends do.
        if (track >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", track);
        }
        // Flags 0 and start id 1; idling afterwards runs whatever the command posted to the main
        // looper.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 10));
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        Playlist playlist = PlaylistTest.tracks("list", 3);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // Playing index 1 of a 3-track list: Preparing, then the new track's text and index, then
        // Playing once the zero-delay prepare finishes.
        assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Track 1, TRACK_CHANGED 1, STATE_CHANGED Playing]", heard.toString());
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(LENGTH, service.getDuration());
        assertEquals("Track 1", service.getNowPlayingText());
        // The current item is the playlist's own object, not an equal copy, and the playlist is
        // told the player state.
        assertTrue(service.getCurrentItem() == playlist.getItem(1));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        heard.clear();
        send(service.getPauseAction(), -1);
        service.seekTo(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, service.getPosition());
        send(service.getPlayAction(), 1);
        // Resuming the paused track broadcasts its 1200 ms position and no new track change.
        assertEquals("[STATE_CHANGED Paused, POSITION_CHANGED 1200, STATE_CHANGED Playing]", heard.toString());

        heard.clear();
        send(service.getStopAction(), -1);
        assertEquals("[STATE_CHANGED Stopped]", heard.toString());
        assertTrue(service.isStopped() && !service.isPrepared());
        // After a stop the player is unprepared and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        Playlist playlist = PlaylistTest.tracks("list", 3);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        playToTheEnd();
        // With no repeat mode set, the end of the last track (index 2) stops playback.
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        playToTheEnd();
        // With ONE_TRACK, index 2 starts again at its end.
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        assertTrue(service.isPlaying());
        // With ALL_TRACKS, playback wraps from the last track to index 0.
        assertTrue(service.getCurrentItem() == playlist.getItem(0));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void nextAndPreviousStepThroughTheList() {
        Playlist playlist = PlaylistTest.tracks("list", 3);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        // Next from index 2 of 3 wraps to 0, and previous from 0 wraps back to 2, with playback
        // still going.
        send(service.getNextAction(), -1);
        assertTrue(service.getCurrentItem() == playlist.getItem(0));
        send(service.getPreviousAction(), -1);
        assertTrue(service.getCurrentItem() == playlist.getItem(2));
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeReadIsReportedAndStops() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("bad", "Bad");
        // The asset path doesn't exist, so playing it ends stopped, and the last broadcast is an
        // ERROR naming the track's title.
        Playlist playlist = builder.addTracks(new String[] { "no/such.wav" }, new String[] { "Gone" }, new String[] { "" }, new String[] { "asset" }).build();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("ERROR Unable to play Gone", heard.get(heard.size() - 1));
    }

    @Test
    public void aPlayForAnotherListLoadsItFirst() throws Exception {
        service.setPlaylist(PlaylistTest.tracks("list", 3));
        // The other list's id is that screen's class name, and it is saved under the file name
        // that screen's manager loads.
        Playlist other = PlaylistTest.tracks("com.callerio.exolyricswallpaper.Audio472430", 3);
        new Playlist.PlaylistLoader(other).save(app, "Audio472430_playlist.json");

        Intent load = Audio472430_PlaylistManager.createLoadIntent(app, "Audio472430_playlist.json");
        // The service doesn't hold this list, so the play carries the list's id, its manager's
        // action prefix, a title to show and a pending intent that loads it.
        Intent play = new Intent(service.getPlayAction())
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", other.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio472430_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Track 2")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Until the list arrives there is no current item, yet the given title is already shown.
        assertNull(service.getCurrentItem());
        assertEquals("Track 2", service.getNowPlayingText());

        // Robolectric records started services without running them, so the test takes the load
        // intent the service started and runs it through the manager's onHandleIntent by
        // reflection.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        Audio472430_PlaylistManager manager = Robolectric.buildService(Audio472430_PlaylistManager.class).create().get();
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, sent));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the list is loaded, the service holds it and plays an item matching its index 2.
        assertEquals(other.id, service.getPlaylist().id);
        assertTrue(service.getCurrentItem().matches(other.getItem(2)));
        assertTrue(service.isPlaying());
    }
}
