/*
 * Binds the passcode screen's views into PasscodeActivity's fields and clears them again on
 * unbind. The views are a password field, ten digit keys, back, done, exit and fingerprint
 * controls, a text view, the toolbar and the header title.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.rcn.R;

public class PasscodeActivity_ViewBinding implements Unbinder {
    private PasscodeActivity target;

    @UiThread
    public PasscodeActivity_ViewBinding(PasscodeActivity target) {
        // With no root given, views are looked up from the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PasscodeActivity_ViewBinding(PasscodeActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from the layout or its view is not of the stated
        // class. The field passwordField is bound to the view with id txtfieldpassword.
        target.passwordField = Utils.findRequiredViewAsType(source, R.id.txtfieldpassword, "field 'passwordField'", EditText.class);
        target.btnZero = Utils.findRequiredViewAsType(source, R.id.btnZero, "field 'btnZero'", TextView.class);
        target.btnOne = Utils.findRequiredViewAsType(source, R.id.btnOne, "field 'btnOne'", TextView.class);
        target.btnTwo = Utils.findRequiredViewAsType(source, R.id.btnTwo, "field 'btnTwo'", TextView.class);
        target.btnThree = Utils.findRequiredViewAsType(source, R.id.btnThree, "field 'btnThree'", TextView.class);
        target.btnFour = Utils.findRequiredViewAsType(source, R.id.btnFour, "field 'btnFour'", TextView.class);
        target.btnFive = Utils.findRequiredViewAsType(source, R.id.btnFive, "field 'btnFive'", TextView.class);
        target.btnSix = Utils.findRequiredViewAsType(source, R.id.btnSix, "field 'btnSix'", TextView.class);
        target.btnSeven = Utils.findRequiredViewAsType(source, R.id.btnSeven, "field 'btnSeven'", TextView.class);
        target.btnEight = Utils.findRequiredViewAsType(source, R.id.btnEight, "field 'btnEight'", TextView.class);
        target.btnNine = Utils.findRequiredViewAsType(source, R.id.btnNine, "field 'btnNine'", TextView.class);
        // Back, exit and fingerprint are ImageViews and done is a Button, while the digits are
        // TextViews.
        target.btnBack = Utils.findRequiredViewAsType(source, R.id.btnBack, "field 'btnBack'", ImageView.class);
        target.btnDone = Utils.findRequiredViewAsType(source, R.id.btnDone, "field 'btnDone'", Button.class);
        target.btnExit = Utils.findRequiredViewAsType(source, R.id.btnExit, "field 'btnExit'", ImageView.class);
        target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", TextView.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        // tvTitle is bound to the view with id tvTitleHeader.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitleHeader, "field 'tvTitle'", TextView.class);
        target.btnFingerPrint = Utils.findRequiredViewAsType(source, R.id.btnFingerPrint, "field 'btnFingerPrint'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PasscodeActivity target = this.target;
        // Clearing target first makes a second unbind throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // All eighteen fields bound above are set back to null, in the same order.
        target.passwordField = null;
        target.btnZero = null;
        target.btnOne = null;
        target.btnTwo = null;
        target.btnThree = null;
        target.btnFour = null;
        target.btnFive = null;
        target.btnSix = null;
        target.btnSeven = null;
        target.btnEight = null;
        target.btnNine = null;
        target.btnBack = null;
        target.btnDone = null;
        target.btnExit = null;
        target.textView = null;
        target.mToolbar = null;
        target.tvTitle = null;
        target.btnFingerPrint = null;
    }
}
