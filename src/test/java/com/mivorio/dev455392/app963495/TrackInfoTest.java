/*
 * Robolectric tests of the "Track info" action on the Audio523477 playlist. Each test picks the
 * context item with group 6 on a row and waits for the info dialog, which is told apart by its
 * title_text view. The open helper binds the service, sets up the activity and then runs the
 * started services so the adapter holds its rows. The tests cover a bundled row, a request made
 * across recreation, a live stream with and without its server, and the parsing of the server's
 * status page.
 */
package com.mivorio.dev455392.app963495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;


// Track info: context menu "Track info" -> progress dialog 3 -> the fetch -> info dialog 2
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Opens the screen bound to a real AudioService and runs the playlist manager services it starts, until
    // its list is filled
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        // The service is bound before the activity is built, and the started services run only
        // after setup() has created and resumed the activity.
        Host.bindAudioService();
        T activity = Robolectric.buildActivity(screen).setup().get();
        Host.runStartedServices();
        return activity;
    }

    private static AudioListAdapter adapter(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The tests read rows from this adapter to compare the dialog against the playlist items.
        return (AudioListAdapter) recycler.getAdapter();
    }

    // Picks "Track info" (group 6) on a row and waits for the info dialog
    private static Dialog trackInfo(Activity activity, int position) throws InterruptedException {
        // In Menu.add(groupId, itemId, order, title) the group picks the action and the item id
        // carries the row position.
        activity.onContextItemSelected(new RoboMenu(activity).add(6, position, 0, "Track info"));
        return infoDialog();
    }

    // Waits for the info dialog
    private static Dialog infoDialog() throws InterruptedException {
        // The fetch runs off the main thread, so this polls up to 500 times with 20 ms sleeps,
        // about 10 seconds. Each round idles the main looper to run posted work.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Progress dialog 3 is also the latest dialog while loading, so a dialog counts only
            // once it has a title_text view.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        // GONE and INVISIBLE both count as not shown.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bundledTrackShowsTitleAndDescription() throws Exception {
        Audio523477 activity = open(Audio523477.class);
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals(adapter(activity).getItem(0).description, text(dialog, R.id.description_text));
        // A bundled row shows neither the server text nor its heading.
        assertTrue(!shown(dialog, R.id.shoutcast_text) && !shown(dialog, R.id.shoutcast_heading));
    }

    @Test
    public void bundledTrackInfoAskedBeforeRecreationIsShownAfterIt() throws Exception {
        // This repeats open() by hand to keep the controller for recreate().
        Host.bindAudioService();
        ActivityController<Audio523477> controller = Robolectric.buildActivity(Audio523477.class).setup();
        Host.runStartedServices();
        controller.get().onContextItemSelected(new RoboMenu(controller.get()).add(6, 0, 0, "Track info"));
        controller.recreate();
        // The system restores the progress dialog and prepares it while the playlist is still loading; Robolectric
        // leaves that to the test
        controller.get().showDialog(3);
        // The services run after the restored dialog is prepared, so the playlist fills only once
        // the dialog is waiting for it.
        Host.runStartedServices();
        assertEquals("Chime", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamShowsSongAndServerStatus() throws Exception {
        StandInServer.start();
        Audio523477 activity = open(Audio523477.class);
        assertTrue(adapter(activity).getItem(2).type.isLiveStream());
        // Row 2 must be a live stream, which the assertion above checks first.
        Dialog dialog = trackInfo(activity, 2);
        String ls = System.getProperty("line.separator");
        // The title joins "Live Stream", a blank line and the song with the platform line
        // separator. Which song is on air depends on the time, so either one is accepted.
        assertTrue(text(dialog, R.id.title_text), text(dialog, R.id.title_text).matches(
                "Live Stream" + ls + ls + "Remote (one|two)"));
        String server = text(dialog, R.id.shoutcast_text);
        // The server text starts with the online status and holds the formatted max listeners (32)
        // and bitrate (128) of the status page.
        assertTrue(server, shown(dialog, R.id.shoutcast_text) && server.startsWith(app.getString(R.string.metadata_status_online))
                && server.contains(app.getString(R.string.metadata_max_listeners, 32))
                && server.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void stoppedServerShowsItemOnlyAndIsNotAskedAgain() throws Exception {
        // With the server stopped the status fetch fails, so the dialog falls back to the playlist
        // item.
        StandInServer.stop();
        Audio523477 activity = open(Audio523477.class);
        AudioItem item = adapter(activity).getItem(2);
        assertTrue(item.type.isLiveStream());
        Dialog dialog = trackInfo(activity, 2);
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        assertTrue(!shown(dialog, R.id.shoutcast_text));
        // After the failure the activity records the item's uri in lastBadHtml.
        assertEquals(item.uri, activity.lastBadHtml);

        dialog.dismiss();
        activity.onContextItemSelected(new RoboMenu(activity).add(6, 2, 0, "Track info"));
        // Asking again for a uri that already failed starts no fetch, so one idle is enough to
        // show the dialog.
        assertNull(activity.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(item.title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void statusPageIsReadInItsFieldOrder() {
        // Fields run current, status, peak, max, unique, bitrate, then the title. The title is
        // everything after the sixth comma, so its own comma survives.
        TrackMetadata m = MetadataLoader.parse("<html><body>3,1,7,32,5,128,Song, with commas</body></html>");
        assertEquals("3 1 7 32 5 128 Song, with commas", m.currentListeners + " " + m.status + " " + m.peakListeners
                + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getTitle());
        // A body that is not a status line gives null.
        assertNull(MetadataLoader.parse("<html><body>Not a status page</body></html>"));
    }
}
