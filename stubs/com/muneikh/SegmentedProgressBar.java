// Stand-in for muneikh's SegmentedProgressBar: a bar that fills by itself over a set time (ValueAnimator), can be paused, resumed and reset, and marks segment ends with dividers.
package com.muneikh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public class SegmentedProgressBar extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    // Where each segment ends, as parts of the whole bar (0 to 1).
    private final List<Float> dividers = new ArrayList<>();

    private long autoProgressDuration;
    private float progress;
    private ValueAnimator animator;
    private boolean dividerEnabled;
    private float dividerWidth = 2f;
    private float cornerRadius;
    private int[] shaderColors;

    public SegmentedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.WHITE);
        dividerPaint.setColor(Color.BLACK);
    }

    /**
     * @param duration the time, in ms, the bar takes to fill from empty once resumed.
     */
    public void enableAutoProgressView(long duration) {
        autoProgressDuration = duration;
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    public void setDividerEnabled(boolean enabled) {
        dividerEnabled = enabled;
        invalidate();
    }

    public void setDividerWidth(float width) {
        dividerWidth = width;
        invalidate();
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    /**
     * @param colors the fill's colours from left to right.
     */
    public void setShader(int[] colors) {
        shaderColors = colors;
        updateShader();
        invalidate();
    }

    /**
     * Ends the current segment where the fill is now.
     */
    public void addDivider() {
        if (dividerEnabled) {
            dividers.add(progress);
            invalidate();
        }
    }

    public void pause() {
        if (animator != null && animator.isRunning()) {
            animator.pause();
        }
    }

    /**
     * Goes on filling: starts the fill if it has not started, continues it if paused.
     */
    public void resume() {
        if (animator != null) {
            if (animator.isPaused()) {
                animator.resume();
            }
            return;
        }
        if (autoProgressDuration <= 0 || progress >= 1f) {
            return;
        }
        animator = ValueAnimator.ofFloat(progress, 1f);
        animator.setDuration((long) (autoProgressDuration * (1f - progress)));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void reset() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0f;
        dividers.clear();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    private void updateShader() {
        if (shaderColors != null && shaderColors.length > 1 && getWidth() > 0) {
            fillPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, shaderColors, null, Shader.TileMode.CLAMP));
        } else {
            fillPaint.setShader(null);
            if (shaderColors != null && shaderColors.length == 1) {
                fillPaint.setColor(shaderColors[0]);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        rect.set(0, 0, width * progress, height);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
        if (dividerEnabled) {
            for (float divider : dividers) {
                float x = width * divider;
                canvas.drawRect(x - dividerWidth / 2, 0, x + dividerWidth / 2, height, dividerPaint);
            }
        }
    }
}
