/*
 * Fills the five view fields of a DecoyOptionActivity from its layout and clears them again on
 * unbind, without installing any listeners. Each lookup fails at once, with a message naming the
 * field, if the id is missing or the view has another type. unbind throws if it is called a second
 * time.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class DecoyOptionActivity_ViewBinding implements Unbinder {
  private DecoyOptionActivity target;

  @UiThread
  public DecoyOptionActivity_ViewBinding(DecoyOptionActivity target) {
    // The decor view roots the search, so ids anywhere in the window are found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DecoyOptionActivity_ViewBinding(DecoyOptionActivity target, View source) {
    this.target = target;

    target.gridView = Utils.findRequiredViewAsType(source, R.id.gridView, "field 'gridView'", GridView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.backArrow = Utils.findRequiredViewAsType(source, R.id.backArrow, "field 'backArrow'", TextView.class);
    target.image_view_group_more = Utils.findRequiredViewAsType(source, R.id.image_view_group_more, "field 'image_view_group_more'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DecoyOptionActivity target = this.target;
    // this.target doubles as the bound flag: null means the fields were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gridView = null;
    target.mToolbar = null;
    target.tvTitle = null;
    target.backArrow = null;
    target.image_view_group_more = null;
  }
}
