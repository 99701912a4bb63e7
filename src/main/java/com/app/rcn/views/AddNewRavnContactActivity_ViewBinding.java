/*
 * Binds the add-contact screen's phone number field and two click handlers to an
 * AddNewRavnContactActivity. Construction resolves the views from the given root, or from the
 * window's decor view. It routes debounced clicks on the chats tab to onChatsTabClicked() and on
 * the add button to onAddBtnClicked(). unbind() clears the field and both listeners and throws if
 * called a second time.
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

public class AddNewRavnContactActivity_ViewBinding implements Unbinder {
    private AddNewRavnContactActivity target;

    private View view2131363411;

    private View view2131361989;

    @UiThread
    public AddNewRavnContactActivity_ViewBinding(AddNewRavnContactActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AddNewRavnContactActivity_ViewBinding(final AddNewRavnContactActivity target, View source) {
        this.target = target;

        View view;
        // Throws if R.id.PhoneNumber is absent or is not an EditText, so the activity can use
        // etPhoneNumber without a null check.
        target.etPhoneNumber = Utils.findRequiredViewAsType(source, R.id.PhoneNumber, "field 'etPhoneNumber'", EditText.class);
        view = Utils.findRequiredView(source, R.id.txtChatsTab, "method 'onChatsTabClicked'");
        view2131363411 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onChatsTabClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnAdd, "method 'onAddBtnClicked'");
        view2131361989 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddBtnClicked();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        AddNewRavnContactActivity target = this.target;
        // target is nulled before the views are released, so only the first unbind() call reaches
        // the cleanup below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etPhoneNumber = null;

        // Removing each listener drops the anonymous class's reference to the activity before the
        // view field itself is cleared.
        view2131363411.setOnClickListener(null);
        view2131363411 = null;
        view2131361989.setOnClickListener(null);
        view2131361989 = null;
    }
}
