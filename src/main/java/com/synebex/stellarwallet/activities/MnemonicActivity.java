package com.synebex.stellarwallet.activities;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.synebex.stellarwallet.models.MnemonicType;

/**
 * Shows the recovery phrase of a new wallet.
 */
public class MnemonicActivity extends AppCompatActivity {

    public static final String INTENT_MNEMONIC_TYPE = "INTENT_MNEMONIC_TYPE";
    public static final String INTENT_IS_CREATE = "INTENT_IS_CREATE";
    public static final String INTENT_PUBLIC_NAME = "INTENT_PUBLIC_NAME";

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        public Intent newCreateMnemonicIntent(Context context, MnemonicType mnemonicType, boolean isCreate, String publicName) {
            Intent intent = new Intent(context, MnemonicActivity.class);
            intent.putExtra(INTENT_MNEMONIC_TYPE, mnemonicType);
            intent.putExtra(INTENT_IS_CREATE, isCreate);
            intent.putExtra(INTENT_PUBLIC_NAME, publicName);
            return intent;
        }
    }
}
