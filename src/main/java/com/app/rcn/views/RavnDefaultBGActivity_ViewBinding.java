/*
 * Binds the back image and the background RecyclerView of RavnDefaultBGActivity to their ids under
 * the given source view, and nulls both on unbind. No click handler is set here; the back click is
 * wired in the activity's onCreate.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class RavnDefaultBGActivity_ViewBinding implements Unbinder {
  private RavnDefaultBGActivity target;

  @UiThread
  public RavnDefaultBGActivity_ViewBinding(RavnDefaultBGActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RavnDefaultBGActivity_ViewBinding(RavnDefaultBGActivity target, View source) {
    this.target = target;

    target.imageViewBackDefaultBg = Utils.findRequiredViewAsType(source, R.id.imageView_back_default_bg, "field 'imageViewBackDefaultBg'", ImageView.class);
    target.recyclerViewBg = Utils.findRequiredViewAsType(source, R.id.recyclerViewBg, "field 'recyclerViewBg'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RavnDefaultBGActivity target = this.target;
    // target is cleared before the fields are nulled, so a repeated unbind throws instead of
    // passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageViewBackDefaultBg = null;
    target.recyclerViewBg = null;
  }
}
