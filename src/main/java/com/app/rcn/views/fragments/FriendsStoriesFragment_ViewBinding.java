/*
 * Looks up eleven views in a FriendsStoriesFragment's layout, stores them in the fragment's
 * fields, and routes clicks on the create-story row and the create image button to two separate
 * handlers. The constructor does all lookups in the given source view and fails through
 * ButterKnife's Utils if a required id is missing or the view's type does not match. Each
 * clickable view is also kept in a field of this class, so unbind can clear the fragment's fields
 * first and then detach both listeners. A binding can be unbound only once.
 */
package com.app.rcn.views.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class FriendsStoriesFragment_ViewBinding implements Unbinder {
  private FriendsStoriesFragment target;

  /**
   * The rlCreateStory view, kept so unbind can remove its click listener.
   */
  private View view7f0a0479;

  /**
   * The imgbtnCreate view, kept so unbind can remove its click listener.
   */
  private View view7f0a02cb;

  @UiThread
  public FriendsStoriesFragment_ViewBinding(final FriendsStoriesFragment target, View source) {
    this.target = target;

    View view;
    target.recyclerViewed = Utils.findRequiredViewAsType(source, R.id.recyclerViewViewed, "field 'recyclerViewed'", RecyclerView.class);
    target.recyclerRecent = Utils.findRequiredViewAsType(source, R.id.recyclerViewRecent, "field 'recyclerRecent'", RecyclerView.class);
    // The row is fetched as a plain View because the same instance is cast into the typed field
    // and is given the click listener.
    view = Utils.findRequiredView(source, R.id.rlCreateStory, "field 'rlCreateStory' and method 'onClickCreateStory'");
    target.rlCreateStory = Utils.castView(view, R.id.rlCreateStory, "field 'rlCreateStory'", RelativeLayout.class);
    view7f0a0479 = view;
    // Debouncing ignores a repeat click that comes before the listener's reset runs, so one quick
    // double tap starts only one story creation.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is handed on, so the handler receives the row itself.
        target.onClickCreateStory(p0);
      }
    });
    target.textViewRecent = Utils.findRequiredViewAsType(source, R.id.textView_recent, "field 'textViewRecent'", TextView.class);
    target.textViewViewed = Utils.findRequiredViewAsType(source, R.id.textView_viewed, "field 'textViewViewed'", TextView.class);
    target.tvEmptyRecent = Utils.findRequiredViewAsType(source, R.id.tvEmptyRecent, "field 'tvEmptyRecent'", TextView.class);
    target.tvEmptyViewed = Utils.findRequiredViewAsType(source, R.id.tvEmptyViewed, "field 'tvEmptyViewed'", TextView.class);
    // The image button has its own handler, onClickCreateStoryImg, separate from the row's,
    // although both relate to creating a story.
    view = Utils.findRequiredView(source, R.id.imgbtnCreate, "field 'imgbtnCreate' and method 'onClickCreateStoryImg'");
    target.imgbtnCreate = Utils.castView(view, R.id.imgbtnCreate, "field 'imgbtnCreate'", ImageButton.class);
    view7f0a02cb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCreateStoryImg(p0);
      }
    });
    // Both cover flows come from the FancyCoverFlow library and are type-checked like the platform
    // views, so a layout that uses another class for these ids fails here.
    target.fancyCoverFlowRecent = Utils.findRequiredViewAsType(source, R.id.fancyCoverFlowRecent, "field 'fancyCoverFlowRecent'", FancyCoverFlow.class);
    target.fancyCoverFlowViewed = Utils.findRequiredViewAsType(source, R.id.fancyCoverFlowViewed, "field 'fancyCoverFlowViewed'", FancyCoverFlow.class);
    target.mystoryImg = Utils.findRequiredViewAsType(source, R.id.mystoryImg, "field 'mystoryImg'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FriendsStoriesFragment target = this.target;
    // target is nulled below, so a second unbind throws here instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerViewed = null;
    target.recyclerRecent = null;
    target.rlCreateStory = null;
    target.textViewRecent = null;
    target.textViewViewed = null;
    target.tvEmptyRecent = null;
    target.tvEmptyViewed = null;
    target.imgbtnCreate = null;
    target.fancyCoverFlowRecent = null;
    target.fancyCoverFlowViewed = null;
    target.mystoryImg = null;

    // Each listener is removed after the fields are nulled, through the views kept here, and then
    // the reference is dropped so the views no longer point at the fragment.
    view7f0a0479.setOnClickListener(null);
    view7f0a0479 = null;
    view7f0a02cb.setOnClickListener(null);
    view7f0a02cb = null;
  }
}
