/*
 * Binds ChooseStoryMemberActivity's views and click handlers. The constructor looks up each view
 * by id in the source view, which by default is the window's decor view, and stores it in the
 * activity's fields. It then attaches debouncing listeners that forward clicks to onClickSend,
 * onClickBack and onClickNewList. unbind reverses all of this and may run only once.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class ChooseStoryMemberActivity_ViewBinding implements Unbinder {
  private ChooseStoryMemberActivity target;

  /**
   * The three view fields keep each clicked view only so that unbind can remove its listener
   * later.
   */
  private View view2131362935;

  private View view2131361944;

  private View view2131362063;

  @UiThread
  public ChooseStoryMemberActivity_ViewBinding(ChooseStoryMemberActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChooseStoryMemberActivity_ViewBinding(final ChooseStoryMemberActivity target,
      View source) {
    this.target = target;

    View view;
    // The description string ends up in the error thrown when the layout lacks this id, so binding
    // fails at once instead of leaving a null field.
    target.contact_list = Utils.findRequiredViewAsType(source, R.id.contact_list, "field 'contact_list'", ListView.class);
    // rlBottomView is both a bound field and a click source. It is looked up once, cast for the
    // field, and reused for the listener.
    view = Utils.findRequiredView(source, R.id.rlBottomView, "field 'rlBottomView' and method 'onClickSend'");
    target.rlBottomView = Utils.castView(view, R.id.rlBottomView, "field 'rlBottomView'", RelativeLayout.class);
    view2131362935 = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a double tap on send triggers
    // onClickSend only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSend(p0);
      }
    });
    target.imageViewStory = Utils.findRequiredViewAsType(source, R.id.imageView_story, "field 'imageViewStory'", ImageView.class);
    // The back button and the new-list button are not stored on the activity. Only their listeners
    // are bound.
    view = Utils.findRequiredView(source, R.id.backBtn, "method 'onClickBack'");
    view2131361944 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_new_list, "method 'onClickNewList'");
    view2131362063 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickNewList();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is cleared before the fields so that a second call sees null and throws instead
    // of touching released views.
    ChooseStoryMemberActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contact_list = null;
    target.rlBottomView = null;
    target.imageViewStory = null;

    // Listeners are removed explicitly so the views no longer reference the activity through the
    // anonymous listener classes.
    view2131362935.setOnClickListener(null);
    view2131362935 = null;
    view2131361944.setOnClickListener(null);
    view2131361944 = null;
    view2131362063.setOnClickListener(null);
    view2131362063 = null;
  }
}
