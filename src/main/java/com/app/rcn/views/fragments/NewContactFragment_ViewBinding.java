/*
 * Connects the fragment's annotated fields to views in the inflated layout and sends taps on the
 * link view to onShareClick through a debouncing listener. The constructor fails at once if a
 * required id is missing or has the wrong type. unbind clears each bound field and the click
 * listener, and it may run only once.
 */
package com.app.rcn.views.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;
import com.app.rcn.views.customview.CustomButtonAvenir;

public class NewContactFragment_ViewBinding implements Unbinder {
    private NewContactFragment target;

    /**
     * Kept so unbind can remove the listener from the same view that received it.
     */
    private View linkAddressView;

    @UiThread
    public NewContactFragment_ViewBinding(final NewContactFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws an IllegalStateException that names the field when the id
        // is not in source.
        target.txtLinkJoin = Utils.findRequiredViewAsType(source, R.id.txt_link_join, "field 'txtLinkJoin'", TextView.class);
        target.edUserName = Utils.findRequiredViewAsType(source, R.id.ed_username, "field 'edUserName'", EditText.class);
        target.btnAdd = Utils.findRequiredViewAsType(source, R.id.btn_add, "field 'btnAdd'", CustomButtonAvenir.class);
        target.btnTermsAndPolicies = Utils.findRequiredViewAsType(source, R.id.btnTermsAndPolicies, "field 'btnTermsAndPolicies'", TextView.class);
        View view = Utils.findRequiredView(source,R.id.linkAddress,"field 'linkAddress' and method 'onShareClick'");
        target.linkAddress = Utils.castView(view,R.id.linkAddress,"field 'linkAddress'",TextView.class);
        linkAddressView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShareClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        NewContactFragment target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.txtLinkJoin = null;
        target.edUserName = null;
        target.btnAdd = null;
        target.btnTermsAndPolicies = null;
        target.linkAddress = null;

        linkAddressView.setOnClickListener(null);
        linkAddressView =null;
    }
}
