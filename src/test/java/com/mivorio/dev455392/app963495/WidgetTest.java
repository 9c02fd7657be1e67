/*
 * Robolectric tests of how AspectRatioImageView measures itself, plus one check on the Audio523472
 * playlist. The view helper builds the image view from aspectRatio flags and, if a ratio is given,
 * a ratio target with equal width and height ratios, around a 200x100 (2:1) drawable. The measure
 * helper places the view inside a FrameLayout carrying the target id and measures it with exact
 * specs for the box.
 */
package com.mivorio.dev455392.app963495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    // A view showing a 200x100 drawable, its ratio target R.id.recycler
    private static AspectRatioImageView view(String flags, String ratio) {
        // The flags string uses the attribute's flag names, such as "width|height".
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatio, flags);
        if (ratio != null) {
            attrs.addAttribute(R.attr.ratioTarget, "@id/recycler").addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    // The view measured in the given box, in a 400x400 target; returns its measured width and height.
    private static int[] measure(String flags, String ratio, int width, int height) {
        AspectRatioImageView view = view(flags, ratio);
        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        target.setId(R.id.recycler);
        // The target is never measured or laid out, so only these layout params carry its 400x400
        // size.
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        target.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void widthFlagSetsTheHeightFromTheWidth() {
        // A width of 300 at 2:1 gives a height of 150, and the box height of 1000 is ignored.
        assertEquals(150, measure("width", null, 300, 1000)[1]);
    }

    @Test
    public void heightFlagSetsTheWidthFromTheHeight() {
        // A height of 50 at 2:1 gives a width of 100.
        assertEquals(100, measure("height", null, 1000, 50)[0]);
    }

    @Test
    public void bothFlagsFitTheBoxAndTheAncestorLimitsIt() {
        // In a 300x300 box, fitting to the width gives 300x150, while fitting to the height would
        // need 600x300, which does not fit.
        assertEquals(300, measure("width|height", null, 300, 300)[0]);
        assertEquals(150, measure("width|height", null, 300, 300)[1]);
        // Half of the 400x400 ancestor: the 200x100 drawable fits at its own size.
        assertEquals(200, measure("width|height", "0.5", 1000, 1000)[0]);
        assertEquals(100, measure("width|height", "0.5", 1000, 1000)[1]);
    }

    @Test
    public void aRatioTargetThatNoAncestorCarriesIsLeftOut() {
        AspectRatioImageView view = view("width|height", "0.5");
        // The content view has no ancestor with the recycler id, so the 0.5 ratio has no effect
        // here.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        // With the ratio ignored, the 300x300 box gives 300x150 as in the plain case.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void playlistLetsGoOfItsAdapterWhenTheScreenGoesAway() {
        Host.bindAudioService();
        ActivityController<Audio523472> controller = Robolectric.buildActivity(Audio523472.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        // The full pause, stop and destroy sequence runs before checking that the list has dropped
        // its adapter.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
