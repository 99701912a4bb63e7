/*
 * An editable field that uses the SF-UI-Text-Regular asset typeface and 0.05 em letter spacing,
 * and passes key events seen before the input method to two optional listeners. The listeners are
 * set through the two setters and may stay null, in which case their calls are skipped.
 */
package com.app.rcn.views.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.app.rcn.R;

public class CustomEditTextAvenir extends AppCompatEditText {

    private OnHideKeyboard onHideKeyboard;
    private OnKeyPressEvent onKeyPressEvent;

    public void setOnHideKeyboard(OnHideKeyboard onHideKeyboard) {
        this.onHideKeyboard = onHideKeyboard;
    }

    public void setOnKeyPressEvent(OnKeyPressEvent onKeyPressEvent) {
        this.onKeyPressEvent = onKeyPressEvent;
    }

    public CustomEditTextAvenir(Context context) {
        super(context);
        if (!isInEditMode()) {
            setLetterSpacing();
        }
    }

    public CustomEditTextAvenir(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
        if (!isInEditMode()) {
            setLetterSpacing();
        }
    }

    public CustomEditTextAvenir(Context context, AttributeSet attrs, int defStyle) {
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
            // Any exception returns false and keeps the current typeface.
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
            setLetterSpacing(0.05f);
        }
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, KeyEvent event) {
        // The event action is not checked, so each back event that reaches this method, down or
        // up, goes to the listener.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (onHideKeyboard != null) {
                onHideKeyboard.onHideKeyboard();
                // Returning false here skips onKeyPressEvent and the superclass, and leaves the
                // back event unconsumed so the input method still receives it.
                return false;
            }
        }
        // All other keys reach this listener before the superclass decides the return value, and
        // so does back when no hide listener is set.
        if (onKeyPressEvent != null) {
            onKeyPressEvent.onKeyPressEvent(keyCode);
        }
        return super.onKeyPreIme(keyCode, event);
    }


    public interface OnHideKeyboard {
        void onHideKeyboard();
    }

    public interface OnKeyPressEvent {
        void onKeyPressEvent(int keyCode);
    }
}
