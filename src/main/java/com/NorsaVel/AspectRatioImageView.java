/*
 * Sizes an image view so its drawable keeps its aspect ratio, and can cap the space it uses at a
 * fraction of a chosen ancestor's size. The constructor reads the adjust flags, the ancestor id
 * and the ratios from XML attributes once. onMeasure then works out the content box left after
 * padding, narrows it by the ancestor cap, and passes exact measure specs to ImageView.
 */
package com.NorsaVel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Set to -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
     */
    private final int parentViewId;
    private final double widthRatio;   // ratio of parent
    private final double heightRatio;  // ratio of parent


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // flag bits: 0x01 adjusts the height, 0x02 adjusts the width
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        // With both bits set (adjust value 3), onMeasure fits the drawable inside the box in both
        // directions.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        // Content box available to the drawable; padding is added back when the final specs are
        // built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // The ancestor cap only applies when at least one ratio differs from 1, so ratios of
        // exactly 1 never shrink the box even when an id is set.
        if (parentViewId != -1 && ( widthRatio != 1.0 || heightRatio != 1.0 )) {

            // find the ancestor with the specific id
            ViewParent p = getParent();
            while (true) {
                View v = (View) p;
                if (v == null) break;
                if (v.getId() == parentViewId) {

                    double maxW = 0;
                    double maxH = 0;

                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // An explicit positive layout size wins; otherwise the ancestor's last
                        // measured size is used, which is 0 before it has been measured and then
                        // leaves the box unchanged.
                        int parentWidth = lp.width > 0 ? lp.width : v.getMeasuredWidth();
                        int parentHeight = lp.height > 0 ? lp.height : v.getMeasuredHeight();

                        maxW = parentWidth * widthRatio - paddingH;
                        maxH = parentHeight * heightRatio - paddingV;
                    }

                    // The cap can only shrink the box, and a non-positive cap (no layout params,
                    // or padding larger than the scaled size) is ignored.
                    if (maxW > 0.0 && maxWidth > maxW)
                        maxWidth = maxW;
                    if (maxH > 0.0 && maxHeight > maxH)
                        maxHeight = maxH;

                    break;
                }
                p = v.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {

            if (adjustHeight && adjustWidth) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                // A drawable with no intrinsic size reports -1, so measurement falls back to the
                // incoming specs.
                if (w > 0. && h > 0.) {
                    double sw = maxWidth;
                    double sh = maxHeight;
                    // Scale that fits the drawable inside the box; a 200x100 drawable in a 300x300
                    // box gives s = min(1.5, 3) = 1.5, so the content becomes 300x150.
                    double s = Math.min(Math.abs(sw/w), Math.abs(sh/h));
                    // Adding 0.5 before truncating rounds to the nearest pixel.
                    sw = paddingH + (int) (w * s + 0.5);
                    sh = paddingV + (int) (h * s + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)sw, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec((int)sh, MeasureSpec.EXACTLY));

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {

                if (adjustHeight) {
                    double w = d.getIntrinsicWidth();
                    // Height follows the available width: a 200x100 drawable with maxWidth 400
                    // gets a height of 400*100/200 = 200 plus vertical padding, while the width
                    // spec passes through unchanged.
                    if (w > 0.)
                        // The width of the holding parent
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec( paddingV + (int) (0.5 + maxWidth * d.getIntrinsicHeight() / w), MeasureSpec.EXACTLY));
                    else
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else if (adjustWidth) {
                    // Mirror case: the width is derived from the available height and the
                    // intrinsic aspect ratio.
                    double h = d.getIntrinsicHeight();
                    if (h > 0.)
                        // The height of the holding parent
                        super.onMeasure(MeasureSpec.makeMeasureSpec( paddingH +(int) (0.5 + maxHeight * d.getIntrinsicWidth() / h), MeasureSpec.EXACTLY), heightMeasureSpec);
                    else
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


}
