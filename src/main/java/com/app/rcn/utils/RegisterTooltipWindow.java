package com.app.rcn.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.views.RegistrationActivityV2;

/**
 * Simple yet functional tooltip window class that can be attached to View
 */
public class RegisterTooltipWindow {
    
    private PopupWindow tipWindow;
    private LayoutInflater inflater;
    
    private View contentView;
    private TextView tvTip;
    private TextView tvTip2;

    private boolean isShown = false;

    private Context ctx;
    
    /**
     * The layout is inflated once. The same content view and text views are reused on every show,
     * so text from the last call stays until replaced.
     */
    public RegisterTooltipWindow(Activity ctx) {
        this.ctx = ctx;
        tipWindow = new PopupWindow(ctx);
        
        inflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        
        contentView = inflater.inflate(R.layout.tooltip_layout, null);
        tvTip = (TextView)contentView.findViewById(R.id.tooltip_text);
        tvTip2 = (TextView)contentView.findViewById(R.id.tooltip_text2);
    }
    
    public View getView() {
        if (contentView != null)
            return contentView;
        else
            return null;
    }
    
    /**
     * Shows tooltip window centered horizontally just below the anchor view
     * 
     * @param anchor view whose position is measured for the tooltip position
     * @param activity Activity where the view is located
     * @param text Tooltip text
     * @param useSecondText whether to show the text in the second text view
     */
    public void showToolTip(View anchor, final RegistrationActivityV2 activity, String text, boolean useSecondText) {
        tipWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        tipWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        tipWindow.setOutsideTouchable(false);
        tipWindow.setTouchable(true);
        tipWindow.setBackgroundDrawable(new BitmapDrawable());
        tipWindow.setContentView(contentView);
        tvTip.setText(text);
        // Both views get the text. The branch below decides which one is visible, so switching
        // useSecondText never shows stale text.
        tvTip2.setText(text);

        if (useSecondText) {
            tvTip.setVisibility(View.GONE);
            tvTip2.setVisibility(View.VISIBLE);
        } else {
            tvTip.setVisibility(View.VISIBLE);
            tvTip2.setVisibility(View.GONE);
        }

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
        contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        final int contentViewHeight = contentView.getMeasuredHeight();

        final int contentViewWidth = contentView.getMeasuredWidth();
        // With Gravity.NO_GRAVITY, showAtLocation treats x and y as screen coordinates of the
        // tooltip's top-left corner. For example, an anchor centred at 300 with a 200-wide tooltip
        // gives x = 200.
        final int position_x = anchorRect.centerX() - contentViewWidth / 2 ;
        final int position_y = anchorRect.bottom;

        // The show is posted to the phone number field's queue, so it runs after that view is
        // attached and has a window token to show against.
        activity.findViewById(R.id.PhoneNumber).post(new Runnable() {
            public void run() {
                // The tooltip sits just below the anchor.
                tipWindow.showAtLocation((View) activity.findViewById(R.id.PhoneNumber),
                        Gravity.NO_GRAVITY, position_x, position_y);

            }
        });

        // Set before the posted show runs, so isTooltipShown can report true before the popup is
        // on screen.
        isShown = true;
    }

    public boolean isTooltipShown() {
        if(tipWindow != null && isShown)
            return true;
        else
            return false;
    }

    public void dismissTooltip() {
        if (tipWindow != null && tipWindow.isShowing()) {
            tipWindow.dismiss();
            // The flag resets only if the popup was actually showing. Dismissing before the posted
            // show runs leaves it true.
            isShown = false;
        }
    }
}
