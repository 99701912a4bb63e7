package com.synebex.stellarwallet.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.WebServiceListener;

import org.stellar.sdk.KeyPair;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Access to the wallet's stored keys. The wallet keeps its secret seed in the default
 * SharedPreferences under SEALED_SEED_KEY, encrypted with a key of the Android key store, beside
 * its account id under PUBLIC_KEY_KEY. A seed that could not be sealed (no key store), or one saved
 * before seeds were sealed, is under SECRET_SEED_KEY in clear; it is sealed when next read.
 */
public class AccountUtils {

    private static final String TAG = AccountUtils.class.getSimpleName();

    public static final String SECRET_SEED_KEY = "wallet_secretSeed";
    public static final String PUBLIC_KEY_KEY = "wallet_publicKey";
    public static final String SEALED_SEED_KEY = "wallet_sealedSecretSeed";

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String SEED_KEY_NAME = "wallet_seed_key";
    private static final String SEED_CIPHER = "AES/GCM/NoPadding";
    private static final int GCM_IV_LENGTH = 12;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        /**
         * An empty array when no wallet has been created or recovered, or its sealed seed can't be read.
         */
        public char[] getSecretSeed(Context context) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String sealed = preferences.getString(SEALED_SEED_KEY, "");
            if (sealed.isEmpty()) {
                String seed = preferences.getString(SECRET_SEED_KEY, "");
                if (!seed.isEmpty()) {
                    putSeed(preferences.edit(), seed).apply();
                }
                return seed.toCharArray();
            }
            try {
                byte[] data = Base64.decode(sealed, Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance(SEED_CIPHER);
                cipher.init(Cipher.DECRYPT_MODE, seedKey(), new GCMParameterSpec(128, data, 0, GCM_IV_LENGTH));
                return new String(cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH), StandardCharsets.UTF_8).toCharArray();
            } catch (Exception e) {
                Log.e(TAG, "secret seed not readable", e);
                return new char[0];
            }
        }

        /**
         * Puts the seed sealed under SEALED_SEED_KEY and drops its clear copy; where the key store
         * can't seal it, puts it in clear under SECRET_SEED_KEY.
         */
        private SharedPreferences.Editor putSeed(SharedPreferences.Editor editor, String seed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Cipher cipher = Cipher.getInstance(SEED_CIPHER);
                    cipher.init(Cipher.ENCRYPT_MODE, seedKey());
                    byte[] encrypted = cipher.doFinal(seed.getBytes(StandardCharsets.UTF_8));
                    byte[] data = new byte[GCM_IV_LENGTH + encrypted.length];
                    System.arraycopy(cipher.getIV(), 0, data, 0, GCM_IV_LENGTH);
                    System.arraycopy(encrypted, 0, data, GCM_IV_LENGTH, encrypted.length);
                    return editor.putString(SEALED_SEED_KEY, Base64.encodeToString(data, Base64.NO_WRAP)).remove(SECRET_SEED_KEY);
                } catch (Exception e) {
                    Log.e(TAG, "secret seed not sealed", e);
                }
            }
            return editor.putString(SECRET_SEED_KEY, seed).remove(SEALED_SEED_KEY);
        }

        /**
         * The key store's AES key for the seed, made on first use.
         */
        @TargetApi(Build.VERSION_CODES.M)
        private SecretKey seedKey() throws Exception {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            if (keyStore.containsAlias(SEED_KEY_NAME)) {
                return (SecretKey) keyStore.getKey(SEED_KEY_NAME, null);
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(SEED_KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return keyGenerator.generateKey();
        }

        /**
         * Makes keyPair the app's wallet and registers its public key with the server under the
         * user's id, so that contacts can pay it, and has the server create the user's custodial account.
         */
        public void saveWallet(Context context, KeyPair keyPair) {
            putSeed(PreferenceManager.getDefaultSharedPreferences(context).edit(), new String(keyPair.getSecretSeed()))
                    .putString(PUBLIC_KEY_KEY, keyPair.getAccountId())
                    .commit();
            String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", "");
            APIHandler.sendPublicKey(context, userId, keyPair.getAccountId(), new WebServiceListener() {
                @Override
                public void success(String result) {
                    Log.d(TAG, "public key registered: " + result);
                }

                @Override
                public void failure(Object object) {
                    Log.e(TAG, "public key not registered: " + object);
                }
            });
            String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid_alias", "");
            APIHandler.ravnCreateAccountApi(context, userName, new APIListener() {
                @Override
                public void success(Object result) {
                    Log.d(TAG, "custodial account: " + result);
                }

                @Override
                public void failure(Object object) {
                    Log.e(TAG, "custodial account not created: " + object);
                }
            });
        }
    }
}
