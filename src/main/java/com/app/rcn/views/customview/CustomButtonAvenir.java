/*
 * A button that uses the SF-UI-Text-Regular asset typeface and, on API 21 and later, 0.2 em letter
 * spacing. Only the constructors that take attributes set the font; the context-only constructor
 * applies the letter spacing alone.
 */
package com.app.rcn.views.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.app.rcn.R;

public class CustomButtonAvenir extends AppCompatButton {

    public CustomButtonAvenir(Context context) {
        super(context);
        if (!isInEditMode()) {
            setLetterSpacing();
        }
    }

    public CustomButtonAvenir(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
        if (!isInEditMode()) {
            setLetterSpacing();
        }
    }

    public CustomButtonAvenir(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
        if (!isInEditMode()) {
            setLetterSpacing();
        }
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        // The AvenirMedium value is read and passed on, but the public overload loads a fixed
        // asset path and ignores it.
        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.AvenirMedium);
        String customFont = ta.getString(0);
        setCustomFont(ctx, customFont);
        ta.recycle();
    }

    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf;
        try {
            // Any exception while loading returns false and keeps the current typeface.
            tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/SF-UI-Text-Regular.otf");
        } catch (Exception e) {
            return false;
        }

        setTypeface(tf);
        return true;
    }

    private void setLetterSpacing() {
        // View.setLetterSpacing exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLetterSpacing(0.2f);
        }
    }

}
