// Stand-in for TourGuide's TourGuide: over the activity's content it dims the screen but the target, points at the target and shows a tooltip by it.
package tourguide.tourguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * playOn adds one full-screen layer to the activity's content view, and cleanUp removes it again.
 * The layer dims everything but the target's rectangle, centres the pointer dot on the target, and
 * places the tooltip by its gravity, kept inside the screen. The setters only store their parts,
 * so they must be called before playOn.
 */
public class TourGuide {

    /**
     * Only Click is offered here, while the TourGuide library also has horizontal and vertical
     * swipe techniques.
     */
    public enum Technique {
        // Taps on the target go through to it; taps elsewhere go to the overlay.
        Click
    }

    private final Activity activity;
    private Technique technique = Technique.Click;
    private Pointer pointer;
    private ToolTip toolTip;
    private Overlay overlay;
    private GuideLayout guideLayout;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        this.technique = technique;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide playOn(View target) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        guideLayout = new GuideLayout(activity, target);
        if (pointer != null) {
            guideLayout.pointerView = createPointerView(pointer);
            guideLayout.addView(guideLayout.pointerView);
        }
        if (toolTip != null) {
            guideLayout.toolTipView = createToolTipView(toolTip);
            guideLayout.addView(guideLayout.toolTipView);
        }
        content.addView(guideLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    public void cleanUp() {
        if (guideLayout != null && guideLayout.getParent() != null) {
            ((ViewGroup) guideLayout.getParent()).removeView(guideLayout);
        }
        guideLayout = null;
    }

    /**
     * The pointer is a plain, still dot here, while the library's pointer pulses with an
     * animation.
     */
    private View createPointerView(Pointer pointer) {
        int size = dp(pointer.sizeDp);
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(pointer.color);
        dot.setIntrinsicWidth(size);
        dot.setIntrinsicHeight(size);
        View view = new View(activity);
        view.setBackground(dot);
        view.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        return view;
    }

    private View createToolTipView(ToolTip toolTip) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(toolTip.backgroundColor);
        int padding = dp(12);
        box.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(activity);
        title.setText(toolTip.title);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(title);

        TextView description = new TextView(activity);
        description.setText(toolTip.description);
        description.setTextColor(0xFFFFFFFF);
        description.setTextSize(14);
        box.addView(description);

        box.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        toolTip.view = box;
        if (toolTip.onClickListener != null) {
            box.setOnClickListener(toolTip.onClickListener);
        }
        return box;
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Full-screen layer: dims everything but the target's rectangle and places the pointer and
     * the tooltip from the target's position at each layout.
     */
    @SuppressLint("ViewConstructor")
    private class GuideLayout extends FrameLayout {

        private final View target;
        private final Rect targetRect = new Rect();
        View pointerView;
        View toolTipView;

        GuideLayout(Context context, View target) {
            super(context);
            this.target = target;
            setWillNotDraw(false);
            if (overlay != null) {
                setClickable(true);
                setOnClickListener(overlay.onClickListener);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int[] targetLocation = new int[2];
            int[] ownLocation = new int[2];
            target.getLocationInWindow(targetLocation);
            getLocationInWindow(ownLocation);
            int x = targetLocation[0] - ownLocation[0];
            int y = targetLocation[1] - ownLocation[1];
            targetRect.set(x, y, x + target.getWidth(), y + target.getHeight());

            int width = right - left;
            int height = bottom - top;
            if (pointerView != null) {
                int pw = pointerView.getMeasuredWidth();
                int ph = pointerView.getMeasuredHeight();
                int px = targetRect.centerX() - pw / 2;
                int py = targetRect.centerY() - ph / 2;
                pointerView.layout(px, py, px + pw, py + ph);
            }
            if (toolTipView != null) {
                int tw = toolTipView.getMeasuredWidth();
                int th = toolTipView.getMeasuredHeight();
                int gravity = toolTip.gravity;
                int tx;
                switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.LEFT:
                        tx = targetRect.centerX() - tw;
                        break;
                    case Gravity.RIGHT:
                        tx = targetRect.centerX();
                        break;
                    default:
                        tx = targetRect.centerX() - tw / 2;
                }
                int ty = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP
                        ? targetRect.top - th : targetRect.bottom;
                tx = Math.max(0, Math.min(tx, width - tw));
                ty = Math.max(0, Math.min(ty, height - th));
                toolTipView.layout(tx, ty, tx + tw, ty + th);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (overlay == null) {
                return;
            }
            canvas.save();
            // The hole is always the target's rectangle here, while the library's overlay cuts a
            // circle unless a rectangle style is set.
            canvas.clipOutRect(targetRect);
            canvas.drawColor(overlay.backgroundColor);
            canvas.restore();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Not handled here, a touch on the target reaches the target below this layer.
            if (technique == Technique.Click && targetRect.contains((int) event.getX(), (int) event.getY())) {
                return false;
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
