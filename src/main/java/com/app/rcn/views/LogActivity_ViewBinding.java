/*
 * Looks up the logs TextView in a view tree, stores it on a LogActivity, and clears it again on
 * unbind.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class LogActivity_ViewBinding implements Unbinder {
  private LogActivity target;

  @UiThread
  public LogActivity_ViewBinding(LogActivity target) {
    // Without a given view, this searches the activity's whole window through its decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LogActivity_ViewBinding(LogActivity target, View source) {
    this.target = target;

    target.logs = Utils.findRequiredViewAsType(source, R.id.logs, "field 'logs'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LogActivity target = this.target;
    // A second unbind throws, because the first one nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logs = null;
  }
}
