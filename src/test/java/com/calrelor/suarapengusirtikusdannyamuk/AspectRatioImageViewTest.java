/*
 * Tests how AspectRatioImageView sizes itself. A fit attribute keeps the drawable's ratio,
 * deriving the free side from the fixed one. An anchor view with a height ratio caps the size only
 * when one of the view's ancestors holds that anchor. Views are built from Robolectric attribute
 * sets and measured with explicit measure specs.
 */
package com.calrelor.suarapengusirtikusdannyamuk;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The placeholder drawable is 160 by 90.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets only the fit attribute and shows the 160 by 90 placeholder.
     */
    private AspectRatioImageView fitting(String fit) {
        final AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build());
        view.setImageResource(R.drawable.placeholder);
        return view;
    }

    @Test
    public void fitWidthAndFitHeightKeepTheDrawablesRatio() {
        final AspectRatioImageView wide = fitting("fitWidth");
        // Width is exactly 320, so height is 320 * 90 / 160 = 180, within the 1000 limit.
        wide.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        assertEquals(320, wide.getMeasuredWidth());
        assertEquals(180, wide.getMeasuredHeight());

        final AspectRatioImageView tall = fitting("fitHeight");
        // Height is exactly 45, so width is 45 * 160 / 90 = 80.
        tall.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(45, EXACTLY));
        assertEquals(80, tall.getMeasuredWidth());
        assertEquals(45, tall.getMeasuredHeight());
    }

    @Test
    public void anchorInTheAppsLayoutCapsTheSize() {
        final View root = LayoutInflater.from(context).inflate(R.layout.main, null);
        // 400 by 200, with the layout's height ratio of 0.4, leaves 400 by 80 to fit 160 by 90 in.
        root.setLayoutParams(new ViewGroup.LayoutParams(400, 200));
        final View header = root.findViewById(R.id.header);
        // The 1000 by 1000 specs are bigger than the cap, so the size measured is the cap's.
        // Height 80 gives width 80 * 160 / 90 = 142.2, which is truncated to 142.
        header.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(1000, EXACTLY));
        assertEquals(142, header.getMeasuredWidth());
        assertEquals(80, header.getMeasuredHeight());
    }

    @Test
    public void anchorThatNoAncestorHoldsLeavesTheSizeUncapped() {
        // The anchor names the tracks list, which the activity holding only this view does not
        // contain.
        final AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "fitWidth").addAttribute(R.attr.anchorView, "@id/tracks")
                .addAttribute(R.attr.heightRatio, "0.4").build());
        view.setImageResource(R.drawable.placeholder);
        // Attached to a window, the walk up the parents ends above the root view.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        // This is the uncapped fitWidth height from the first test, so without a found anchor the
        // height ratio has no effect.
        assertEquals(180, view.getMeasuredHeight());
    }
}
