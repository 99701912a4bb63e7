/*
 * Account state of the balance row: UPDATING until Horizon answers, then one of the others.
 */
package com.synebex.stellarwallet.models;

public enum WalletState {
    ACTIVE,
    NOT_FUNDED,
    ERROR,
    UPDATING
}
