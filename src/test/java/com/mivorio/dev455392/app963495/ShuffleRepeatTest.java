package com.mivorio.dev455392.app963495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<Audio523472>> screens = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The screens bind to this instance.
        service = Host.bindAudioService();
    }

    // Leaves no screen listening to later tests' broadcasts.
    @After
    public void tearDown() {
        for (ActivityController<Audio523472> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        service.onDestroy();
    }

    private ActivityController<Audio523472> open() {
        ActivityController<Audio523472> screen = Robolectric.buildActivity(Audio523472.class).setup();
        screens.add(screen);
        Host.runStartedServices();
        return screen;
    }

    private void assertToast(int resId) {
        assertEquals(app.getString(resId), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesAndTheModeStays() {
        ActivityController<Audio523472> controller = open();
        ImageButton repeat = controller.get().findViewById(R.id.indicator_repeat);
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
        repeat.performClick();
        controller.pause().stop().destroy();

        Audio523472 reopened = open().get();
        Menu menu = shadowOf(reopened).getOptionsMenu();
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
        for (int i = 0; i < 3; i++) {
            played.add(title.getText().toString());
            next.performClick();
            Host.runStartedServices();
        }
        assertEquals(3, played.size());
        assertEquals("Low Tone", title.getText().toString());
    }
}
