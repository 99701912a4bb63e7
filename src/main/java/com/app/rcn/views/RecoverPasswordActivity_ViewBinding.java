/*
 * Binds a RecoverPasswordActivity's question label, answer field and submit button to views found
 * under a root view, and sends submit clicks to the activity's onSubmitClick through a debouncing
 * click listener. The constructor fills the activity's fields. unbind reverses this by clearing
 * those fields and the click listener, and a second unbind throws IllegalStateException.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class RecoverPasswordActivity_ViewBinding implements Unbinder {
  private RecoverPasswordActivity target;

  private View view2131362028;

  @UiThread
  public RecoverPasswordActivity_ViewBinding(RecoverPasswordActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RecoverPasswordActivity_ViewBinding(final RecoverPasswordActivity target, View source) {
    this.target = target;

    View view;
    target.questions = Utils.findRequiredViewAsType(source, R.id.tv_question, "field 'questions'", TextView.class);
    target.answerGiven = Utils.findRequiredViewAsType(source, R.id.ed_answer, "field 'answerGiven'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_submit, "field 'btn_submitl' and method 'onSubmitClick'");
    target.btn_submitl = Utils.castView(view, R.id.btn_submit, "field 'btn_submitl'", Button.class);
    // The button view is kept so unbind can detach its listener later.
    view2131362028 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubmitClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RecoverPasswordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first is what makes a repeated unbind fail at the check above.
    this.target = null;

    target.questions = null;
    target.answerGiven = null;
    target.btn_submitl = null;

    view2131362028.setOnClickListener(null);
    view2131362028 = null;
  }
}
