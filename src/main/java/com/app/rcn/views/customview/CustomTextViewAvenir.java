/*
 * Text view that sets a bundled font asset and letter spacing when it is created. The inflating
 * constructors read a spacing flag from XML, and the context-only constructor applies only the
 * default spacing. Spacing is skipped in layout editor edit mode, but the font is still loaded
 * there.
 */
package com.app.rcn.views.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.app.rcn.R;

public class CustomTextViewAvenir extends AppCompatTextView {

  public CustomTextViewAvenir(Context context) {
    super(context);

    if (!isInEditMode()) {
      setLetterSpacing(getDefaultLetterSpacing());
    }
  }

  public CustomTextViewAvenir(Context context, AttributeSet attrs) {
    super(context, attrs);
    setCustomFont(context, attrs);
    if (!isInEditMode()) {
      setLetterSpacing(getLetterSpacing(attrs));
    }
  }

  public CustomTextViewAvenir(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setCustomFont(context, attrs);
    if (!isInEditMode()) {
      setLetterSpacing(getLetterSpacing(attrs));
    }
  }

  private void setCustomFont(Context context, AttributeSet attrs) {
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AvenirMedium);
    String customFont = ta.getString(0);
    setCustomFont(context, customFont);
    ta.recycle();
  }

  /**
   * Returns false and keeps the current typeface when the font asset cannot be opened, and returns
   * true once the font is applied.
   */
  public boolean setCustomFont(Context ctx, String asset) {
    Typeface tf;

    try {
      tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/SF-UI-Text-Regular.otf");
    } catch (Exception e) {
      return false;
    }

    setTypeface(tf);
    return true;
  }

  @Override public void setLetterSpacing(float letterSpacing) {
    // TextView letter spacing exists only from API 21, so on older devices this call does nothing
    // and the text keeps normal spacing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      super.setLetterSpacing(letterSpacing);
    }
  }

  /**
   * Returns 0.2 ems when the first CustomTextViewAvenir attribute is true, otherwise the 0.05
   * default. Recycling in finally releases the typed array on both returns.
   */
  public float getLetterSpacing(AttributeSet attrs) {
    float defaultSpacing = getDefaultLetterSpacing();

    TypedArray typedArray = getContext().getTheme()
            .obtainStyledAttributes(attrs, R.styleable.CustomTextViewAvenir, 0, 0);
    try {
      boolean applySpacing = typedArray.getBoolean(0, false);

      if (applySpacing) {
        return 0.2F;
      }

      return defaultSpacing;
    } finally {
      typedArray.recycle();
    }
  }

  public float getDefaultLetterSpacing() {
    return 0.05F;
  }
}
