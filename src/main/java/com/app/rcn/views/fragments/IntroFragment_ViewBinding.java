/*
 * Fills and clears IntroFragment's four ButterKnife-bound view fields. The constructor looks up
 * each view by id under the given root and casts it to the declared type; findRequiredViewAsType
 * fails if a required view is absent. unbind sets the fields back to null so the fragment stops
 * holding the views. A second unbind call throws IllegalStateException.
 */
package com.app.rcn.views.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class IntroFragment_ViewBinding implements Unbinder {
  private IntroFragment target;

  @UiThread
  public IntroFragment_ViewBinding(IntroFragment target, View source) {
    this.target = target;

    target.logoBg = Utils.findRequiredViewAsType(source, R.id.ivLogoBg, "field 'logoBg'", ImageView.class);
    target.logoFront = Utils.findRequiredViewAsType(source, R.id.ivLogoFront, "field 'logoFront'", ImageView.class);
    target.header = Utils.findRequiredViewAsType(source, R.id.tvHeader, "field 'header'", TextView.class);
    target.subHeader = Utils.findRequiredViewAsType(source, R.id.tvSubHeader, "field 'subHeader'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IntroFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so any later unbind call hits the check above.
    this.target = null;

    target.logoBg = null;
    target.logoFront = null;
    target.header = null;
    target.subHeader = null;
  }
}
