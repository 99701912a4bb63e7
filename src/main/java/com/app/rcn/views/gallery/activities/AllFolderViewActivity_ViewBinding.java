/*
 * Connects AllFolderViewActivity's annotated fields to views in its layout and sends back-arrow
 * clicks to onBackClick. The one-argument constructor searches from the window's decor view, and
 * each lookup throws if a required view is absent. unbind undoes the wiring once by nulling the
 * fields and the click listener; a second call throws.
 */
package com.app.rcn.views.gallery.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class AllFolderViewActivity_ViewBinding implements Unbinder {
  private AllFolderViewActivity target;

  private View view2131361942;

  @UiThread
  public AllFolderViewActivity_ViewBinding(AllFolderViewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AllFolderViewActivity_ViewBinding(final AllFolderViewActivity target, View source) {
    this.target = target;

    View view;
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    // The back-arrow view is kept in view2131361942 so unbind can detach its listener later.
    view = Utils.findRequiredView(source, R.id.backArrow, "field 'backArrow' and method 'onBackClick'");
    target.backArrow = Utils.castView(view, R.id.backArrow, "field 'backArrow'", TextView.class);
    view2131361942 = view;
    // DebouncingOnClickListener drops rapid repeat clicks before it calls onBackClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
    target.llToolbar = Utils.findRequiredViewAsType(source, R.id.llToolbar, "field 'llToolbar'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AllFolderViewActivity target = this.target;
    // Clearing target before the fields makes any later unbind call fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabLayout = null;
    target.viewPager = null;
    target.backArrow = null;
    target.llToolbar = null;

    view2131361942.setOnClickListener(null);
    view2131361942 = null;
  }
}
