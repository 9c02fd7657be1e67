/*
 * Checks the text that Share sends, both from a row's long-press menu and from the toolbar, with
 * the player bound before each test. The expected text is the listening_to string filled with the
 * track title; for a remote track it also carries artist and year in brackets and the URL. With no
 * track selected, the toolbar fills it with the app name.
 */
package com.mivorio.dev455392.app963495;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void bindPlayer() {
        Host.bindAudioService();
    }

    // Long-presses row `position` of the screen's list, picks Share in its context menu and
    // returns the text the send intent carries.
    private static String shareFromContextMenu(Activity activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The row is scrolled to and laid out so findViewHolderForAdapterPosition has a holder to
        // return; rows that are not laid out give null.
        recycler.scrollToPosition(position);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The long press shows the context menu as a dialog; Share is found by its text rather
        // than its position.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String share = activity.getString(R.string.audio_context_menu_share);
        for (int i = 0; i < menu.getCount(); i++) {
            if (share.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        return sentText(activity);
    }

    // The screens start the send intent itself, with no chooser around it
    private static String sentText(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void contextMenuShareSendsTheTracksText() throws Exception {
        String url = StandInServer.start() + "/audio/remote.wav";
        Activity activity = Robolectric.buildActivity(Audio523477.class).setup().get();
        // Runs the LOAD and EXPAND so the list reaches the remote track at position 3.
        Host.runStartedServices();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        AudioItem remote = ((AudioListAdapter) recycler.getAdapter()).getItem(3);
        // Artist and year are set on the adapter's own item, so the share built from that row
        // includes them.
        remote.artist = "Band";
        remote.year = "1999";

        assertEquals(activity.getString(R.string.listening_to, "Remote Track (Band, 1999) " + url),
                shareFromContextMenu(activity, 3));
        // Row 0 is a bundled asset, whose text is just its title.
        assertEquals(activity.getString(R.string.listening_to, "Chime"), shareFromContextMenu(activity, 0));
    }

    @Test
    public void toolbarShareWithNoTrackSendsTheAppName() {
        Activity activity = Robolectric.buildActivity(Audio523472.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                sentText(activity));
    }

}
