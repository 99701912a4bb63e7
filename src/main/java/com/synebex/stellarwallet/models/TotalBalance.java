package com.synebex.stellarwallet.models;

/**
 * Balance row of the wallet list: the balance text of one asset and the account's state.
 */
public class TotalBalance {
    private WalletState state;
    private String assetName;
    private String assetCode;
    private String balance;

    public TotalBalance(WalletState state, String assetName, String assetCode, String balance) {
        this.state = state;
        this.assetName = assetName;
        this.assetCode = assetCode;
        this.balance = balance;
    }

    public WalletState getState() {
        return state;
    }

    public String getAssetName() {
        return assetName;
    }

    public String getAssetCode() {
        return assetCode;
    }

    public String getBalance() {
        return balance;
    }
}
