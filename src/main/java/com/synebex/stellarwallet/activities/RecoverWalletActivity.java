/*
 * Reads one text field and turns it into a key pair, either by validating and deriving from a
 * phrase or by parsing a secret seed. It then stores the pair through AccountUtils exactly as a
 * new wallet is stored.
 */
package com.synebex.stellarwallet.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.app.rcn.R;
import com.synebex.stellarwallet.utils.AccountUtils;

import org.stellar.sdk.KeyPair;
import org.web3j.crypto.MnemonicUtils;

/**
 * Recovers a wallet from its recovery phrase or from its secret seed.
 */
public class RecoverWalletActivity extends AppCompatActivity {

    public static final String INTENT_RECOVER_FROM_MNEMONIC = "INTENT_RECOVER_FROM_MNEMONIC";

    public static final Companion Companion = new Companion();

    private EditText recoverEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_wallet);

        // Without the extra the screen expects a phrase.
        boolean fromMnemonic = getIntent().getBooleanExtra(INTENT_RECOVER_FROM_MNEMONIC, true);
        recoverEditText = findViewById(R.id.recoverEditText);
        recoverEditText.setHint(fromMnemonic ? R.string.hint_recovery_phrase : R.string.hint_secret_seed);
        findViewById(R.id.recoverButton).setOnClickListener(view -> recover(fromMnemonic));
    }

    /**
     * A phrase must be a valid BIP-39 phrase (known words, right length, checksum), a seed a valid
     * Stellar secret seed; otherwise the field shows the error and nothing is stored.
     */
    private void recover(boolean fromMnemonic) {
        // Whitespace is normalised before validation: "  Abandon   ability\n able " becomes
        // "Abandon ability able", so extra spaces or line breaks in a pasted phrase do not fail
        // the word check.
        String text = recoverEditText.getText().toString().trim().replaceAll("\\s+", " ");
        KeyPair keyPair;
        if (fromMnemonic) {
            // Lowercased because the word list is lowercase; "Abandon" would otherwise be an
            // unknown word.
            if (!MnemonicUtils.validateMnemonic(text.toLowerCase())) {
                recoverEditText.setError(getString(R.string.error_recovery_phrase));
                return;
            }
            // The same lowercased text is used for derivation, so the account matches the one the
            // phrase was made for.
            keyPair = MnemonicActivity.keyPairFromMnemonic(text.toLowerCase());
        } else {
            try {
                // The seed is not lowercased, since its encoding is case-sensitive; any parse
                // failure is a RuntimeException, which is caught below.
                keyPair = KeyPair.fromSecretSeed(text);
            } catch (RuntimeException e) {
                recoverEditText.setError(getString(R.string.error_secret_seed));
                return;
            }
        }
        // Reached only with a valid key pair; both error paths return before this and leave the
        // screen open.
        AccountUtils.Companion.saveWallet(this, keyPair);
        finish();
    }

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
