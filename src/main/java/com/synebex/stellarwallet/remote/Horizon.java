/*
 * Builds, signs and submits native lumen payments on a background thread. getSendTask wraps the
 * arguments in a SendTask, whose doInBackground loads the source account, submits the signed
 * transaction and returns null or an error text. onPostExecute then turns that into onSuccess or
 * onError on the main thread. The server address is read from resources each time a task runs.
 */
package com.synebex.stellarwallet.remote;

import android.os.AsyncTask;
import android.util.Log;

import com.app.rcn.R;
import com.app.rcn.utils.AppController;
import com.synebex.stellarwallet.interfaces.SuccessErrorCallback;

import org.stellar.sdk.AssetTypeNative;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.Memo;
import org.stellar.sdk.Network;
import org.stellar.sdk.PaymentOperation;
import org.stellar.sdk.Server;
import org.stellar.sdk.Transaction;
import org.stellar.sdk.TransactionBuilder;
import org.stellar.sdk.responses.AccountResponse;
import org.stellar.sdk.responses.SubmitTransactionResponse;

/**
 * Client of the Stellar Horizon server whose base URL is the horizon_url setting.
 */
public class Horizon {

    private static final String TAG = Horizon.class.getSimpleName();

    /**
     * The single shared instance; the constructor is private.
     */
    public static final Horizon INSTANCE = new Horizon();

    /**
     * Sets the transaction's time bounds: if it is not in a ledger within 180 seconds of being
     * built, the network rejects it.
     */
    private static final int TRANSACTION_TIMEOUT_SECONDS = 180;

    private Horizon() {
    }

    /**
     * Read through the AppController instance, so callers need not pass a context.
     */
    private String getServerAddress() {
        return AppController.getInstance().getString(R.string.horizon_url);
    }

    /**
     * A task that pays amount lumens from the account of secretSeed to destAddress with a text memo,
     * and reports the outcome to listener.
     */
    public AsyncTask<Void, Void, String> getSendTask(SuccessErrorCallback listener, String destAddress, char[] secretSeed, String memo, String amount) {
        // The task is returned unstarted; the caller must call execute, as WalletFragment does.
        return new SendTask(listener, destAddress, secretSeed, memo, amount);
    }

    private static class SendTask extends AsyncTask<Void, Void, String> {
        private final SuccessErrorCallback listener;
        private final String destAddress;
        private final char[] secretSeed;
        private final String memo;
        private final String amount;

        SendTask(SuccessErrorCallback listener, String destAddress, char[] secretSeed, String memo, String amount) {
            this.listener = listener;
            this.destAddress = destAddress;
            this.secretSeed = secretSeed;
            this.memo = memo;
            this.amount = amount;
        }

        /**
         * Returns null once Horizon has accepted the payment, otherwise the error text.
         */
        @Override
        protected String doInBackground(Void... params) {
            Server server = new Server(INSTANCE.getServerAddress());
            try {
                // Throws for an empty or malformed seed, which the catch turns into the error
                // text.
                KeyPair sourceKeyPair = KeyPair.fromSecretSeed(secretSeed);
                // Loading the account supplies its current sequence number, which the builder uses
                // for the new transaction.
                AccountResponse sourceAccount = server.accounts().account(sourceKeyPair.getAccountId());

                // The Network.PUBLIC passphrase is part of what is signed, so it must match the
                // network the horizon_url server serves. The amount string goes to the SDK
                // unparsed.
                Transaction transaction = new TransactionBuilder(sourceAccount, Network.PUBLIC)
                        .addOperation(new PaymentOperation.Builder(destAddress, new AssetTypeNative(), amount).build())
                        .addMemo(Memo.text(memo))
                        .setBaseFee(Transaction.MIN_BASE_FEE)
                        .setTimeout(TRANSACTION_TIMEOUT_SECONDS)
                        .build();
                // Signed after build, by the source key only.
                transaction.sign(sourceKeyPair);

                // Blocks until Horizon replies; a network failure throws into the catch below.
                SubmitTransactionResponse response = server.submitTransaction(transaction);
                if (response.isSuccess()) {
                    Log.d(TAG, "payment submitted: " + response.getHash());
                    return null;
                }
                SubmitTransactionResponse.Extras.ResultCodes resultCodes = response.getExtras().getResultCodes();
                // For example "tx_failed [op_underfunded]" when the account lacks the lumens.
                return resultCodes.getTransactionResultCode() + " " + resultCodes.getOperationsResultCodes();
            } catch (Exception e) {
                Log.e(TAG, "payment failed", e);
                // Some exceptions have no message; their toString then gives at least the class
                // name.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                // Releases the server's HTTP resources on success, rejection and exception alike.
                server.close();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // Null is the only success signal; every failure path returns text.
            if (error == null) {
                listener.onSuccess();
            } else {
                listener.onError(error);
            }
        }
    }
}
