/*
 * Looks up the views of a FolderViewFragment's layout, stores them in the fragment's fields, and
 * routes clicks on the back arrow to the fragment's back(). The constructor does every lookup in
 * the given source view, and ButterKnife's Utils throws if a required id is missing or its view
 * has the wrong type. unbind reverses the binding by clearing the fragment's fields and detaching
 * the click listener; it may be called only once per binding object.
 */
package com.app.rcn.views.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;
import com.app.rcn.views.customview.CustomTextViewAileronRegular;

public class FolderViewFragment_ViewBinding implements Unbinder {
  private FolderViewFragment target;

  /**
   * Keeps the back-arrow view after binding, so unbind can still remove its click listener once
   * the fragment's field has been nulled.
   */
  private View view7f0a0096;

  @UiThread
  public FolderViewFragment_ViewBinding(final FolderViewFragment target, View source) {
    this.target = target;

    View view;
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    // The back arrow is first fetched as a plain View because this one instance gets both the
    // typed field and the click listener; the description names both in any missing-view error.
    view = Utils.findRequiredView(source, R.id.back_arrow, "field 'backArrow' and method 'back'");
    target.backArrow = Utils.castView(view, R.id.back_arrow, "field 'backArrow'", CustomTextViewAileronRegular.class);
    view7f0a0096 = view;
    // The debouncing listener ignores a repeat click that comes before its reset runs, so a quick
    // double tap calls back() once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
    target.image_view_group_more = Utils.findRequiredViewAsType(source, R.id.image_view_group_more, "field 'image_view_group_more'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.llToolbar = Utils.findRequiredViewAsType(source, R.id.llToolbar, "field 'llToolbar'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FolderViewFragment target = this.target;
    // The first unbind nulls target, so a second call fails here rather than clearing fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabLayout = null;
    target.viewPager = null;
    target.backArrow = null;
    target.image_view_group_more = null;
    target.tvTitle = null;
    target.llToolbar = null;

    // Clearing the listener drops the anonymous class's reference to the fragment held by the
    // view.
    view7f0a0096.setOnClickListener(null);
    view7f0a0096 = null;
  }
}
