/*
 * Binds the title, icon and confirm button of a DecoySelectedActivity and routes confirm clicks to
 * confirmClicked. The button view is also kept in a field of its own, so unbind can detach the
 * debouncing listener after clearing the activity's three fields. unbind throws if the binding was
 * already cleared.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class DecoySelectedActivity_ViewBinding implements Unbinder {
  private DecoySelectedActivity target;

  private View buttonConfirmDecoyView;

  @UiThread
  public DecoySelectedActivity_ViewBinding(DecoySelectedActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DecoySelectedActivity_ViewBinding(final DecoySelectedActivity target, View source) {
    this.target = target;

    View view;
    target.tvDecoyTitle = Utils.findRequiredViewAsType(source, R.id.tvDecoyTitle, "field 'tvDecoyTitle'", TextView.class);
    target.imgDecoyImage = Utils.findRequiredViewAsType(source, R.id.imgDecoyIcon, "field 'imgDecoyImage'", ImageView.class);
    // One lookup serves both the field and the click handler, so the description names both for
    // the error message.
    view = Utils.findRequiredView(source, R.id.button_confirm_decoy, "field 'buttonConfirmDecoy' and method 'confirmClicked'");
    target.buttonConfirmDecoy = Utils.castView(view, R.id.button_confirm_decoy, "field 'buttonConfirmDecoy'", AppCompatButton.class);
    buttonConfirmDecoyView = view;
    // The listener ignores a repeat click until it re-enables itself on the main thread, which
    // keeps a double tap from starting the background task twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DecoySelectedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDecoyTitle = null;
    target.imgDecoyImage = null;
    target.buttonConfirmDecoy = null;

    // Detaching the listener drops its captured reference to the activity.
    buttonConfirmDecoyView.setOnClickListener(null);
    buttonConfirmDecoyView = null;
  }
}
