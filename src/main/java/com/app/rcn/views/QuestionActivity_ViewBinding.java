/*
 * Wires QuestionActivity's spinner, answer field and submit button to their layout ids, and routes
 * submit clicks through a debouncing listener to onSubmitClick. The button view is kept so unbind
 * can detach that listener after nulling the three fields.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class QuestionActivity_ViewBinding implements Unbinder {
  private QuestionActivity target;

  private View view7f0a0095;

  @UiThread
  public QuestionActivity_ViewBinding(QuestionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public QuestionActivity_ViewBinding(final QuestionActivity target, View source) {
    this.target = target;

    View view;
    target.questions = Utils.findRequiredViewAsType(source, R.id.sp_questions, "field 'questions'", Spinner.class);
    target.answer = Utils.findRequiredViewAsType(source, R.id.ed_answer, "field 'answer'", EditText.class);
    // One lookup serves both the submit field and the click method, so the view is fetched once
    // and then cast to Button.
    view = Utils.findRequiredView(source, R.id.btn_submit, "field 'submit' and method 'onSubmitClick'");
    target.submit = Utils.castView(view, R.id.btn_submit, "field 'submit'", Button.class);
    view7f0a0095 = view;
    // DebouncingOnClickListener ignores repeat clicks that arrive before the next frame, so a
    // quick double tap calls onSubmitClick once.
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
    QuestionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.questions = null;
    target.answer = null;
    target.submit = null;

    // Removing the listener means a later click cannot reach the cleared target.
    view7f0a0095.setOnClickListener(null);
    view7f0a0095 = null;
  }
}
