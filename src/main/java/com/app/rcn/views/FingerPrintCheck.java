/*
 * Starts fingerprint authentication, reporting through the given listener, when the device
 * provides a fingerprint manager and the "pref_tutorial_shown" preference is set.
 */
package com.app.rcn.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.app.rcn.handler.FingerprintHandler;
import com.app.rcn.utils.FingerPrintAuthListener;
import com.app.rcn.utils.FingerPrintUtils;
import com.app.rcn.utils.Prefs;

public class FingerPrintCheck extends BaseActivity {
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkFingerPrint(Context context, FingerPrintAuthListener fingerPrintAuthListener) {
        // The manager and the preference are looked up on this activity, while the handler below
        // gets the passed-in context.
        FingerprintManager fingerprintManager = FingerPrintUtils.hasFingerPrint(this);

        if (fingerprintManager != null) {
            boolean isTutorialShown = Prefs.getPreferenceValueBoolean(FingerPrintCheck.this, "pref_tutorial_shown");
            if (isTutorialShown) {
                FingerPrintUtils.generateKey();
                if (FingerPrintUtils.cipherInit()) {
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(FingerPrintUtils.cipher);
                    FingerprintHandler helper = new FingerprintHandler(context, fingerPrintAuthListener);
                    helper.startAuth(fingerprintManager, cryptoObject);
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        // True means only that both checks passed, and it is returned even when cipherInit fails
        // and no authentication starts.
        return true;
    }
}
