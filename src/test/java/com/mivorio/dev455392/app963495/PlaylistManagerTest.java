/*
 * Runs each playlist manager service through the same steps. A test builds a LOAD, SAVE, EXPAND or
 * CANCEL intent with intent(), registers a receiver for that manager's broadcasts with listen(),
 * and runs the intent on a freshly created service with handle(). handle() drains the main looper
 * and turns each broadcast into its last action segment plus any STATUS extra. The static playlist
 * each manager holds is read and written by reflection through call(), so a test can seed it
 * before SAVE or EXPAND and inspect it after LOAD. Every receiver appends to the one received
 * list, which handle() clears first.
 */
package com.mivorio.dev455392.app963495;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

// The four playlist managers, run as IntentServices, answering through local broadcasts
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends with a dot so class and segment names can be appended directly.
     */
    private static final String PKG = "com.mivorio.dev455392.app963495.";
    /**
     * Extras share one namespace across all four managers, while actions and broadcasts are
     * prefixed per manager.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    // Each manager with the names of its static playlist setter and getter
    private static final Object[][] MANAGERS = {
            {Audio523452_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist"},
            {Audio523472_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist"},
            {Audio523477_PlaylistManager.class, "setSharedPlaylist", "getSharedPlaylist"},
            {Audio523613_PlaylistManager.class, "setLoadedPlaylist", "getLoadedPlaylist"},
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    /**
     * Strips the class suffix, so Audio523477_PlaylistManager gives
     * "com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.", to which "action." or
     * "broadcast." and a name are appended.
     */
    private static String prefix(Object[] manager) {
        return PKG + ((Class<?>) manager[0]).getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    private Intent intent(Object[] manager, String action) {
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> service = (Class<? extends IntentService>) manager[0];
        // An explicit intent that still carries the action the service switches on; the FILENAME
        // extra points every action at the same private file.
        return new Intent(prefix(manager) + "action." + action, null, app, service)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private void listen(Object[] manager) {
        IntentFilter filter = new IntentFilter();
        // One receiver per manager; because each filter uses that manager's own prefix, broadcasts
        // from one manager never land in another's test run even though earlier receivers stay
        // registered.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix(manager) + "broadcast." + b);
        }
        // An intent filter only matches a broadcast if it lists every category that broadcast
        // carries, so DEFAULT is added for broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    // Handles the intent on a new instance of the manager; returns the broadcasts as "NAME STATUS"
    private List<String> handle(Object[] manager, Intent intent, Intent startFirst) {
        // Cleared so the result holds only this run's broadcasts; saveThenLoadGivesTheSamePlaylist
        // reads received.get(0) right after handle() and relies on that.
        received.clear();
        @SuppressWarnings("unchecked")
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService((Class<? extends IntentService>) manager[0], intent).create();
        // The CANCEL intent goes through onStartCommand before handleIntent runs the queued
        // action, so the service has seen the cancel by the time it loads or expands.
        if (startFirst != null) {
            controller.get().onStartCommand(startFirst, 0, 1);
        }
        controller.handleIntent();
        // LocalBroadcastManager delivers on the main looper, so nothing reaches received until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        for (Intent b : received) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // A broadcast "…broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
            // "PLAYLIST_NOT_LOADED NOT_FOUND"; without STATUS it is just "PLAYLIST_SAVED".
            result.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return result;
    }

    /**
     * which is 1 for the setter and 2 for the getter in MANAGERS. The first declared method with
     * that name is invoked with a null receiver, so it must be static. A single null argument has
     * to be cast to Object so it is not taken as the varargs array.
     */
    private static Object call(Object[] manager, int which, Object... args) throws Exception {
        for (Method m : ((Class<?>) manager[0]).getDeclaredMethods()) {
            if (m.getName().equals(manager[which])) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException((String) manager[which]);
    }

    private Playlist assetPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.baseName = "Audio523472/playlist_963495_455392_523472";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = expander.addTracks(app, R.array.Audio523472_track_files, R.array.Audio523472_track_titles,
                R.array.Audio523472_track_descriptions, R.array.Audio523472_track_types).build();
        playlist.title = "Tones";
        playlist.author = "Author";
        playlist.copyright = "(c) 2024";
        return playlist;
    }

    @Test
    public void loadOfMissingOrUnreadableFileIsNotLoaded() throws Exception {
        for (Object[] manager : MANAGERS) {
            listen(manager);
            // Removes any file left by the previous manager, so the first LOAD must report
            // NOT_FOUND.
            app.deleteFile(FILE);
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(manager, intent(manager, "LOAD"), null));
            // Text that is not a playlist makes the same LOAD fail as ERROR_LOADING instead of
            // NOT_FOUND.
            try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(manager, intent(manager, "LOAD"), null));
        }
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        for (Object[] manager : MANAGERS) {
            listen(manager);
            app.deleteFile(FILE);
            Playlist saved = assetPlaylist();
            call(manager, 1, saved);
            assertEquals(List.of("PLAYLIST_SAVED"), handle(manager, intent(manager, "SAVE"), null));
            // Clearing the static playlist means the LOAD below must restore it from the file
            // rather than find it still in memory.
            call(manager, 1, (Object) null);

            assertEquals(List.of("PLAYLIST_LOADED"), handle(manager, intent(manager, "LOAD"), null));
            assertEquals(saved.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = (Playlist) call(manager, 2);
            assertEquals(List.of(saved.title, saved.author, saved.copyright, saved.folder, saved.repeatMode),
                    List.of(loaded.title, loaded.author, loaded.copyright, loaded.folder, loaded.repeatMode));
            // Three, one per entry of the Audio523472 track arrays.
            assertEquals(3, loaded.size());
            for (int i = 0; i < saved.size(); i++) {
                AudioItem a = saved.getItem(i), b = loaded.getItem(i);
                assertEquals(List.of(a.uri, a.title, a.description, a.type), List.of(b.uri, b.title, b.description, b.type));
            }
        }
    }

    @Test
    public void dayOldFileIsStaleUnlessAnyAgeIsAllowed() throws Exception {
        // Written once for all managers, then its timestamp is moved back 25 hours (90,000,000 ms)
        // so a plain LOAD sees it as stale.
        new Playlist.PlaylistFile(assetPlaylist()).write(app, FILE);
        // The \A delimiter makes the scanner return the whole file as one token.
        JSONObject json = new JSONObject(new Scanner(app.openFileInput(FILE), "UTF-8").useDelimiter("\\A").next());
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        for (Object[] manager : MANAGERS) {
            listen(manager);
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(manager, intent(manager, "LOAD"), null));
            // The load intent the player keeps asks for any age
            Intent anyAge = (Intent) ((Class<?>) manager[0]).getDeclaredMethod("createLoadIntent", Context.class, String.class)
                    .invoke(null, app, FILE);
            assertEquals(List.of("PLAYLIST_LOADED"), handle(manager, anyAge, null));
        }
    }

    @Test
    public void cancelEndsTheLoadOrExpandAsCancelled() throws Exception {
        // A readable file exists for every manager, so the LOAD outcome depends only on the
        // cancel.
        new Playlist.PlaylistFile(assetPlaylist()).write(app, FILE);
        for (Object[] manager : MANAGERS) {
            listen(manager);
            assertEquals(List.of("ERROR CANCELLED_LOADING"),
                    handle(manager, intent(manager, "LOAD"), intent(manager, "CANCEL")));
            // EXPAND works on the manager's current playlist, so one is seeded before the second
            // cancel.
            call(manager, 1, assetPlaylist());
            assertEquals(List.of("ERROR CANCELLED_EXPANDING"),
                    handle(manager, intent(manager, "EXPAND"), intent(manager, "CANCEL")));
        }
    }

    @Test
    public void expandFetchesTheRemotePlaylistAndSaves() throws Exception {
        String server = StandInServer.start();
        AudioService player = Host.bindAudioService();
        // Every media source reports a 3000 ms duration with no preparation delay, so the player
        // can prepare remote tracks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        for (Object[] manager : MANAGERS) {
            listen(manager);
            app.deleteFile(FILE);
            // An empty playlist carrying only the Audio523477 base name, which the PLAY request
            // below uses as its playlist id.
            Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
            seed.baseName = "Audio523477/playlist_963495_455392_523477";
            call(manager, 1, seed.build());
            // The player waits for this playlist, as after a play request from outside its screen
            player.setPlaylist(null);
            player.onStartCommand(new Intent(PKG + "audio.action.PLAY")
                    .putExtra(PKG + "extra.PLAYLIST_ID", seed.baseName).putExtra(PKG + "extra.TRACK_INDEX", 1), 0, 1);
            // The resource-array extras name the tracks to expand; SAVE_AFTER_EXPANDING produces
            // the second broadcast, PLAYLIST_SAVED.
            Intent expand = intent(manager, "EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio523477_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio523477_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio523477_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio523477_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, expand, null));

            Playlist expanded = (Playlist) call(manager, 2);
            assertEquals("Audio523477", expanded.folder);
            List<String> tracks = new ArrayList<>();
            for (int i = 0; i < expanded.size(); i++) {
                tracks.add(expanded.getItem(i).title + " " + expanded.getItem(i).type);
            }
            // The playlist entry gives way to the entries of the m3u file it names
            assertEquals(List.of("Chime ASSET", "Sweep ASSET", "Live Stream STREAM", "Remote Track REMOTE",
                    "Remote one REMOTE", "Remote two REMOTE"), tracks);
            assertEquals(server + "/audio/two.wav", expanded.getItem(5).uri);
            // It plays from the expanded playlist
            assertEquals(expanded, player.getPlaylist());
            // The PLAY request asked for track index 1, which is "Sweep" in the expanded list.
            assertEquals("Sweep", player.getCurrentItem().title);
        }
        // The service is bound once for all four managers, so it is destroyed only after the loop.
        player.onDestroy();
    }
}
