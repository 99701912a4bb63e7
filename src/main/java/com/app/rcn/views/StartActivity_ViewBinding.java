/*
 * Wires clicks on the startApp view to StartActivity.onNextClick, keeping the target and the view
 * so unbind can detach them. The one-argument constructor searches from the window's decor view.
 * unbind clears the listener and throws if called a second time.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class StartActivity_ViewBinding implements Unbinder {
  private StartActivity target;

  private View view2131363111;

  @UiThread
  public StartActivity_ViewBinding(StartActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StartActivity_ViewBinding(final StartActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.startApp, "method 'onNextClick'");
    view2131363111 = view;
    // DebouncingOnClickListener ignores taps that follow one another too quickly, so a double tap
    // calls onNextClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131363111.setOnClickListener(null);
    view2131363111 = null;
  }
}
