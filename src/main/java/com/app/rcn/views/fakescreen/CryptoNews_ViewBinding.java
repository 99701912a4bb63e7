/*
 * Fills CryptoNews's topBar and tvTitle fields from R.id.topBar and R.id.tvTitle, and unbind later
 * clears them. findRequiredViewAsType fails when either view is missing or has the wrong type.
 */
package com.app.rcn.views.fakescreen;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class CryptoNews_ViewBinding implements Unbinder {
  private CryptoNews target;

  @UiThread
  public CryptoNews_ViewBinding(CryptoNews target) {
    // Searches the window's decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CryptoNews_ViewBinding(CryptoNews target, View source) {
    this.target = target;

    target.topBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBar'", RelativeLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CryptoNews target = this.target;
    // A second unbind throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBar = null;
    target.tvTitle = null;
  }
}
