/*
 * Attaches a check-change listener to the notificationOnOff view that forwards each change to the
 * fragment's onMuteNotifications. The view is required, so binding fails if it is absent. unbind
 * detaches that listener and drops both references.
 */
package com.app.rcn.views.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class GroupInfoFragment_ViewBinding implements Unbinder {
  private GroupInfoFragment target;

  private View viewNotificationOnOff;

  @UiThread
  public GroupInfoFragment_ViewBinding(final GroupInfoFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.notificationOnOff, "method 'onMuteNotifications'");
    viewNotificationOnOff = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onMuteNotifications(buttonView, isChecked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind is rejected, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    ((CompoundButton) viewNotificationOnOff).setOnCheckedChangeListener(null);
    viewNotificationOnOff = null;
  }
}
