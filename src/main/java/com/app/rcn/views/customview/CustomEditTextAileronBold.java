/*
 * A non-editable text view, since it extends AppCompatTextView, whose typeface comes from the
 * asset path in its AileronBold XML attribute. The context-only constructor leaves the default
 * typeface.
 */
package com.app.rcn.views.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.app.rcn.R;

public class CustomEditTextAileronBold extends AppCompatTextView {

    public CustomEditTextAileronBold(Context context) {
        super(context);
    }

    public CustomEditTextAileronBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public CustomEditTextAileronBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.AileronBold);
        // The attribute value goes to the public overload, which callers can also use later to
        // switch fonts.
        String customFont = ta.getString(0);
        setCustomFont(ctx, customFont);
        ta.recycle();
    }

    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf;
        try {
            // The path is relative to the assets folder; any exception while loading, such as a
            // missing file, returns false and keeps the current typeface.
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            return false;
        }

        setTypeface(tf);
        return true;
    }

}
