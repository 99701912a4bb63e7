/*
 * Fills the four EditText fields of a DummyTest and wires the send button to onClickSend. The
 * button has no field on the activity, so the binding keeps the only reference to it. unbind uses
 * that reference to remove the listener after clearing the activity's fields, and a second unbind
 * throws.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class DummyTest_ViewBinding implements Unbinder {
  private DummyTest target;

  /**
   * Sole handle on the button view, needed later to detach its listener.
   */
  private View buttonDummyTextView;

  @UiThread
  public DummyTest_ViewBinding(DummyTest target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DummyTest_ViewBinding(final DummyTest target, View source) {
    this.target = target;

    View view;
    target.editText_dummy_text = Utils.findRequiredViewAsType(source, R.id.editText_dummy_text, "field 'editText_dummy_text'", EditText.class);
    target.checkedAll = Utils.findRequiredViewAsType(source, R.id.checkedAll, "field 'checkedAll'", EditText.class);
    target.checkediOS = Utils.findRequiredViewAsType(source, R.id.checkediOS, "field 'checkediOS'", EditText.class);
    target.checkedAndroid = Utils.findRequiredViewAsType(source, R.id.checkedAndroid, "field 'checkedAndroid'", EditText.class);
    // The description names only the method because no field is bound to this id.
    view = Utils.findRequiredView(source, R.id.button_dummy_text, "method 'onClickSend'");
    buttonDummyTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSend();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DummyTest target = this.target;
    // A null target means unbind already ran, so a repeat call fails fast instead of touching the
    // cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editText_dummy_text = null;
    target.checkedAll = null;
    target.checkediOS = null;
    target.checkedAndroid = null;

    // Removing the listener releases the activity captured by the anonymous class.
    buttonDummyTextView.setOnClickListener(null);
    buttonDummyTextView = null;
  }
}
