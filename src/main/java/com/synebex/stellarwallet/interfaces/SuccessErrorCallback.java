package com.synebex.stellarwallet.interfaces;

/**
 * Outcome of a wallet operation such as a Horizon payment; called on the main thread.
 */
public interface SuccessErrorCallback {
    void onSuccess();

    void onError(String error);
}
