/*
 * Binds HomeActivity's layout views into its fields and wires three click handlers, then undoes
 * all of it in unbind. The constructor looks each view up by id in the source view and fails if a
 * required one is missing or has the wrong type. The three clickable views are also kept in this
 * object so unbind can detach their listeners. A binding can be unbound at most once, on the UI
 * thread.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  private View backBtnView;

  private View tvSendView;

  private View addMediaView;

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target) {
    // With no explicit source, views are searched in the activity's whole window through its decor
    // view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HomeActivity_ViewBinding(final HomeActivity target, View source) {
    this.target = target;

    View view;
    target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.topBarLayout, "field 'topBarLayout'", RelativeLayout.class);
    target.shareTopBar = Utils.findRequiredViewAsType(source, R.id.shareTopBar, "field 'shareTopBar'", RelativeLayout.class);
    target.editBar = Utils.findRequiredViewAsType(source, R.id.sideEditBar, "field 'editBar'", RelativeLayout.class);
    // The description string is used only in the error thrown when the view is missing or has
    // another type.
    view = Utils.findRequiredView(source, R.id.backBtn, "field 'backBtn' and method 'onBackClick'");
    target.backBtn = Utils.castView(view, R.id.backBtn, "field 'backBtn'", ImageView.class);
    backBtnView = view;
    // Clicks reach the activity's handler through DebouncingOnClickListener, which ignores rapid
    // repeat clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvSend, "field 'tvSend' and method 'onSendClick'");
    target.tvSend = Utils.castView(view, R.id.tvSend, "field 'tvSend'", TextView.class);
    tvSendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.icon_add_media, "field 'addMedia' and method 'onAddMedia'");
    target.addMedia = Utils.castView(view, R.id.icon_add_media, "field 'addMedia'", ImageView.class);
    addMediaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddMedia();
      }
    });
    target.search = Utils.findRequiredViewAsType(source, R.id.search, "field 'search'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.linearLayout_search = Utils.findRequiredViewAsType(source, R.id.linearLayout_search, "field 'linearLayout_search'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeActivity target = this.target;
    // A second call throws, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarLayout = null;
    target.shareTopBar = null;
    target.editBar = null;
    target.backBtn = null;
    target.tvSend = null;
    target.addMedia = null;
    target.search = null;
    target.tvTitle = null;
    target.linearLayout_search = null;

    // Listeners are removed through the saved view references, because the target's own fields
    // were just set to null.
    backBtnView.setOnClickListener(null);
    backBtnView = null;
    tvSendView.setOnClickListener(null);
    tvSendView = null;
    addMediaView.setOnClickListener(null);
    addMediaView = null;
  }
}
