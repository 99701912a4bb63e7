/*
 * Callbacks reporting a passcode dialog's result: the entered passcode, or failure.
 */
package com.app.rcn.handler;

public interface PasscodeDialogListener {
    void onSuccess(String passcode);
    void onFailure();
}
