/*
 * Text view that on creation sets a bold font asset fetched through FontCache, skipping the lookup
 * in layout editor edit mode so previews do not touch assets.
 */
package com.app.rcn.views.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.app.rcn.utils.FontCache;

public class HeaderTextView extends AppCompatTextView {

  public HeaderTextView(Context context) {
    super(context);

    if (!isInEditMode()) {
      init();
    }
  }

  public HeaderTextView(Context context, AttributeSet attrs) {
    super(context, attrs);

    if (!isInEditMode()) {
      init();
    }
  }

  protected void init() {
    Typeface tf = FontCache.get("fonts/SF-UI-Text-Bold.otf", getContext());
    setTypeface(tf);
  }
}
