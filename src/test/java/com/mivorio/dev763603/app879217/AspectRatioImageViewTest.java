/*
 * Checks, under Robolectric, how AspectRatioImageView measures itself against a 2:1 drawable. The
 * checks cover a fixed width with padding, an at-most box, a cap taken from an ancestor that has
 * the target id, and a target id that no ancestor has. Each case builds the view from an attribute
 * set and drives it through measure.
 */
package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Every view gets a 200x100 drawable, so each expected size below follows from a
     * width-to-height ratio of 2:1.
     */
    private static AspectRatioImageView view(AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        GradientDrawable d = new GradientDrawable();
        d.setSize(200, 100);
        view.setImageDrawable(d);
        return view;
    }

    /**
     * The mode comes before the size for each axis, the reverse of the order
     * MeasureSpec.makeMeasureSpec takes them.
     */
    private static void measure(AspectRatioImageView view, int wMode, int w, int hMode, int h) {
        view.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
    }

    @Test
    public void intrinsicWidthSetsTheHeightFromTheWidthMinusPadding() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectIntrinsicSize, "1"));
        view.setPadding(10, 10, 10, 10);
        measure(view, MeasureSpec.EXACTLY, 300, MeasureSpec.UNSPECIFIED, 0);
        assertEquals(300, view.getMeasuredWidth());
        // The width of 300 less 10 padding on each side leaves 280, half of that for the 2:1 image
        // is 140, and 20 of vertical padding makes 160.
        assertEquals(280 / 2 + 20, view.getMeasuredHeight());
    }

    @Test
    public void bothIntrinsicFitsInsideTheBoxAndRatioTargetCapsIt() {
        AspectRatioImageView fit = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectIntrinsicSize, "3"));
        // The box allows at most 100 high, so the 2:1 image is bound by its height and measures
        // 200 by 100.
        measure(fit, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST, 100);
        assertEquals(200, fit.getMeasuredWidth());
        assertEquals(100, fit.getMeasuredHeight());

        // half the width of the ancestor with the target id (400 wide) caps the width at 200
        FrameLayout outer = new FrameLayout(RuntimeEnvironment.getApplication());
        outer.setId(android.R.id.content);
        outer.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        outer.addView(inner);
        AspectRatioImageView capped = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectIntrinsicSize, "3")
                .addAttribute(R.attr.aspectRatioTarget, "@android:id/content")
                .addAttribute(R.attr.aspectRatioWidth, "0.5"));
        inner.addView(capped);
        // Both specs are EXACTLY 1000, yet the asserted size is 200 by 100, so the cap from the
        // target ancestor wins over the exact specs.
        measure(capped, MeasureSpec.EXACTLY, 1000, MeasureSpec.EXACTLY, 1000);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // no ancestor of a screen's view has the target id: the walk ends at the window's root
        AspectRatioImageView uncapped = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectIntrinsicSize, "3")
                .addAttribute(R.attr.aspectRatioTarget, "@android:id/list")
                .addAttribute(R.attr.aspectRatioWidth, "0.5"));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(uncapped);
        measure(uncapped, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST, 100);
        // With no cap, the size matches the plain fit in the 1000 by 100 box from the first check.
        assertEquals(200, uncapped.getMeasuredWidth());
    }
}
