/*
 * Sets a text view's typeface to the fonts/SF-UI-Text-Regular.otf asset, obtained through
 * FontCache.
 */
package com.app.rcn.views.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.app.rcn.utils.FontCache;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
        // In the layout editor preview init is skipped, so no asset is loaded there.
        if (!isInEditMode()) {
            init();
        }
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    protected void init() {
        Typeface tf = FontCache.get("fonts/SF-UI-Text-Regular.otf", getContext());
        setTypeface(tf);
    }
}
