/*
 * Binds LinkView's four child views into its fields by id, failing on a missing or mistyped view,
 * and clears them again in unbind.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class LinkView_ViewBinding implements Unbinder {
  private LinkView target;

  @UiThread
  public LinkView_ViewBinding(LinkView target) {
    // A custom view searches its own children, so it serves as both target and source.
    this(target, target);
  }

  @UiThread
  public LinkView_ViewBinding(LinkView target, View source) {
    this.target = target;

    target.linkContainer = Utils.findRequiredViewAsType(source, R.id.linkContainer, "field 'linkContainer'", ViewGroup.class);
    target.imgPreview = Utils.findRequiredViewAsType(source, R.id.imgPreview, "field 'imgPreview'", AspectRatioImageView.class);
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
    target.txtSource = Utils.findRequiredViewAsType(source, R.id.txtSource, "field 'txtSource'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LinkView target = this.target;
    // Unbinding twice throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.linkContainer = null;
    target.imgPreview = null;
    target.txtTitle = null;
    target.txtSource = null;
  }
}
