// Stand-in for FancyCoverFlow's FancyCoverFlow: the framework Gallery (a centred, flingable row of cards), optionally drawing a faded mirror image under each card.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {

    private boolean reflectionEnabled;
    private float reflectionRatio = 0.4f;
    private int reflectionGap = 20;

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReflectionEnabled(boolean reflectionEnabled) {
        this.reflectionEnabled = reflectionEnabled;
        invalidate();
    }

    /**
     * @param reflectionRatio the part of a card's height mirrored under it.
     */
    public void setReflectionRatio(float reflectionRatio) {
        this.reflectionRatio = reflectionRatio;
        invalidate();
    }

    public void setReflectionGap(int reflectionGap) {
        this.reflectionGap = reflectionGap;
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (reflectionEnabled && reflectionRatio > 0) {
            // The card's lower part, flipped, below the card; a third as opaque.
            int height = Math.round(child.getHeight() * reflectionRatio);
            int mirrorLine = child.getBottom() + reflectionGap / 2;
            int save = canvas.saveLayerAlpha(child.getLeft(), mirrorLine + reflectionGap / 2f,
                    child.getRight(), mirrorLine + reflectionGap / 2f + height, 85);
            canvas.scale(1, -1, 0, mirrorLine);
            more |= super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(save);
        }
        return more;
    }

    public static class LayoutParams extends Gallery.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
