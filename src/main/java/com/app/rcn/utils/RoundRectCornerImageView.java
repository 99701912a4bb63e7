package com.app.rcn.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView that clips its content to a rectangle with rounded corners.
 */
public class RoundRectCornerImageView extends AppCompatImageView {

    private RectF rect;           // RectF covering the whole view
    private Path  path;           // Path to draw a rounded-Rect for clipping around the RectF
    /**
     * In pixels, not dp. The same value is used for both axes, so the corners are circular arcs.
     */
    private float radius = 25.0f; // default radius of the rounded corner

    public RoundRectCornerImageView(Context context) {
        super(context);
        init();
    }

    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundRectCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); // invoke super constructor method
        init();
    }

    private void init() {
        path = new Path();
    }

    /**
     * The rect is rebuilt on every draw so the clip follows the view's current size. The path is
     * clipped before super.onDraw so the image is drawn inside the rounded shape.
     */
    protected void onDraw(Canvas canvas) {
        // intialize the Rect the same size as the view (total size)
        rect = new RectF(0,0, this.getWidth(), this.getHeight());

        // 1. create a Path from the rounded rect of the entire view
        Path  path = this.path;  //  <-- Path from the Class
        RectF rect = this.rect;  //  <-- RectF from the Class
        // radX is half the ellipse width and radY is half the ellipse height.
        float radX    = radius;
        float radY    = radius;
        // The path is reused across frames. Without reset, each draw would add another rounded
        // rect to it.
        path.reset();
        path.addRoundRect( rect, radX, radY, Path.Direction.CW );

        // 2. set the Path as the clipping mask on the canvas
        canvas.clipPath( path );

        // .3 invoke the super's onDraw method
        super.onDraw( canvas );
    }
}
