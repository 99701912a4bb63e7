package com.synebex.stellarwallet.models;

/**
 * Length of the recovery phrase of a new wallet.
 */
public enum MnemonicType {
    WORD_12,
    WORD_24
}
