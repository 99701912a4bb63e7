package com.synebex.stellarwallet.activities;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * Recovers a wallet from its recovery phrase or from its secret seed.
 */
public class RecoverWalletActivity extends AppCompatActivity {

    public static final String INTENT_RECOVER_FROM_MNEMONIC = "INTENT_RECOVER_FROM_MNEMONIC";

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        public Intent newInstance(Context context, boolean recoverFromMnemonic) {
            Intent intent = new Intent(context, RecoverWalletActivity.class);
            intent.putExtra(INTENT_RECOVER_FROM_MNEMONIC, recoverFromMnemonic);
            return intent;
        }
    }
}
