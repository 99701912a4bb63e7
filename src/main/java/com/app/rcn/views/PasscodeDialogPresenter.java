/*
 * Base dialog fragment for passcode entry. Subclasses hold the passcode text view and pass typed
 * input to checkWalletPasscode, which compares it with the stored primary passcode. On a match
 * with a listener set, it reports success and closes the dialog. hide dismisses the progress
 * dialog only when one exists and is showing.
 */
package com.app.rcn.views;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.app.rcn.handler.PasscodeDialogListener;
import com.app.rcn.passcodeView.PasscodeTextView;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Prefs;

public class PasscodeDialogPresenter extends DialogFragment {

    protected PasscodeTextView edtPassCode;

    protected PasscodeDialogListener passcodeDialogListener;

    public PasscodeDialogListener getPasscodeDialogListener() {
        return passcodeDialogListener;
    }

    public void setPasscodeDialogListener(PasscodeDialogListener passcodeDialogListener) {
        this.passcodeDialogListener = passcodeDialogListener;
    }


    private Dialog progress;


    protected void hide() {
        if (progress != null)
            if (progress.isShowing())
                progress.dismiss();
    }


    protected boolean isFromMenu = false;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * passcode must be non-null because equals is called on it. A mismatch does nothing here, and
     * a match with no listener leaves the dialog open.
     */
    protected void checkWalletPasscode(String passcode) {


        if (passcode.equals(Prefs.getPrimaryPasscode(AppController.getInstance())))
            if (getPasscodeDialogListener() != null) {

                getPasscodeDialogListener().onSuccess(passcode);
                dismiss();
            }

    }

}
