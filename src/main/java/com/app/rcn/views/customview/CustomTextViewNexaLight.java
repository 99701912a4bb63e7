/*
 * Text view that, when inflated from XML, takes its typeface from the asset path named by the
 * first NexaLight attribute. Built from code with only a context, it keeps the default typeface.
 */
package com.app.rcn.views.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.app.rcn.R;

public class CustomTextViewNexaLight extends AppCompatTextView {

  public CustomTextViewNexaLight(Context context) {
    super(context);
  }

  public CustomTextViewNexaLight(Context context, AttributeSet attrs) {
    super(context, attrs);
    setCustomFont(context, attrs);
  }

  public CustomTextViewNexaLight(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setCustomFont(context, attrs);
  }

  private void setCustomFont(Context context, AttributeSet attrs) {
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NexaLight);
    String customFont = ta.getString(0);
    setCustomFont(context, customFont);
    ta.recycle();
  }

  /**
   * Returns false and changes nothing if the asset cannot be turned into a typeface, and true
   * after setting it.
   */
  public boolean setCustomFont(Context ctx, String asset) {
    Typeface tf;

    try {
      tf = Typeface.createFromAsset(ctx.getAssets(), asset);
    } catch (Exception e) {
      return false;
    }

    setTypeface(tf);
    return true;
  }
}
