/*
 * Connects MyStoriesFragment's recyclerViewMyStories field to the view with that id in the
 * inflated layout, and clears it on unbind.
 */
package com.app.rcn.views.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class MyStoriesFragment_ViewBinding implements Unbinder {
  private MyStoriesFragment target;

  @UiThread
  public MyStoriesFragment_ViewBinding(MyStoriesFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view is not a RecyclerView.
    target.recyclerViewMyStories = Utils.findRequiredViewAsType(source, R.id.recyclerViewMyStories, "field 'recyclerViewMyStories'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MyStoriesFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerViewMyStories = null;
  }
}
