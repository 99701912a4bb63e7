/*
 * Connects FolderViewActivity's annotated fields and back-arrow click handler to views found under
 * a root view, and clears them again in unbind. The one-argument constructor uses the window's
 * decor view as the root.
 */
package com.app.rcn.views.gallery.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class FolderViewActivity_ViewBinding implements Unbinder {
  private FolderViewActivity target;

  private View view2131361942;

  @UiThread
  public FolderViewActivity_ViewBinding(FolderViewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FolderViewActivity_ViewBinding(final FolderViewActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup fails if the id is missing or has the wrong type, naming the field in the error.
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.back_arrow, "field 'backArrow' and method 'onBackClick'");
    target.backArrow = Utils.castView(view, R.id.back_arrow, "field 'backArrow'", TextView.class);
    // The back-arrow view is kept so unbind can remove its listener.
    view2131361942 = view;
    // ButterKnife's debouncing listener drops clicks that arrive too quickly after a previous one,
    // then forwards to onBackClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FolderViewActivity target = this.target;
    // A second unbind throws, because the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabLayout = null;
    target.viewPager = null;
    target.backArrow = null;

    view2131361942.setOnClickListener(null);
    view2131361942 = null;
  }
}
