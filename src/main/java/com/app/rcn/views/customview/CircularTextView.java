/*
 * Draws a filled circle sized to the smaller measured dimension and centres a title in it, one
 * space-separated word per line. Each constructor sets an empty title and calls init, which reads
 * colors and title from XML attributes and sets up the two paints. onMeasure then fixes the square
 * size and the circle bounds that onDraw reads. setTitle and setTitleColor share the instance lock
 * with onDraw and request a redraw.
 */
package com.app.rcn.views.customview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.app.rcn.R;

public class CircularTextView extends View {
    private static final String TAG = CircularTextView.class.getSimpleName();

    private String mTitle;

    private final RectF mCircleBounds = new RectF();

    private final Paint mBackgroundColorPaint = new Paint();
    private final Paint mTitlePaint = new Paint();

    public CircularTextView(final Context context) {
        super(context);
        mTitle = "";
        init(null, 0);
    }

    public CircularTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mTitle = "";
        init(attrs, 0);
    }

    public CircularTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mTitle = "";
        init(attrs, defStyle);
    }

    public void init(final AttributeSet attrs, final int defStyle) {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircularTextView, defStyle, 0);
        final Resources resources = this.getResources();

        // Attribute index 0 holds the background color, 1 the title and 2 the text color. A
        // missing color falls back to the resource default, and a string Color.parseColor cannot
        // read throws IllegalArgumentException.
        String circleBackgroundHexColor = a.getString(0);
        if (circleBackgroundHexColor == null) {
            mBackgroundColorPaint.setColor(resources.getColor(R.color.circular_progress_default_background));
        } else {
            mBackgroundColorPaint.setColor(Color.parseColor(circleBackgroundHexColor));
        }


        String textHexColor = a.getString(2);
        if (textHexColor == null) {
            mTitlePaint.setColor(resources.getColor(R.color.circular_progress_default_title));
        } else {
            mTitlePaint.setColor(Color.parseColor(textHexColor));
        }

        final String title = a.getString(1);
        if (title != null) {
            mTitle = title;
        }

        a.recycle();

        mBackgroundColorPaint.setAntiAlias(true);
        mBackgroundColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mTitlePaint.setTextSize(30);
        mTitlePaint.setStyle(Paint.Style.FILL);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setShadowLayer(0.1f, 0.0f, 1.0f, Color.GRAY);
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        // With FILL_AND_STROKE, a full 360-degree sweep fills the whole oval, which is a circle
        // because onMeasure makes the bounds square.
        canvas.drawArc(mCircleBounds, 0, 360, false, mBackgroundColorPaint);
        if (!TextUtils.isEmpty(mTitle)) {

            // Repeated spaces give empty entries that draw as blank lines, and a title of only
            // spaces splits to an empty array, so nothing is drawn.
            final String[] textLines = mTitle.split(" ");
            // Every line starts at this x, taken from the word with the most characters, so all
            // lines share a left edge; for example, width 200 and a 60-pixel word give x = 100 -
            // 30 = 70.
            float x = getMeasuredWidth() / 2 - mTitlePaint.measureText(getLongText(textLines)) / 2f;
            float y = getMeasuredHeight() / 2;
            // ascent is negative, so this is the ascent height minus the descent; for example,
            // ascent -28 and descent 7 give 21.
            float lineSpacing = Math.abs(mTitlePaint.descent() + mTitlePaint.ascent());
            // Baseline of the first line, raised by half the block height; three lines at spacing
            // 21 in a 200-pixel view start at 100 - 31.5, cast to 68, then 89 and 110.
            int initialY = (int) (y - ((lineSpacing * textLines.length) / 2f));

            for (String line : textLines) {
                canvas.drawText(line, (int) x, initialY, mTitlePaint);
                initialY = (int) (initialY + lineSpacing);
            }
        }
        super.onDraw(canvas);

    }

    /**
     * @param sentences list of sentences
     * @return returns the longest sentence
     */
    private String getLongText(String[] sentences) {

        // Picks by character count, not drawn width, and a tie keeps the earliest entry.
        if (sentences.length == 0) {
            return "";
        } else if (sentences.length == 1) {
            return sentences[0];
        }
        String longestSentence = "";
        for (int i = 0; i < sentences.length; i++) {

            if (sentences[i].length() > longestSentence.length()) {
                longestSentence = sentences[i];
            }
        }

        return longestSentence;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The smaller default size becomes both sides, so the view is always square.
        final int size = Math.min(
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec),
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec));
        setMeasuredDimension(size, size);
        mCircleBounds.set(0, 0, size, size);
    }

    /**
     * A null title is accepted; onDraw then draws only the circle, but getTitle returns null.
     */
    public synchronized void setTitle(final String title) {
        mTitle = title;
        invalidate();
    }

    public synchronized void setTitleColor(final int color) {
        mTitlePaint.setColor(color);
        invalidate();
    }

    public String getTitle() {
        return mTitle;
    }

}
