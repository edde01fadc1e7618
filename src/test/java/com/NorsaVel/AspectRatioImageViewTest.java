/*
 * Builds the view from layout-style attributes under Robolectric and places it in a FrameLayout
 * whose id matches parentViewId. It then checks the size the view measures for a 2:1 drawable.
 */
package com.NorsaVel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    @Test
    public void fitsTheDrawableInsideItsShareOfTheAncestor()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute values are given as strings, as they would appear in a layout file.
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        image.setImageDrawable(drawable);

        // The ancestor gets only layout params and is never measured or laid out itself.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(image);

        // Half the ancestor's 400 px width caps the 300 px offered; 100x50 scales by two
        image.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(200, image.getMeasuredWidth());
        // 200 wide at the 2:1 ratio gives 100 high, and both stay under the 300 px limit.
        assertEquals(100, image.getMeasuredHeight());
    }
}
