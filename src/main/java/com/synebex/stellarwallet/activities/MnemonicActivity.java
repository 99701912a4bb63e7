/*
 * Makes or restores a phrase, shows it, and on confirmation derives the keys and hands them to
 * AccountUtils, which stores them and registers the public key. RecoverWalletActivity reuses the
 * same derivation, so a phrase shown here recovers the same account there.
 */
package com.synebex.stellarwallet.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.app.rcn.R;
import com.synebex.stellarwallet.models.MnemonicType;
import com.synebex.stellarwallet.utils.AccountUtils;

import org.stellar.sdk.KeyPair;
import org.web3j.crypto.MnemonicUtils;

import java.security.SecureRandom;

/**
 * Shows the recovery phrase of a new wallet. Once the user confirms having written it down, the
 * wallet's keys, account 0 of the phrase (SEP-0005), become the app's wallet.
 */
public class MnemonicActivity extends AppCompatActivity {

    public static final String INTENT_MNEMONIC_TYPE = "INTENT_MNEMONIC_TYPE";
    public static final String INTENT_IS_CREATE = "INTENT_IS_CREATE";
    public static final String INTENT_PUBLIC_NAME = "INTENT_PUBLIC_NAME";

    public static final Companion Companion = new Companion();

    private static final String STATE_MNEMONIC = "STATE_MNEMONIC";

    private String mnemonic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mnemonic);

        // A missing extra gives null, which takes the 16-byte branch and so a 12-word phrase.
        MnemonicType type = (MnemonicType) getIntent().getSerializableExtra(INTENT_MNEMONIC_TYPE);
        // 128 bits of entropy give 12 words, 256 bits give 24.
        byte[] entropy = new byte[type == MnemonicType.WORD_24 ? 32 : 16];
        // Fresh entropy is drawn on every creation but is used only when no saved phrase exists.
        new SecureRandom().nextBytes(entropy);
        // After a rotation the saved phrase is reused; without it a new phrase would replace the
        // one the user may already have written down.
        String savedMnemonic = savedInstanceState == null ? null : savedInstanceState.getString(STATE_MNEMONIC);
        mnemonic = savedMnemonic != null ? savedMnemonic : MnemonicUtils.generateMnemonic(entropy);

        TextView mnemonicTextView = findViewById(R.id.mnemonicTextView);
        mnemonicTextView.setText(mnemonic);
        findViewById(R.id.confirmButton).setOnClickListener(view -> {
            // Keys are derived and stored only on confirmation, so leaving the screen stores
            // nothing.
            AccountUtils.Companion.saveWallet(this, keyPairFromMnemonic(mnemonic));
            finish();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the same phrase after the activity is recreated.
        outState.putString(STATE_MNEMONIC, mnemonic);
    }

    /**
     * The keys of the phrase's first account, as every SEP-0005 wallet derives them.
     */
    static KeyPair keyPairFromMnemonic(String mnemonic) {
        // The empty passphrase is part of the seed; a different passphrase would derive a
        // different account from the same words.
        return KeyPair.fromBip39Seed(MnemonicUtils.generateSeed(mnemonic, ""), 0);
    }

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
