/*
 * Shows a text tooltip in a PopupWindow beside an anchor view and hides it after 30 seconds. The
 * constructor inflates the layout once and keeps its two TextViews. showToolTip fills both views
 * with the same text, shows only the one chosen by sideBlue and places the popup from the anchor's
 * screen bounds. It then posts a delayed message to the handler, which dismisses the popup if it
 * is still showing.
 */
package com.app.rcn.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.rcn.R;

public class TooltipWindow {

	private PopupWindow tipWindow; 
	private View contentView; 
	private TextView tvTip; 
	private TextView tvTip2; 
	private LayoutInflater inflater; 
	private Context ctx;
	private final static int MSG_DISMISS_TOOLTIP = 100;

	/**
	 * The handler field is created along with this object and bound to the constructing thread's
	 * looper, so construction needs a looper thread, normally the UI thread.
	 */
	public TooltipWindow(Activity ctx) { 
		this.ctx = ctx; 
		tipWindow = new PopupWindow(ctx); 
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		contentView = inflater.inflate(R.layout.tooltip_layout, null);

		tvTip = (TextView) contentView.findViewById(R.id.tooltip_text); 
		tvTip2 = (TextView) contentView.findViewById(R.id.tooltip_text2); 
	}

	public View getView() {
		if(contentView != null){
			return contentView;
		}
		return null;
	}
	public void showToolTip(View anchor, String text, boolean sideBlue) {
		tipWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT); 
		tipWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);

		tipWindow.setOutsideTouchable(true); 
		tipWindow.setTouchable(true); 
		// An empty background drawable lets the popup react to touches outside it.
		tipWindow.setBackgroundDrawable(new BitmapDrawable()); 

		tipWindow.setContentView(contentView); 
		tvTip.setText(text); 
		tvTip2.setText(text); 
		// sideBlue shows the second TextView; the hidden one is GONE, so it takes no space in the
		// layout.
		if (sideBlue) {
			tvTip.setVisibility(View.GONE);
			tvTip2.setVisibility(View.VISIBLE);
		} else {
			tvTip.setVisibility(View.VISIBLE);
			tvTip2.setVisibility(View.GONE);
		}
		
		int[] location = new int[2];
		anchor.getLocationOnScreen(location); 
		
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), 
				location[1] + anchor.getHeight());

		contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);		
		contentView.getMeasuredHeight(); 
		int mPopupWidth = contentView.getMeasuredWidth(); 

		// x is the anchor centre plus half the popup width; y is half the anchor height above its
		// top, so a top of 400 and a height of 100 give 350.
		int xPos = anchorRect.centerX() + (mPopupWidth/2);
		int yPos = anchorRect.top - (anchorRect.height()/2);

		tipWindow.showAtLocation(anchor, Gravity.TOP, xPos, yPos);
		// 30000 ms after the popup is shown, the handler checks for this message code and
		// dismisses the popup.
		handler.sendEmptyMessageDelayed(MSG_DISMISS_TOOLTIP, 30000);

	}
	// dismisses the tooltip when the delayed message arrives
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_DISMISS_TOOLTIP) {
				try {
					if (tipWindow != null && tipWindow.isShowing())
						tipWindow.dismiss();
				} catch (Exception e) {

				}
			}
		};
	};

	public boolean isTooltipShown(){
		if(tipWindow != null && tipWindow.isShowing()){
			return true;
		}
		return false;
	}

	/**
	 * Any pending dismiss message stays queued; when it arrives the popup is no longer showing, so
	 * the handler does nothing.
	 */
	public void dismissTooltip(){
		if(tipWindow != null && tipWindow.isShowing()){
			tipWindow.dismiss();
		}
	}

}
