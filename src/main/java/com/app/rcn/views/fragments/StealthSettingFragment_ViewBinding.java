/*
 * Connects StealthSettingFragment to its inflated layout. The constructor finds each required view
 * by id, casts it into the fragment's matching field, and wires six clickable views to the
 * fragment's package-private handlers through DebouncingOnClickListener. Those six views are kept
 * in fields so that unbind can remove their listeners. unbind also nulls every bound field of the
 * fragment and may run only once.
 */
package com.app.rcn.views.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

/**
 * Holds the fragment as target until unbind; a null target marks the bindings as already cleared.
 */
public class StealthSettingFragment_ViewBinding implements Unbinder {
  private StealthSettingFragment target;

  /**
   * Each view field keeps one clickable view from the constructor so that unbind can detach its
   * listener.
   */
  private View view2131363316;

  private View view2131363303;

  private View view2131363374;

  private View view2131363308;

  private View view2131363370;

  private View view2131363357;

  @UiThread
  public StealthSettingFragment_ViewBinding(final StealthSettingFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException, naming the field in its message, when
    // the id is not found or the view has another type.
    target.notificationOnOff = Utils.findRequiredViewAsType(source, R.id.notificationOnOff, "field 'notificationOnOff'", SwitchCompat.class);
    target.soundOnOff = Utils.findRequiredViewAsType(source, R.id.soundOnOff, "field 'soundOnOff'", SwitchCompat.class);
    target.lightOnOff = Utils.findRequiredViewAsType(source, R.id.lightOnOff, "field 'lightOnOff'", SwitchCompat.class);
    target.vibrateOnOff = Utils.findRequiredViewAsType(source, R.id.vibrateOnOff, "field 'vibrateOnOff'", SwitchCompat.class);
    target.encryptionOnOff = Utils.findRequiredViewAsType(source, R.id.encryptionOnOff, "field 'encryptionOnOff'", SwitchCompat.class);
    target.typingOnOff = Utils.findRequiredViewAsType(source, R.id.typingOnOff, "field 'typingOnOff'", SwitchCompat.class);
    target.notifyRadioGroup = Utils.findRequiredViewAsType(source, R.id.notifyRadioGroup, "field 'notifyRadioGroup'", RadioGroup.class);
    target.notificationSoundRadioGroup = Utils.findRequiredViewAsType(source, R.id.notificationSoundRadioGroup, "field 'notificationSoundRadioGroup'", RadioGroup.class);
    target.notificationLightRadioGroup = Utils.findRequiredViewAsType(source, R.id.notificationLightRadioGroup, "field 'notificationLightRadioGroup'", RadioGroup.class);
    target.notificationVibrateRadioGroup = Utils.findRequiredViewAsType(source, R.id.notificationVibrateRadioGroup, "field 'notificationVibrateRadioGroup'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.tvChangePasscodeForApp, "method 'changePasscodeForApp'");
    view2131363316 = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been posted back
    // to the main thread, so a rapid double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changePasscodeForApp();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvAccessDialer, "method 'changeDialerAccess'");
    view2131363303 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeDialerAccess();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvSelectDecoyAppToShow, "method 'selectDecoyAppToShow'");
    view2131363374 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectDecoyAppToShow();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvBatteryOptimisationForApp, "method 'showBatteryOptimisationForApp'");
    view2131363308 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showBatteryOptimisationForApp();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvRecoverPassword, "method 'recoverPassword'");
    view2131363370 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.recoverPassword();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvNotificationTitle, "method 'setDefaultNotificationTitle'");
    view2131363357 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setDefaultNotificationTitle();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    StealthSettingFragment target = this.target;
    // A second call throws, because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.notificationOnOff = null;
    target.soundOnOff = null;
    target.lightOnOff = null;
    target.vibrateOnOff = null;
    target.encryptionOnOff = null;
    target.typingOnOff = null;
    target.notifyRadioGroup = null;
    target.notificationSoundRadioGroup = null;
    target.notificationLightRadioGroup = null;
    target.notificationVibrateRadioGroup = null;

    // Removing the listeners drops the anonymous listeners' references to the fragment, and
    // nulling the fields releases the views.
    view2131363316.setOnClickListener(null);
    view2131363316 = null;
    view2131363303.setOnClickListener(null);
    view2131363303 = null;
    view2131363374.setOnClickListener(null);
    view2131363374 = null;
    view2131363308.setOnClickListener(null);
    view2131363308 = null;
    view2131363370.setOnClickListener(null);
    view2131363370 = null;
    view2131363357.setOnClickListener(null);
    view2131363357 = null;
  }
}
