/*
 * Connects the RavnUpdates list and empty-state text to their ids, and routes img_back clicks to
 * back through a debouncing listener. The back image has no field in the activity, so only the
 * listener's view is kept, for unbind to clear.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class RavnUpdates_ViewBinding implements Unbinder {
  private RavnUpdates target;

  private View view7f0a0403;

  @UiThread
  public RavnUpdates_ViewBinding(RavnUpdates target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RavnUpdates_ViewBinding(final RavnUpdates target, View source) {
    this.target = target;

    View view;
    target.recyclerViewUpdates = Utils.findRequiredViewAsType(source, R.id.recyclerView_updates, "field 'recyclerViewUpdates'", RecyclerView.class);
    target.textViewNoUpdates = Utils.findRequiredViewAsType(source, R.id.textView_no_updates, "field 'textViewNoUpdates'", TextView.class);
    // The description names only the method, because img_back is bound for its click and never
    // stored on the activity.
    view = Utils.findRequiredView(source, R.id.img_back, "method 'back'");
    view7f0a0403 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RavnUpdates target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerViewUpdates = null;
    target.textViewNoUpdates = null;

    // Detaching the listener stops clicks from calling back into an activity whose bindings are
    // cleared.
    view7f0a0403.setOnClickListener(null);
    view7f0a0403 = null;
  }
}
