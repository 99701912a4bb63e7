/*
 * Binds the views of CustomGalleryActivity's layout to its fields and attaches its two click
 * handlers, and unbind undoes both. The one-argument constructor looks views up in the activity
 * window's decor view, so it works only after setContentView. Every lookup is required: an id
 * missing from the layout fails at bind time, with the field name in the message.
 */
package com.app.rcn.views.gallery.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class CustomGalleryActivity_ViewBinding implements Unbinder {
	/**
	 * Set to null by unbind, so a second unbind throws.
	 */
	private CustomGalleryActivity target;

	/**
	 * Kept so unbind can detach the click listeners.
	 */
	private View viewBackMedia;
	private View viewLoadMore;

	@UiThread
	public CustomGalleryActivity_ViewBinding(CustomGalleryActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public CustomGalleryActivity_ViewBinding(final CustomGalleryActivity target, View source) {
		this.target = target;

		View view;
		target.recyclerViewMedia = Utils.findRequiredViewAsType(source, R.id.recyclerView_media, "field 'recyclerViewMedia'", RecyclerView.class);
		target.recyclerViewFolder = Utils.findRequiredViewAsType(source, R.id.recyclerView_folder, "field 'recyclerViewFolder'", RecyclerView.class);
		view = Utils.findRequiredView(source, R.id.imageView_back_media, "field 'imageViewBackMedia' and method 'clickBack'");
		target.imageViewBackMedia = Utils.castView(view, R.id.imageView_back_media, "field 'imageViewBackMedia'", ImageView.class);
		viewBackMedia = view;
		// DebouncingOnClickListener drops repeated taps in quick succession before calling
		// clickBack.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.clickBack();
			}
		});
		view = Utils.findRequiredView(source, R.id.btn_load_more_gallery, "field 'btnLoadMoreGallery' and method 'onClickLoadMore'");
		target.btnLoadMoreGallery = Utils.castView(view, R.id.btn_load_more_gallery, "field 'btnLoadMoreGallery'", Button.class);
		viewLoadMore = view;
		// Same debouncing applies before onClickLoadMore.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClickLoadMore();
			}
		});
		target.textViewTitleMedia = Utils.findRequiredViewAsType(source, R.id.textView_title_media, "field 'textViewTitleMedia'", TextView.class);
		target.llNoMedia = Utils.findRequiredViewAsType(source, R.id.ll_no_media, "field 'llNoMedia'", LinearLayout.class);
		target.imageViewSendMedia = Utils.findRequiredViewAsType(source, R.id.imageView_send_media, "field 'imageViewSendMedia'", ImageView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		CustomGalleryActivity target = this.target;
		// Guards against unbinding twice.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.recyclerViewMedia = null;
		target.recyclerViewFolder = null;
		target.imageViewBackMedia = null;
		target.btnLoadMoreGallery = null;
		target.textViewTitleMedia = null;
		target.llNoMedia = null;
		target.imageViewSendMedia = null;

		// Listeners are cleared so the views stop holding the anonymous classes that reference the
		// activity.
		viewBackMedia.setOnClickListener(null);
		viewBackMedia = null;
		viewLoadMore.setOnClickListener(null);
		viewLoadMore = null;
	}
}
