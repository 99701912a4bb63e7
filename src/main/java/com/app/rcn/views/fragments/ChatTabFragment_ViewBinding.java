/*
 * Binds ChatTabFragment's views through ButterKnife. The constructor looks up each required view
 * in the source view, assigns the fragment's fields, and sets debouncing click listeners that call
 * onClickBroadcast and onClickCreateGroup. The clickable views are kept in this binding so unbind
 * can remove their listeners. unbind clears the fragment's fields and those listeners, and it may
 * run only once.
 */
package com.app.rcn.views.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class ChatTabFragment_ViewBinding implements Unbinder {
  private ChatTabFragment target;

  private View txtBroadCastListView;
  private View txtCreateGroupView;

  @UiThread
  public ChatTabFragment_ViewBinding(final ChatTabFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing or the view is of another type; the message string names the
    // field.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.txtBroadCastList, "field 'txtBroadCastList' and method 'onClickBroadcast'");
    target.txtBroadCastList = Utils.castView(view, R.id.txtBroadCastList, "field 'txtBroadCastList'", TextView.class);
    txtBroadCastListView = view;
    // The debouncing listener drops a second click that arrives before the first has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickBroadcast(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.txtCreateGroup, "field 'txtCreateGroup' and method 'onClickCreateGroup'");
    target.txtCreateGroup = Utils.castView(view, R.id.txtCreateGroup, "field 'txtCreateGroup'", TextView.class);
    txtCreateGroupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickCreateGroup(clicked);
      }
    });
    target.fmChats = Utils.findRequiredViewAsType(source, R.id.fm_chats, "field 'fmChats'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatTabFragment target = this.target;
    // A second call throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.txtBroadCastList = null;
    target.txtCreateGroup = null;
    target.fmChats = null;

    // The stored views are released only after their listeners have been removed.
    txtBroadCastListView.setOnClickListener(null);
    txtBroadCastListView = null;
    txtCreateGroupView.setOnClickListener(null);
    txtCreateGroupView = null;
  }
}
