/*
 * Image view that measures itself as a square by passing one size as an exact spec for both
 * dimensions.
 */
package com.app.rcn.views.customview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * A square image view
 */
public class SquareImageView extends AppCompatImageView {

  public SquareImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int finalSize;

    // An exact positive width wins, then an exact positive height, and otherwise the smaller bound
    // is used, so width AT_MOST 200 and height AT_MOST 500 give 200 by 200.
    if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
      finalSize = widthSize;
    } else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
      finalSize = heightSize;
    } else {
      finalSize = widthSize < heightSize ? widthSize : heightSize;
    }
    final int finalMeasureSpec = MeasureSpec.makeMeasureSpec(finalSize, MeasureSpec.EXACTLY);
    super.onMeasure(finalMeasureSpec, finalMeasureSpec);
  }
}
