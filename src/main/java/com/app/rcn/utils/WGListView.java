/*
 * A ListView that, whenever its size changes, moves its selection to the end so the last rows stay
 * in view.
 */
package com.app.rcn.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class WGListView extends ListView {

	public WGListView(Context context) {
		super(context);
	}

	public WGListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WGListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public WGListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The item count is passed as the position; nothing happens while no adapter is set.
		if (this.getAdapter()!= null)
		   this.setSelection(this.getAdapter().getCount());
	}



}
