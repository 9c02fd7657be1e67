/*
 * Drives the audio screen and AudioService together under Robolectric, with MediaPlayer shadowed
 * so every source lasts 3 s. Tests either send action intents straight to the service through
 * send, or click the screen's views and then let Host.runStartedServices deliver the intents the
 * screen started. A local-broadcast receiver records each state or error broadcast in states, so a
 * test can assert the whole sequence. setUp binds a new service for each test; tearDown destroys
 * open screens, the service and the receiver so nothing leaks into later tests.
 */
package com.mivorio.dev455392.app963495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * P is the prefix for every action, extra and broadcast name used here.
     */
    private static final String P = "com.mivorio.dev455392.app963495.";
    /**
     * These URLs only serve as data sources for the shadowed player; the media info provider
     * answers for any source.
     */
    private static final String A = "http://localhost:18765/audio/a.wav";
    private static final String B = "http://localhost:18765/audio/b.wav";
    private static final String C = "http://localhost:18765/audio/c.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    /**
     * Each opened screen is kept so tearDown can destroy it.
     */
    private final List<ActivityController<Audio523472>> screens = new ArrayList<>();
    private AudioService service;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(P + "extra.STATE");
            // Error broadcasts carry no STATE extra and are recorded as "ERROR", so states holds
            // states and errors in the order they arrive.
            states.add(state != null ? state : "ERROR");
        }
    };

    @Before
    public void setUp() {
        // Every track lasts 3 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The screens bind to this instance.
        service = Host.bindAudioService();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent that carries the DEFAULT category only matches a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    // Leaves no screen listening to later tests' broadcasts.
    @After
    public void tearDown() {
        for (ActivityController<Audio523472> screen : screens) {
            // Screens a test has already destroyed are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // The service was built by hand, so the test has to destroy it.
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private ActivityController<Audio523472> open() {
        ActivityController<Audio523472> screen = Robolectric.buildActivity(Audio523472.class).setup();
        screens.add(screen);
        // Services the screen started while being created are run, so its startup work is done
        // before the test inspects it.
        Host.runStartedServices();
        return screen;
    }

    private void send(String action, int index) {
        // The action name is P + "audio.action." + action; index -1 is passed where no track
        // applies.
        Intent intent = new Intent(P + "audio.action." + action);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // The intent goes straight to the service, bypassing the screen, and idling lets its
        // posted work run.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Playlist remotePlaylist(String id, String... urls) {
        String[] types = new String[urls.length];
        Arrays.fill(types, "remote");
        // Each URL is passed for all three string arrays, and every track has the type "remote".
        return new Playlist.PlaylistExpander(id, "Remote").addTracks(urls, urls, urls, types).build();
    }

    private static String text(Audio523472 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio523472 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void controlsFollowPlaybackOnTheScreen() {
        Audio523472 screen = open().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 0 is expected to be "Low Tone".
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.runStartedServices();
        assertEquals("Low Tone", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        // 3000 ms is shown as 0:03.
        assertEquals("0:03", text(screen, R.id.time_total));
        // 1100 ms of looper time moves playback past 1 s, which shows as 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        Host.runStartedServices();
        assertTrue(shown(screen, R.id.play));
        screen.findViewById(R.id.play).performClick();
        Host.runStartedServices();
        assertTrue(shown(screen, R.id.pause));
        // After resuming it still reads 0:01, so the position is kept across the pause.
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.next).performClick();
        Host.runStartedServices();
        assertEquals("Middle Tone", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        Host.runStartedServices();
        assertEquals("Low Tone", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Progress 2000 with fromUser true seeks to 2000 ms, which shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        Host.runStartedServices();
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(2000, service.getCurrentPosition());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        Host.runStartedServices();
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
        // Each start or track change goes Preparing then Playing, pause and resume give Paused
        // then Playing, and stop ends with Stopped.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), states);
    }

    @Test
    public void reopenedScreenShowsWhatIsPlaying() {
        ActivityController<Audio523472> left = open();
        // Track 2, "High Tone", keeps playing after this screen is destroyed.
        left.get().onTrackSelected(2);
        Host.runStartedServices();
        left.pause().stop().destroy();
        Audio523472 reopened = open().get();
        assertEquals("High Tone", text(reopened, R.id.track_title));
        assertTrue(shown(reopened, R.id.pause));
    }

    @Test
    public void deadUrlShowsTheErrorText() throws Exception {
        String dead = "http://localhost:18765/missing";
        // The shadowed player throws this exception when it is given this source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(dead), new IOException("HTTP 404"));
        Audio523472 screen = open().get();
        // A newer copy of the screen's playlist reaches the service from its manager.
        AudioService.onPlaylistLoaded(remotePlaylist(
                "Audio523472/playlist_963495_455392_523472", dead));
        shadowOf(Looper.getMainLooper()).idle();
        // Preparing fails, giving Stopped and an ERROR broadcast, and the title shows the error
        // message with the URL.
        send("PLAY", 0);
        assertEquals(app.getString(R.string.unable_to_play_track, dead), text(screen, R.id.track_title));
        assertEquals(List.of("Preparing", "Stopped", "ERROR"), states);
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist playlist = remotePlaylist("p", A, B, C);
        service.setPlaylist(playlist);
        // Each pass restarts at index 2 (track C), and 3100 ms runs past its 3000 ms end: OFF
        // stops, ONE_TRACK replays C, and ALL_TRACKS wraps to A.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send("PLAY", 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            switch (mode) {
                case OFF:
                    assertTrue(service.isStopped());
                    break;
                case ONE_TRACK:
                    assertEquals(C, service.getCurrentItem().uri);
                    break;
                case ALL_TRACKS:
                    assertEquals(A, service.getCurrentItem().uri);
                    break;
            }
        }
        // Only the last mode tried decides this check.
        assertTrue(service.isPlaying());
    }

    @Test
    public void previousAtTheFirstTrackRestartsIt() {
        service.setPlaylist(remotePlaylist("p", A, B));
        send("PLAY", 0);
        // After 1500 ms, PREVIOUS on the first track restarts A from the beginning, so the
        // position is under 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        send("PREVIOUS", -1);
        assertEquals(A, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void autoplayLoadsItsPlaylistFirst() throws Exception {
        Intent load = new Intent(app, Audio523472_PlaylistManager.class);
        Intent play = new Intent(P + "audio.action.PLAY");
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "q");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The service does not know playlist "q", so it sends the load PendingIntent and stays
        // stopped until the playlist arrives.
        service.onStartCommand(play, 0, 1);
        assertEquals(Audio523472_PlaylistManager.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(service.isStopped());
        // Once "q" is loaded, the pending PLAY resumes at index 1, which is B.
        AudioService.onPlaylistLoaded(remotePlaylist("q", A, B));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(B, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    private void assertToast(int resId) {
        assertEquals(app.getString(resId), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesAndTheModeStays() {
        ActivityController<Audio523472> controller = open();
        ImageButton repeat = controller.get().findViewById(R.id.indicator_repeat);
        // Clicks go OFF to ONE_TRACK to ALL_TRACKS to OFF, each with its own toast and, for the
        // first two, its own icon.
        repeat.performClick();
        assertToast(R.string.repeating_current_song);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        repeat.performClick();
        assertToast(R.string.repeating_all_songs);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        repeat.performClick();
        assertToast(R.string.repeat_is_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // The fourth click sets ONE_TRACK again; the mode is held in the service, so the reopened
        // screen must show it.
        repeat.performClick();
        controller.pause().stop().destroy();

        Audio523472 reopened = open().get();
        Menu menu = shadowOf(reopened).getOptionsMenu();
        // The menu's checked items are set in onPrepareOptionsMenu, so the test calls it by hand.
        reopened.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shuffledNextPlaysEachTrackOnce() {
        Audio523472 screen = open().get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertToast(R.string.audio_shuffle_is_on);
        // Repeating all, the shuffled order closes wherever the first track sits in it.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        screen.onTrackSelected(0);
        Host.runStartedServices();
        TextView title = screen.findViewById(R.id.track_title);
        View next = screen.findViewById(R.id.next);
        Set<String> played = new HashSet<>();
        // The title is recorded before each next; three distinct titles mean each track played
        // once, and the third next wraps back to track 0.
        for (int i = 0; i < 3; i++) {
            played.add(title.getText().toString());
            next.performClick();
            Host.runStartedServices();
        }
        assertEquals(3, played.size());
        assertEquals("Low Tone", title.getText().toString());
    }
}
