package com.mivorio.dev455392.app963495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds count asset tracks named "0.wav" to "(count-1).wav", each with title and description
     * "Track i"; for example, assets(2) gives 0.wav and 1.wav.
     */
    private static Playlist assets(int count) {
        String[] files = new String[count], texts = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = i + ".wav";
            texts[i] = "Track " + i;
            types[i] = "asset";
        }
        // Built without a Context and from plain string arrays, so no resources are read.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Folder/list", "List");
        return expander.addTracks(files, texts, texts, types).build();
    }

    @Test
    public void audio523472ListsItsTracksInOrder() {
        Host.bindAudioService();
        Audio523472 activity = Robolectric.buildActivity(Audio523472.class).setup().get();
        assertEquals(List.of("Low Tone", "Middle Tone", "High Tone"), titles(activity));
    }

    @Test
    public void audio523477ExpandsSavesLoadsAndRefreshes() throws Exception {
        StandInServer.start();
        Host.bindAudioService();
        ActivityController<Audio523477> first = Robolectric.buildActivity(Audio523477.class).setup();
        // On a first start there is no saved file, so the screen loads, fails and then expands
        // from its resource arrays.
        assertEquals(List.of("LOAD", "EXPAND"), managerActions());
        assertEquals(List.of("Chime", "Sweep", "Live Stream", "Remote Track", "Remote one", "Remote two"),
                titles(first.get()));
        // Stopping the screen makes it save, which is the first SAVE seen below.
        first.pause().stop().destroy();

        Audio523477 activity = Robolectric.buildActivity(Audio523477.class).setup().get();
        // The left screen saves on stop; the new one loads the saved playlist, expands nothing and saves its modes
        assertEquals(List.of("SAVE", "LOAD", "SAVE"), managerActions());
        assertEquals(6, titles(activity).size());

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // With the server down, the refresh's EXPAND cannot fetch the m3u file, so its two entries
        // drop out and four rows remain.
        StandInServer.stop();
        activity.onOptionsItemSelected(refresh);
        // The refresh item shows an action view while the expand is pending; it is removed once
        // the EXPAND has run.
        assertNotNull(refresh.getActionView());
        assertEquals(List.of("EXPAND"), managerActions());
        assertNull(refresh.getActionView());
        assertEquals(List.of("Chime", "Sweep", "Live Stream", "Remote Track"), titles(activity));
    }

    // The playlist manager's actions that the screen starts, as the system runs them
    private static List<String> managerActions() throws Exception {
        List<String> actions = new ArrayList<>();
        for (String action : Host.runStartedServices()) {
            // Keeps only this manager's actions and reduces each one to its last segment, such as
            // "LOAD".
            if (action.startsWith("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.action.")) {
                actions.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private static List<String> titles(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Laid out 2000 pixels tall so every row of these short lists is bound; getChildCount
        // counts only rows that have views.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void shuffledOrderHoldsEveryTrackOnce() {
        Playlist playlist = assets(20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        // next returns false at the end of the shuffled order, so the loop records each played
        // index once.
        while (playlist.next(Playlist.AdvanceMode.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(20, played.size());
        assertEquals(20, new HashSet<>(played).size());
        // Twenty distinct indices that are not in list order show that shuffle() reordered the
        // tracks.
        assertFalse(played.equals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19)));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = assets(2);
        // Index 1 is the last of two tracks, so an automatic advance under the default repeat mode
        // has nowhere to go.
        playlist.setCurrentIndex(1);
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // After wrapping to index 0 there is no previous track under ALL_TRACKS.
        assertFalse(playlist.previous());
    }

    @Test
    public void leavesOutARemotePlaylistThatCannotBeFetched() throws Exception {
        String server = StandInServer.start();
        Playlist playlist = new Playlist.PlaylistExpander("Folder/list", "List").addTracks(
                new String[]{server + "/missing.m3u", "one.wav"},
                new String[]{"Missing", "One"}, new String[]{"Not there", "Bundled"},
                new String[]{"playlist", "asset"}).build();
        // The playlist entry whose m3u file the server cannot serve is left out, leaving only the
        // bundled track.
        assertEquals(1, playlist.size());
        assertEquals("one.wav", playlist.getItem(0).uri);
    }

    @Test
    public void onlyAudio523477HasAnExpandableTrack() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio523477_track_types, R.array.Audio523477_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio523472_track_types, R.array.Audio523472_track_files));
    }
}
