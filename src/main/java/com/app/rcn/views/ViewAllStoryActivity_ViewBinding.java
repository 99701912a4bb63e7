/*
 * Connects ViewAllStoryActivity's annotated view fields to the views with the matching ids under a
 * root view, and attaches the close button to onClickCloseStory. The constructor does all lookups
 * at once, and unbind reverses them.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;
import com.muneikh.SegmentedProgressBar;

public class ViewAllStoryActivity_ViewBinding implements Unbinder {
  private ViewAllStoryActivity target;

  /**
   * Holds the close button so unbind can detach its click listener.
   */
  private View view2131362134;

  @UiThread
  public ViewAllStoryActivity_ViewBinding(ViewAllStoryActivity target) {
    // With no root view given, the activity window's decor view is searched, which covers the
    // whole content layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ViewAllStoryActivity_ViewBinding(final ViewAllStoryActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has the wrong type, and the error
    // message names the field.
    target.galleryStoryImages = Utils.findRequiredViewAsType(source, R.id.galleryStoryImages, "field 'galleryStoryImages'", Gallery.class);
    target.segmentProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar1, "field 'segmentProgressBar'", SegmentedProgressBar.class);
    target.progressRl = Utils.findRequiredViewAsType(source, R.id.progressRl, "field 'progressRl'", RelativeLayout.class);
    target.tvCaption = Utils.findRequiredViewAsType(source, R.id.tvCaption, "field 'tvCaption'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tvCount, "field 'tvCount'", TextView.class);
    target.ivCircular = Utils.findRequiredViewAsType(source, R.id.ivCircular, "field 'ivCircular'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.tvTimeago = Utils.findRequiredViewAsType(source, R.id.tvTimeago, "field 'tvTimeago'", TextView.class);
    target.editTextMessage = Utils.findRequiredViewAsType(source, R.id.edittext_message, "field 'editTextMessage'", EditText.class);
    target.button_reply = Utils.findRequiredViewAsType(source, R.id.button_reply, "field 'button_reply'", Button.class);
    target.relativeLayout4 = Utils.findRequiredViewAsType(source, R.id.relativeLayout4, "field 'relativeLayout4'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.closeStory, "method 'onClickCloseStory'");
    view2131362134 = view;
    // The debouncing listener ignores a repeated click posted before the previous one has been
    // handled, so close runs once per tap.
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
    ViewAllStoryActivity target = this.target;
    // Unbinding twice throws, because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields keeps the activity from holding on to its views after unbind.
    target.galleryStoryImages = null;
    target.segmentProgressBar = null;
    target.progressRl = null;
    target.tvCaption = null;
    target.tvCount = null;
    target.ivCircular = null;
    target.tvTitle = null;
    target.tvTimeago = null;
    target.editTextMessage = null;
    target.button_reply = null;
    target.relativeLayout4 = null;

    // Removes the close listener so the view stops calling back into the activity.
    view2131362134.setOnClickListener(null);
    view2131362134 = null;
  }
}
