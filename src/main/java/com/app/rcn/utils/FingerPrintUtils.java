package com.app.rcn.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Fingerprint unlock: checks the device can use it, keeps an AES key in the Android key store
 * that only a fingerprint unlocks, and prepares the cipher handed to the fingerprint manager.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerPrintUtils {

    private static final String TAG = FingerPrintUtils.class.getSimpleName();
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_NAME = "ravn_fingerprint_key";

    public static Cipher cipher;
    private static KeyStore keyStore;

    /**
     * Returns the fingerprint manager when the device has a sensor, the permission is granted, a
     * screen lock is set and at least one fingerprint is enrolled; null otherwise.
     */
    public static FingerprintManager hasFingerPrint(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            return null;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) {
            return null;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            return null;
        }
        return fingerprintManager;
    }

    /**
     * Creates the key that cipherInit uses, replacing an earlier one.
     */
    public static void generateKey() {
        try {
            keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    /**
     * Prepares cipher with the generated key. Returns false when there is no usable key, e.g.
     * after the enrolled fingerprints changed.
     */
    public static boolean cipherInit() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            if (keyStore == null) {
                keyStore = KeyStore.getInstance(KEY_STORE);
            }
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.d(TAG, "Fingerprint key invalidated");
            return false;
        } catch (Exception e) {
            Utils.reportException(e);
            return false;
        }
    }
}
