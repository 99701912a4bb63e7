/*
 * Binds ViewStoryActivity's nine view fields from an inflated view tree and wires the close view's
 * click to onClickCloseStory. Each view is required and typed, so a missing id or wrong class
 * throws during construction. unbind nulls those fields and detaches the close listener, and works
 * only once per binding.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;
import com.muneikh.SegmentedProgressBar;

public class ViewStoryActivity_ViewBinding implements Unbinder {
  private ViewStoryActivity target;

  /**
   * Keeps the close view so unbind can remove its listener; it is not stored on the activity.
   */
  private View view2131362134;

  @UiThread
  public ViewStoryActivity_ViewBinding(ViewStoryActivity target) {
    // Looks up from the decor view, so the activity's content view must be set first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ViewStoryActivity_ViewBinding(final ViewStoryActivity target, View source) {
    this.target = target;

    View view;
    target.segmentProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar1, "field 'segmentProgressBar'", SegmentedProgressBar.class);
    target.storyImage = Utils.findRequiredViewAsType(source, R.id.storyImage, "field 'storyImage'", ImageView.class);
    target.tvCaption = Utils.findRequiredViewAsType(source, R.id.tvCaption, "field 'tvCaption'", TextView.class);
    target.ivCircular = Utils.findRequiredViewAsType(source, R.id.ivCircular, "field 'ivCircular'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvTimeago = Utils.findRequiredViewAsType(source, R.id.tvTimeago, "field 'tvTimeago'", TextView.class);
    target.editTextMessage = Utils.findRequiredViewAsType(source, R.id.edittext_message, "field 'editTextMessage'", EditText.class);
    target.button_reply = Utils.findRequiredViewAsType(source, R.id.button_reply, "field 'button_reply'", Button.class);
    target.relativeLayout4 = Utils.findRequiredViewAsType(source, R.id.relativeLayout4, "field 'relativeLayout4'", RelativeLayout.class);
    // Only a click method is bound here, so the view is found untyped and no field is assigned.
    view = Utils.findRequiredView(source, R.id.closeStory, "method 'onClickCloseStory'");
    view2131362134 = view;
    // The debouncing listener drops a click that arrives before the previous one is handled, so a
    // quick double tap closes once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCloseStory();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewStoryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes a repeated unbind hit the guard above.
    this.target = null;

    target.segmentProgressBar = null;
    target.storyImage = null;
    target.tvCaption = null;
    target.ivCircular = null;
    target.tvTitle = null;
    target.tvTimeago = null;
    target.editTextMessage = null;
    target.button_reply = null;
    target.relativeLayout4 = null;

    // Detaching the listener drops the anonymous class that captured the activity.
    view2131362134.setOnClickListener(null);
    view2131362134 = null;
  }
}
