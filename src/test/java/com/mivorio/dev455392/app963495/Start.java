/*
 * Picks the activity class from the screen property, defaulting to Activity000. It binds the
 * player and runs the services the screen started, so the printed texts and the image reflect
 * loaded data. It then walks the decor view depth first, printing visible non-empty texts, and
 * draws it into a bitmap the size of the decor view.
 */
package com.mivorio.dev455392.app963495;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The start command (README): runs the app under Robolectric, its host here. Opens the home screen, or the screen
// named by -Dscreen=<class name>, prints the texts it shows and saves a PNG of it in target/.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Activity000");
        // The name is resolved in this test's package; asSubclass throws ClassCastException if the
        // class is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        Host.bindAudioService();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Host.runStartedServices();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ if it is missing; the PNG is written at quality 100.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/" + screen + ".png");
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
