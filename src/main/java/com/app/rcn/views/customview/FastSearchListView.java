/*
 * List view that draws a translucent letter index along its right edge and jumps the list to the
 * touched letter's section. onDraw lays out the bar and stores its left edge and per-letter height
 * in fields that onTouchEvent reads, so touch mapping relies on an earlier draw. Touches left of
 * the bar go to normal list handling, and touches on it set the letter drawn in the middle of the
 * view. The adapter must implement SectionIndexer, with section indexes in the same order as the
 * letters.
 */
package com.app.rcn.views.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class FastSearchListView extends ListView {

  private String[] sections;
  private String section;
  private boolean showLetter = true;
  private Context ctx;
  private float sx;
  private int indexSize;

  public FastSearchListView(Context context, String xml) {
    super(context);
    ctx = context;
    init();
  }

  public FastSearchListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    ctx = context;
    init();
  }

  public FastSearchListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    ctx = context;
    init();
  }

  private void init() {
    // Fills 21 one-letter sections in the order of the literal string, and section index i is what
    // getPositionForSection receives.
    sections = new String[21];

    for (int i = 0; i < 21; i++) {
      sections[i] = "" + "abcdefghilmnopqrstuvz".charAt(i);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // The bar is 20 dp wide, so at density 2 it is 40 px and the letters are drawn at half that,
    // 20 px.
    float sideIndexHeight = 20 * getSizeInPixel(ctx);
    sx = getWidth() - getPaddingRight() - sideIndexHeight;

    Paint sidePaint = new Paint();
    sidePaint.setColor(0xffffffff);
    sidePaint.setAlpha(100);
    canvas.drawRect(sx, getPaddingTop(), sx + sideIndexHeight,
            getHeight() - getPaddingBottom(), sidePaint);
    // Uses integer division, so 840 px of content over 21 letters gives 40 px per letter, with
    // letter i's baseline at paddingTop + 40 * (i + 1).
    indexSize = (getHeight() - getPaddingTop() - getPaddingBottom()) / sections.length;
    Paint indexPaint = new Paint();
    indexPaint.setColor(0xff444444);
    indexPaint.setTextSize(sideIndexHeight / 2);

    for (int i = 0; i < sections.length; i++) {
      String text = sections[i].toUpperCase();

      canvas.drawText(text, sx + indexPaint.getTextSize() / 2,
              getPaddingTop() + indexSize * (i + 1), indexPaint);
    }

    if ((section != null) & showLetter) {

      if (!section.equals("")) {
        Paint sectionPaint = new Paint();
        sectionPaint.setColor(0xff444444);
        sectionPaint.setTextSize(40);

        canvas.drawText(section.toUpperCase(), getWidth() / 2, getHeight() / 2, sectionPaint);
      }
    }
  }

  private static float getSizeInPixel(Context ctx) {
    return ctx.getResources().getDisplayMetrics().density;
  }

  @Override
  public void setAdapter(ListAdapter in) {
    super.setAdapter(in);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    float x = ev.getX();
    float y;

    switch (ev.getAction()) {

      case MotionEvent.ACTION_DOWN:

        if (x < sx) return super.onTouchEvent(ev);

        y = ev.getY();
        int position = (int) Math.floor((y - getPaddingTop() - getPaddingBottom()) / indexSize);
        // keep the touched index inside the section bar
        position = Math.max(0, Math.min(position, sections.length - 1));
        section = sections[position];

        setSelection(((SectionIndexer) getAdapter()).getPositionForSection(position));

        break;

      case MotionEvent.ACTION_UP:
        // Schedules hiding of the centred letter 30 seconds after each release, through a new
        // handler on the current thread's looper.
        new ListHandler().sendEmptyMessageDelayed(0, 30000L);
        if (x < sx) return super.onTouchEvent(ev);
        break;

      case MotionEvent.ACTION_MOVE:

        if (x < sx) return super.onTouchEvent(ev);

        y = ev.getY();
        // For example, y = 100 with 40 px letters gives floor(2.5) = 2, the third letter.
        int position2 = (int) Math.floor(y / indexSize);
        position2 = Math.max(0, Math.min(position2, sections.length - 1));
        section = sections[position2];

        setSelection(((SectionIndexer) getAdapter()).getPositionForSection(position2));
        break;

      default:
        break;
    }
    return true;
  }

  private class ListHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      showLetter = false;
      FastSearchListView.this.invalidate();
    }
  }
}
