package com.app.rcn.views.fakescreen;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

/**
 * Connects topBar and tvTitle in EntertainmentNews to views in the given view tree.
 */
public class EntertainmentNews_ViewBinding implements Unbinder {
  private EntertainmentNews target;

  @UiThread
  public EntertainmentNews_ViewBinding(EntertainmentNews target) {
    // The decor view is searched for the ids, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EntertainmentNews_ViewBinding(EntertainmentNews target, View source) {
    this.target = target;

    // Throws when an id is missing or its view has a different type.
    target.topBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBar'", RelativeLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EntertainmentNews target = this.target;
    // A second unbind throws, because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBar = null;
    target.tvTitle = null;
  }
}
