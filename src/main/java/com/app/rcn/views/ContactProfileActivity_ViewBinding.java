/*
 * Connects ContactProfileActivity's annotated fields and handlers to views in its layout, and
 * undoes the connection in unbind. The constructor looks up each required view and assigns the
 * target's field. Each switch gets a checked-change listener that forwards to the activity's
 * handler, and imgBack gets a debounced click. The four view fields keep the views that carry
 * listeners, so unbind can detach them after nulling the target's fields. unbind can succeed only
 * once.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class ContactProfileActivity_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind. Its null state is how a repeated unbind is detected.
   */
  private ContactProfileActivity target;

  /**
   * Each of these fields keeps a view that got a listener, so unbind can remove it without another
   * lookup.
   */
  private View view2131362745;

  private View view2131361959;

  private View view2131363010;

  private View view2131361942;

  @UiThread
  public ContactProfileActivity_ViewBinding(ContactProfileActivity target) {
    // Uses the window's decor view as the root, so every id in the content view can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ContactProfileActivity_ViewBinding(final ContactProfileActivity target, View source) {
    this.target = target;

    View view;
    // The required lookups throw when the id is missing or has the wrong type, and the description
    // names the field or method in the message.
    target.tvTitleHeader = Utils.findRequiredViewAsType(source, R.id.tvTitleHeader, "field 'tvTitleHeader'", TextView.class);
    view = Utils.findRequiredView(source, R.id.notificationOnOff, "field 'notificationOnOff' and method 'onMuteNotifications'");
    target.notificationOnOff = Utils.castView(view, R.id.notificationOnOff, "field 'notificationOnOff'", SwitchCompat.class);
    view2131362745 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // Passes the button and state unchanged; the activity's isPressed check does the
        // filtering.
        target.onMuteNotifications(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.safeContactOnOff, "field 'safeContactOnOff' and method 'onSafeContactCheckChange'");
    target.safeContactOnOff = Utils.castView(view, R.id.safeContactOnOff, "field 'safeContactOnOff'", SwitchCompat.class);
    view2131363010 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onSafeContactCheckChange(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.blockUserOnOff, "field 'blockUserOnOff' and method 'onBlockUserCheckChange'");
    target.blockUserOnOff = Utils.castView(view, R.id.blockUserOnOff, "field 'blockUserOnOff'", SwitchCompat.class);
    view2131361959 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onBlockUserCheckChange(p0, p1);
      }
    });
    target.tvProfession = Utils.findRequiredViewAsType(source, R.id.tvProfession, "field 'tvProfession'", TextView.class);
    target.relativeLayout_change_nickname = Utils.findRequiredViewAsType(source, R.id.relativeLayout_change_nickname, "field 'relativeLayout_change_nickname'", RelativeLayout.class);
    target.linearLayout_mute_notification = Utils.findRequiredViewAsType(source, R.id.linearLayout_mute_notification, "field 'linearLayout_mute_notification'", LinearLayout.class);
    target.linearLayout_block_user = Utils.findRequiredViewAsType(source, R.id.linearLayout_block_user, "field 'linearLayout_block_user'", LinearLayout.class);
    target.relativeLayout_report = Utils.findRequiredViewAsType(source, R.id.relativeLayout_report, "field 'relativeLayout_report'", RelativeLayout.class);
    target.relativeLayout_delete_contact = Utils.findRequiredViewAsType(source, R.id.relativeLayout_delete_contact, "field 'relativeLayout_delete_contact'", RelativeLayout.class);
    target.view2 = Utils.findRequiredView(source, R.id.view2, "field 'view2'");
    view = Utils.findRequiredView(source, R.id.imgBack, "method 'back'");
    view2131361942 = view;
    // DebouncingOnClickListener collapses rapid repeated clicks, so back() runs once per burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactProfileActivity target = this.target;
    // A second call throws IllegalStateException instead of nulling again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitleHeader = null;
    target.notificationOnOff = null;
    target.safeContactOnOff = null;
    target.blockUserOnOff = null;
    target.tvProfession = null;
    target.relativeLayout_change_nickname = null;
    target.linearLayout_mute_notification = null;
    target.linearLayout_block_user = null;
    target.relativeLayout_report = null;
    target.relativeLayout_delete_contact = null;
    target.view2 = null;

    ((CompoundButton) view2131362745).setOnCheckedChangeListener(null);
    view2131362745 = null;
    ((CompoundButton) view2131363010).setOnCheckedChangeListener(null);
    view2131363010 = null;
    ((CompoundButton) view2131361959).setOnCheckedChangeListener(null);
    view2131361959 = null;
    view2131361942.setOnClickListener(null);
    view2131361942 = null;
  }
}
