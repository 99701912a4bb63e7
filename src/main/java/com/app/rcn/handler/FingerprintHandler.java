/*
 * Starts fingerprint authentication and reports the outcome to a FingerPrintAuthListener. Success
 * calls authenticated(); errors, help prompts and failed attempts all call failed(). The message
 * strings built in each callback are passed to update, which uses only the success flag.
 */
package com.app.rcn.handler;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;

import com.app.rcn.utils.FingerPrintAuthListener;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private Context context;
    private FingerPrintAuthListener fingerPrintAuthListener;

    // Constructor
    public FingerprintHandler(Context context, FingerPrintAuthListener fingerPrintAuthListener) {
        this.context = context;
        this.fingerPrintAuthListener = fingerPrintAuthListener;
    }

    /**
     * If USE_FINGERPRINT is not granted, this returns without starting, and the listener is never
     * called. The CancellationSignal is created for each call and not kept.
     */
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

        CancellationSignal cancellationSignal = new CancellationSignal();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);


    }

    @Override

    public void onAuthenticationError(int errMsgId,

                                      CharSequence errString) {

        this.update("Fingerprint Authentication error\n" + errString, false);

    }

    @Override

    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

        this.update("Fingerprint Authentication help\n" + helpString, false);

    }

    @Override

    public void onAuthenticationFailed() {

        this.update("Fingerprint Authentication failed.", false);

    }

    @Override

    public void onAuthenticationSucceeded(

            FingerprintManager.AuthenticationResult result) {

        this.update("Fingerprint Authentication succeeded.", true);

    }

    /**
     * Only the flag decides which listener method runs; the text in e is not used.
     */
    public void update(String e, Boolean success){

        if(success) {
            fingerPrintAuthListener.authenticated();
        }else{
            fingerPrintAuthListener.failed();
        }

    }

}
