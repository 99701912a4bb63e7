/*
 * Shows a full-screen dialog that asks for a passcode and checks its length against the stored
 * primary passcode. An input that passes is handed to the inherited checkWalletPasscode.
 * Cancelling the dialog reports onFailure to the listener, if one is set.
 */
package com.app.rcn.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.rcn.R;
import com.app.rcn.passcodeView.PasscodeTextView;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Prefs;

public class PasscodeDialog extends PasscodeDialogPresenter  {
    public static final String TAG = "PasscodeDialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set fullscreen dialog
        setStyle(STYLE_NORMAL,
                R.style.FullScreenDialogStyle);
    }

    /**
     * Stores the flag under "from_menu" in the fragment arguments, so that it survives recreation.
     */
    public static PasscodeDialog newInstance(boolean isFromMenu) {

        PasscodeDialog passcodeDialog = new PasscodeDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("from_menu", isFromMenu);
        passcodeDialog.setArguments(bundle);
        return passcodeDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Stretches the dialog window to fill the screen in both directions.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // The primary passcode is read once, when the view is created.
        String primaryPasscode = Prefs.getPrimaryPasscode(AppController.getInstance());;
        View rootView = getLayoutInflater().inflate(R.layout.passcode_dialog_layout, container, false);
        // Fills the inherited edtPassCode field, which the confirm handler reads.
        edtPassCode = (PasscodeTextView) rootView.findViewById(R.id.edtPassCode);

        AppCompatButton btnConfirm = (AppCompatButton) rootView.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(v -> {
            String passcode = edtPassCode.getText().toString().trim();
            if (TextUtils.isEmpty(passcode)) {
                edtPassCode.setError(getString(R.string.passcode_enter_err));
            } else if (passcode.length() < primaryPasscode.length()) {
                edtPassCode.setError(getString(R.string.enter_correct_passcode));
            } else {
                checkWalletPasscode(passcode);
            }

        });
        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener hears the failure before the dialog's own cancel handling runs.
        if (getPasscodeDialogListener() != null) {
            getPasscodeDialogListener().onFailure();
        }
        super.onCancel(dialog);
    }
}
