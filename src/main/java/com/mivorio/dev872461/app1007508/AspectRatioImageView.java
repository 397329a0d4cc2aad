/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio during measurement. The
 * constructor reads a set of sizing flags, an optional ancestor id and two fractions of that
 * ancestor's size. onMeasure first works out the space left inside the padding and can shrink it
 * to those fractions of the ancestor. It then turns the drawable's proportions into one or two
 * EXACTLY specs, which it passes to ImageView's own measuring. With no drawable, no usable
 * intrinsic size or no flag set, the incoming specs pass through unchanged.
 */
package com.mivorio.dev872461.app1007508;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * Id of the ancestor whose size can cap this view; -1, the default when the attribute is
     * absent, turns the ancestor lookup off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height, both defaulting to 1.0; when both stay 1.0 the
     * ancestor is not looked up even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The flags attribute is a bit set: bit 1 turns on width-driven sizing and bit 2
        // height-driven sizing, so a value of 3 turns on both.
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // Space left for the image inside the padding, taken from the spec size whatever its mode;
        // e.g. a 320 px width spec with 10 px padding on each side leaves 300.
        double maxwidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxheight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        if ((parentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            View parent = (View)getParent();
            // Walks up the ancestors until one has the configured id; the walk ends at the first
            // parent that is not a View, so an id that is never found leaves both limits
            // untouched.
            while (parent != null) {
                //Find the specified parent and if it has device dimensions specified
                //limit the ImageView to the specified parent percentage
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double maxParentWidth;
                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's last measured width is used instead,
                        // e.g. 600 px times 0.5 minus 20 px padding gives 280.
                        if (params.width > 0) {
                            maxParentWidth = (params.width * widthRatio) - hPadding;
                        } else {
                            maxParentWidth = (parent.getMeasuredWidth() * widthRatio) - hPadding;
                        }

                        double maxParentHeight;
                        if (params.height > 0) {
                            maxParentHeight = (params.height * heightRatio) - vPadding;
                        } else {
                            maxParentHeight = (parent.getMeasuredHeight() * heightRatio) - vPadding;
                        }

                        //Take the smaller of this view and parent specified dimensions
                        if ((maxParentWidth > 0) && maxwidth > maxParentWidth)
                            maxwidth = maxParentWidth;
                        if ((maxParentHeight > 0) && maxheight > maxParentHeight)
                            maxheight = maxParentHeight;
                    }
                    break;
                }
                parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();
                if (iw > 0 && ih > 0) {
                    // Fits the drawable inside both limits by taking the smaller scale: a 200x100
                    // drawable in 300x400 gives scales 1.5 and 4, so 1.5, which makes it 300x150
                    // plus padding.
                    double scaleWidth = Math.abs(maxwidth / iw);
                    double scaleHeight = Math.abs(maxheight / ih);
                    double scale = Math.min(scaleWidth, scaleHeight);
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    int width = (int)((iw * scale) + 0.5) + hPadding;
                    int height = (int)((ih * scale) + 0.5) + vPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    //We don't have dimensions, so it doesn't matter
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else  if (useWidthRatio) {
                double iw = d.getIntrinsicWidth();
                if (iw > 0) {
                    double ih = d.getIntrinsicHeight();
                    // Height follows the available width rather than the final measured width,
                    // e.g. 300 px for a 200x100 drawable gives 150 plus vertical padding; the
                    // width spec passes through unchanged.
                    int height = (int) ((maxwidth * ih / iw) + 0.5) + vPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    //We don't have dimensions, so it doesn't matter
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double ih = d.getIntrinsicHeight();
                if (ih > 0) {
                    double iw = d.getIntrinsicWidth();
                    // Mirror of the width case: width follows the available height times the
                    // drawable's width-to-height ratio, while the height spec passes through.
                    int width = (int) ((maxheight * iw / ih) + 0.5) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    //We don't have dimensions, so it doesn't matter
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            //We don't have dimensions, so it doesn't matter
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
