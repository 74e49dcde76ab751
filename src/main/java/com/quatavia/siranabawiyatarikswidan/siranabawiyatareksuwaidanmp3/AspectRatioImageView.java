/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio, using flags and ratios
 * read once from XML attributes in the constructor. In onMeasure the space from the measure specs,
 * less padding, may first be capped by a fraction of a chosen ancestor's size, found by walking up
 * the parent chain. The flags then pick one of three cases: derive height from width, derive width
 * from height, or fit the whole picture inside both. If none of them applies, measuring falls back
 * to ImageView's own.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Fixed at construction from aspectMeasure; both true selects the fit-inside case in
     * onMeasure.
     */
    private final boolean measureHeightFromWidth;
    private final boolean measureWidthFromHeight;
    /**
     * Id of the ancestor whose size caps the available space; it is matched against each parent's
     * getId().
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height that the content may use, both 1.0 by default.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //get styled attributes
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // Bit 1 of aspectMeasure derives height from width, bit 2 derives width from height; a
        // value of 3 sets both and fits the picture inside the available box.
        measureHeightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMeasure, 0) & 1) == 1;
        measureWidthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMeasure, 0) & 2) == 2;
        // NO_ID means no ancestor limit.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectAncestor, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

        // The TypedArray must be recycled after reading, and every field is final, so all
        // attributes are read here.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecValue = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecValue = MeasureSpec.getSize(heightMeasureSpec);

        int scaledWidth = widthSpecValue;
        int scaledHeight = heightSpecValue;

        //remove the padding
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // The spec size is used whatever its mode, and padding is taken off so that only the
        // content box is scaled.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // The ancestor cap is applied only when an ancestor id is set and at least one ratio
        // differs from 1.0.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // walk up the view hierarchy until the configured ancestor is found
            ViewParent parent = getParent();
            while (parent instanceof View) {
                View parentView = (View) parent;
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used instead; for
                        // example, width 1000, widthRatio 0.5 and hPadding 20 give a limit of 480.
                        double parentWidth = (lp.width > 0) ? lp.width : parentView.getMeasuredWidth();
                        double availableWidthLimit = parentWidth * widthRatio - hPadding;
                        double availableHeightLimit;
                        if (lp.height > 0) {
                            availableHeightLimit = lp.height * heightRatio - vPadding;
                        } else {
                            availableHeightLimit = parentView.getMeasuredHeight() * heightRatio - vPadding;
                        }
                        // A limit can only shrink the available space, never grow it, and a limit
                        // that is not positive is ignored.
                        if (availableWidthLimit > 0 && availableWidth > availableWidthLimit) {
                            availableWidth = availableWidthLimit;
                        }
                        if (availableHeightLimit > 0 && availableHeight > availableHeightLimit) {
                            availableHeight = availableHeightLimit;
                        }
                    }
                    // Only the first matching ancestor counts; without a match the loop ends at
                    // the first parent that is not a View, null included.
                    break;
                }
                parent = parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (measureHeightFromWidth && measureWidthFromHeight) {
                //the dimension of the picture will completely win
                double w = drawable.getIntrinsicWidth();
                double h = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report a non-positive value, so they skip
                // scaling and reach the default measure below.
                if (w > 0 && h > 0) {
                    // The smaller factor makes the picture fit both ways; available 400x300 and a
                    // 200x100 drawable give factors 2 and 3, so 400x200. Math.abs keeps the factor
                    // positive when padding exceeds the spec size.
                    double factorW = Math.abs(availableWidth / w);
                    double factorH = Math.abs(availableHeight / h);
                    double factor = Math.min(factorW, factorH);
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back because an EXACTLY spec covers the whole view.
                    scaledWidth = (int) (w * factor + 0.5) + hPadding;
                    scaledHeight = (int) (h * factor + 0.5) + vPadding;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (measureHeightFromWidth) {
                double w = drawable.getIntrinsicWidth();
                if (w > 0) {
                    double h = drawable.getIntrinsicHeight();
                    // For example, an available width of 300 and a 200x100 drawable give a height
                    // of 150 plus vPadding; the width spec passes through unchanged.
                    scaledHeight = (int) (availableWidth * h / w + 0.5) + vPadding;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (measureWidthFromHeight) {
                double h = drawable.getIntrinsicHeight();
                if (h > 0) {
                    double w = drawable.getIntrinsicWidth();
                    // The mirror of the case above: the height is kept and the width follows the
                    // drawable's ratio.
                    scaledWidth = (int) (availableHeight * w / h + 0.5) + hPadding;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached when there is no drawable, no flag is set, or the needed intrinsic size is not
        // positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
