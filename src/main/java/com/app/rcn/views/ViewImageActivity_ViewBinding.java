/*
 * Binds a ViewImageActivity's views and click handlers from an inflated view tree and later
 * releases them. The constructor looks up each required view by id, stores it in the activity's
 * field, and attaches debouncing click listeners that call back, forward, share and delete on the
 * activity. The four clickable views are also kept here so unbind can detach their listeners.
 * unbind works once per binding; a second call throws IllegalStateException.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class ViewImageActivity_ViewBinding implements Unbinder {
  private ViewImageActivity target;

  /**
   * Keeps the back view from the constructor so unbind can remove its listener; the other three
   * view fields do the same for forward, share and delete.
   */
  private View view2131362430;

  private View view2131362439;

  private View view2131362452;

  private View view2131362437;

  @UiThread
  public ViewImageActivity_ViewBinding(ViewImageActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's content view must already
    // be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ViewImageActivity_ViewBinding(final ViewImageActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source; the description string only names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.imageView_back, "field 'imageViewBack' and method 'back'");
    target.imageViewBack = Utils.castView(view, R.id.imageView_back, "field 'imageViewBack'", ImageView.class);
    view2131362430 = view;
    // The debouncing listener drops a repeated click that arrives before the previous one has been
    // handled, so a double tap calls back once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
    // imageFull gets no click handler, so only the field is set and no view is kept for unbind.
    target.imageFull = Utils.findRequiredViewAsType(source, R.id.image_full, "field 'imageFull'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.imageView_forward, "field 'imageViewForward' and method 'forward'");
    target.imageViewForward = Utils.castView(view, R.id.imageView_forward, "field 'imageViewForward'", ImageView.class);
    view2131362439 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.forward();
      }
    });
    view = Utils.findRequiredView(source, R.id.imageView_share, "field 'imageViewShare' and method 'share'");
    target.imageViewShare = Utils.castView(view, R.id.imageView_share, "field 'imageViewShare'", ImageView.class);
    view2131362452 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.share();
      }
    });
    view = Utils.findRequiredView(source, R.id.imageView_delete, "field 'imageViewDelete' and method 'delete'");
    target.imageViewDelete = Utils.castView(view, R.id.imageView_delete, "field 'imageViewDelete'", ImageView.class);
    view2131362437 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.delete();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewImageActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind fail at the guard above.
    this.target = null;

    target.imageViewBack = null;
    target.imageFull = null;
    target.imageViewForward = null;
    target.imageViewShare = null;
    target.imageViewDelete = null;

    // Removing each listener drops the anonymous class that captured the activity, so the views no
    // longer reference it.
    view2131362430.setOnClickListener(null);
    view2131362430 = null;
    view2131362439.setOnClickListener(null);
    view2131362439 = null;
    view2131362452.setOnClickListener(null);
    view2131362452 = null;
    view2131362437.setOnClickListener(null);
    view2131362437 = null;
  }
}
