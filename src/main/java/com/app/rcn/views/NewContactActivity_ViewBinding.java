/*
 * Binds NewContactActivity's tvTitleHeader and clears it again on unbind. The one-argument
 * constructor looks the view up from the window's decor view.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class NewContactActivity_ViewBinding implements Unbinder {
    private NewContactActivity target;

    @UiThread
    public NewContactActivity_ViewBinding(NewContactActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public NewContactActivity_ViewBinding(NewContactActivity target, View source) {
        this.target = target;

        // Fails with an exception if the layout has no TextView under tvTitleHeader.
        target.tvTitleHeader = Utils.findRequiredViewAsType(source, R.id.tvTitleHeader, "field 'tvTitleHeader'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        NewContactActivity target = this.target;
        // target is cleared before the field, so a second unbind throws instead of silently doing
        // nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitleHeader = null;
    }
}
