/*
 * A text view that uses the SF-UI-Text-Regular asset typeface when built with attributes; the
 * context-only constructor leaves the default typeface.
 */
package com.app.rcn.views.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.app.rcn.R;

public class CustomTextViewAileronRegular extends AppCompatTextView {

    public CustomTextViewAileronRegular(Context context) {
        super(context);
    }

    public CustomTextViewAileronRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public CustomTextViewAileronRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.AileronRegular);
        // The AileronRegular value is read and passed on, but the public overload loads a fixed
        // asset path and ignores it.
        String customFont = ta.getString(0);
        setCustomFont(ctx, customFont);
        ta.recycle();
    }

    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf;
        try {
            // Any exception while loading returns false and keeps the current typeface, so callers
            // can check the result to see if the font applied.
            tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/SF-UI-Text-Regular.otf");
        } catch (Exception e) {
            return false;
        }

        setTypeface(tf);
        return true;
    }

}
