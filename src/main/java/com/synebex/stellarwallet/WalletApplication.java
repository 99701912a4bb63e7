package com.synebex.stellarwallet;

import android.preference.PreferenceManager;

import com.app.rcn.utils.AppController;
import com.synebex.stellarwallet.utils.AccountUtils;

/**
 * Holder of the app's one wallet. AppController is the Application, so this is not one.
 */
public class WalletApplication {

    public static final Wallet wallet = new Wallet();

    public static class Wallet {

        /**
         * The wallet's public account id, or null when no wallet has been created or recovered.
         */
        public String getStellarAccountId() {
            return PreferenceManager.getDefaultSharedPreferences(AppController.getInstance()).getString(AccountUtils.PUBLIC_KEY_KEY, null);
        }
    }
}
