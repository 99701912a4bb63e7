/*
 * Image view that can force its measured size to follow an aspect ratio and draws its drawable
 * through a matrix that covers the view. The drawable is centred horizontally and pinned to the
 * top. The ratio, the enable flag and the dominant dimension come from styled attributes,
 * constructor arguments or setters, and onMeasure applies them after the superclass has measured.
 * setFrame marks that a frame exists and rebuilds the matrix whenever the bounds change. Each
 * setImage* override rebuilds it against the current width and height.
 */
package com.app.rcn.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.app.rcn.R;

public class AspectRatioImageView extends AppCompatImageView {

    /**
     * Value 2 is also the default mode: height is derived as width divided by the ratio, while the
     * width mode multiplies instead.
     */
    public static final int CUSTOM_MEASUREMENT = 2;

    public static final int MEASUREMENT_HEIGHT = 1;
    private static final float DEFAULT_ASPECT_RATIO = 1.0f;
    private static final boolean DEFAULT_ASPECT_RATIO_ENABLED = false;
    private static final int DEFAULT_DOMINANT_MEASUREMENT = CUSTOM_MEASUREMENT;
    public static final int MEASUREMENT_WIDTH = 0;
    private float aspectRatio;
    private boolean aspectRatioEnabled;
    private int dominantMeasurement;
    private Matrix mMatrix;

    private boolean mHasFrame;

    /**
     * Chaining with a null attribute set yields the defaults: ratio 1.0, ratio disabled and
     * CUSTOM_MEASUREMENT. The scale type and matrix are then set again after the chained
     * constructor returns.
     */
    public AspectRatioImageView(final Context context) {

        this(context, null);

        super.setScaleType(ScaleType.MATRIX);
        mHasFrame = false;

        mMatrix = new Matrix();
    }

    /**
     * Turns the ratio on with CUSTOM_MEASUREMENT, so with ratio 1.5 a 300-pixel-wide view measures
     * 200 pixels high.
     */
    public AspectRatioImageView(final Context context, final float aspectRatio) {

        this(context);

        this.aspectRatio = aspectRatio;
        this.aspectRatioEnabled = true;
        this.dominantMeasurement = DEFAULT_DOMINANT_MEASUREMENT;

        super.setScaleType(ScaleType.MATRIX);
        mHasFrame = false;

        mMatrix = new Matrix();
    }

    public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {

        super(context, attributeSet);

        super.setScaleType(ScaleType.MATRIX);
        mHasFrame = false;

        mMatrix = new Matrix();

        final TypedArray attributes = context.obtainStyledAttributes(attributeSet,
                R.styleable.AspectRatioImageView);
        // Indices 0, 1 and 2 are positions in the AspectRatioImageView styleable array, so that
        // attribute order must stay ratio, enabled, dominant.
        aspectRatio = attributes.getFloat(0, DEFAULT_ASPECT_RATIO);
        aspectRatioEnabled = attributes.getBoolean(1, DEFAULT_ASPECT_RATIO_ENABLED);
        dominantMeasurement = attributes.getInt(2, DEFAULT_DOMINANT_MEASUREMENT);

        attributes.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!aspectRatioEnabled) {
            return;
        }

        final int newWidth;
        final int newHeight;
        // Given a measured 300x200 view and ratio 1.5, width mode gives 300x450, height mode gives
        // 300x200, and custom mode gives 300x200. Truncation applies, so a width of 301 in custom
        // mode gives height 200.
        switch (dominantMeasurement) {
            case MEASUREMENT_WIDTH:
                newWidth = getMeasuredWidth();
                newHeight = (int)(newWidth * aspectRatio);
                break;

            case MEASUREMENT_HEIGHT:
                newHeight = getMeasuredHeight();
                newWidth = (int)(newHeight * aspectRatio);
                break;

            case CUSTOM_MEASUREMENT:
                newWidth = getMeasuredWidth();
                // With a ratio of 0, float division gives infinity, and the int cast turns that
                // into Integer.MAX_VALUE.
                newHeight = (int)(newWidth / aspectRatio);
                break;

            // Reachable only through an attribute value outside 0 to 2, because
            // setDominantMeasurement rejects such values.
            default:
                throw new IllegalStateException(
                        "Unknown measurement with ID " + dominantMeasurement);
        }

        setMeasuredDimension(newWidth, newHeight);

    }

    public float getAspectRatio() {

        return aspectRatio;
    }

    public boolean getAspectRatioEnabled() {

        return aspectRatioEnabled;
    }

    public int getDominantMeasurement() {

        return dominantMeasurement;
    }

    public void setAspectRatio(final float aspectRatio) {

        this.aspectRatio = aspectRatio;

        //if aspectRatioEnabled is false, there will be no changes for the next layout pass -> no need to requestLayout()
        if (aspectRatioEnabled) {
            requestLayout();
        }
    }

    public void setAspectRatioEnabled(final boolean aspectRatioEnabled) {

        this.aspectRatioEnabled = aspectRatioEnabled;
        // Layout is requested on every call, since turning the ratio off must also restore the
        // size the superclass measured.
        requestLayout();
    }

    public void setDominantMeasurement(final int dominantMeasurement) {

        if ((dominantMeasurement != MEASUREMENT_HEIGHT) && (dominantMeasurement
                != MEASUREMENT_WIDTH) && (dominantMeasurement != CUSTOM_MEASUREMENT)) {
            throw new IllegalArgumentException("Invalid measurement type.");
        }

        this.dominantMeasurement = dominantMeasurement;
        requestLayout();
    }




    @Override
    protected boolean setFrame(final int left, final int top, final int right, final int bottom) {

        // changed is true only when position or size differs from the previous frame, so the
        // matrix is not rebuilt on identical layouts.
        final boolean changed = super.setFrame(left, top, right, bottom);
        if (changed) {

            mHasFrame = true;
            setupScaleMatrix(right - left, bottom - top);
        }
        return changed;
    }

    private void setupScaleMatrix(final int availableWidth, final int availableHeight) {

        // Before the first frame the view's width and height are still zero, so drawables set
        // earlier are scaled once setFrame runs.
        if (!mHasFrame) {
            return;
        }

        final Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        final Matrix matrix = mMatrix;
        final int drawableWidth = drawable.getIntrinsicWidth();
        final int drawableHeight = drawable.getIntrinsicHeight();

        final float heightFactor;
        // The larger factor makes the drawable cover both dimensions. For a 400x300 view and a
        // 200x200 drawable the factors are 1.5 and 2, so 2 is used.
        heightFactor = Math.max((float)availableHeight / (float)drawableHeight,
                (float)availableWidth / (float)drawableWidth);

        final float translateX = -(float)drawableWidth / 2f;
        final float translateY = 0;

        // The matrix moves the drawable's horizontal centre to x=0, scales about the origin and
        // shifts by half the view width. In the 400x300 example the scaled drawable spans x 0 to
        // 400 and y 0 to 400, so the bottom 100 pixels fall outside the view.
        matrix.setTranslate(translateX, translateY);
        matrix.postScale(heightFactor, heightFactor, 0, 0);
        matrix.postTranslate((float)availableWidth / 2f, 0);

        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {

        super.setImageDrawable(drawable);
        setupScaleMatrix(getWidth(), getHeight());
    }

    @Override
    public void setImageResource(final int resId) {

        super.setImageResource(resId);
        setupScaleMatrix(getWidth(), getHeight());
    }

    @Override
    public void setImageURI(final Uri uri) {

        super.setImageURI(uri);
        setupScaleMatrix(getWidth(), getHeight());
    }
}
