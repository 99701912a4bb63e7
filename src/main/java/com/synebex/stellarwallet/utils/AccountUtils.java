package com.synebex.stellarwallet.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Access to the wallet's stored keys. The wallet keeps its secret seed in the default
 * SharedPreferences under SECRET_SEED_KEY, beside its account id under PUBLIC_KEY_KEY.
 */
public class AccountUtils {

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
    }
}
