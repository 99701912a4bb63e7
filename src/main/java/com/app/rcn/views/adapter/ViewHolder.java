/*
 * Caches a row's child views in a SparseArray stored as the row's tag, so repeated get calls for
 * the same id skip findViewById.
 */
package com.app.rcn.views.adapter;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {

	public static  <T extends View> T get(View view, int id) {
		// The tag must be unset or already this SparseArray; any other tag fails the cast.
		SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			view.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = view.findViewById(id);
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}

}
