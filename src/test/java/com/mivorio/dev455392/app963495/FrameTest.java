/*
 * Checks the navigation frame. The home activity lists every activity named in a string-array
 * resource under its manifest label, in array order. Picking an item starts that activity, which
 * shows the same label as its action bar title and has an Up button that goes back home and
 * finishes it. A second test checks that the music controls bar takes the theme's colorPrimary.
 */
package com.mivorio.dev455392.app963495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void homeListsTheScreensAndUpReturnsFromTheChosenOne() throws Exception {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        // The list is expected to be the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = home.getPackageManager();
        assertEquals(classes.length, list.getCount());
        for (int i = 0; i < classes.length; i++) {
            // Each row must hold exactly the label the package manager loads for that class.
            assertEquals(pm.getActivityInfo(new ComponentName(home, classes[i]), 0).loadLabel(pm), list.getItemAtPosition(i));
        }

        // The index is found by class name, so the test holds wherever the custom page sits in the
        // array.
        int page = java.util.Arrays.asList(classes).indexOf(Custompage859713.class.getName());
        shadowOf(list).performItemClick(page);
        Intent chosen = shadowOf(home).getNextStartedActivity();
        assertEquals(Custompage859713.class.getName(), chosen.getComponent().getClassName());

        // The screen is built from the intent home sent, so it sees exactly what the list click
        // put there.
        Custompage859713 screen = Robolectric.buildActivity(Custompage859713.class, chosen).setup().get();
        assertEquals(list.getItemAtPosition(page), screen.getSupportActionBar().getTitle());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up is expected to start Activity000 and finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void musicControlsTakeTheToolbarColour() {
        // The audio screen binds to AudioService, so the binder must be registered before the
        // activity is built.
        Host.bindAudioService();
        Audio523472 screen = Robolectric.buildActivity(Audio523472.class).setup().get();
        TypedValue primary = new TypedValue();
        // With resolveRefs true, data holds the final colour value, which is compared with the
        // ColorDrawable's colour.
        screen.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(primary.data, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }
}
