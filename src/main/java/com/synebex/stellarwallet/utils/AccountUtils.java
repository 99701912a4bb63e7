package com.synebex.stellarwallet.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.WebServiceListener;

import org.stellar.sdk.KeyPair;

/**
 * Access to the wallet's stored keys. The wallet keeps its secret seed in the default
 * SharedPreferences under SECRET_SEED_KEY, beside its account id under PUBLIC_KEY_KEY.
 */
public class AccountUtils {

    private static final String TAG = AccountUtils.class.getSimpleName();

    public static final String SECRET_SEED_KEY = "wallet_secretSeed";
    public static final String PUBLIC_KEY_KEY = "wallet_publicKey";

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        /**
         * An empty array when no wallet has been created or recovered.
         */
        public char[] getSecretSeed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(SECRET_SEED_KEY, "").toCharArray();
        }

        /**
         * Makes keyPair the app's wallet and registers its public key with the server under the
         * user's id, so that contacts can pay it, and has the server create the user's custodial account.
         */
        public void saveWallet(Context context, KeyPair keyPair) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(SECRET_SEED_KEY, new String(keyPair.getSecretSeed()))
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
