/*
 * Plain data holder for one transaction row: setters fill the fields and getters read them back,
 * with no parsing, checking or conversion, so amounts and times stay the strings they were given.
 */
package com.app.rcn.views.models;

/**
 * One wallet transaction: its id, amount, time, sender, hash, type (type_i 0 for an account
 * creation) and asset code.
 */
public class TransactionModel {

    private String id;
    /**
     * The amount is kept as text; any number formatting or arithmetic happens wherever a caller
     * reads it.
     */
    private String balance;
    private String created_at;
    private String from;
    private String transaction_hash;
    private String type;
    /**
     * A numeric kind kept beside the text type, so callers can branch on an int; beyond the zero
     * case it carries no meaning here.
     */
    private int type_i;
    private String asset_code;

    public void setId(String id) {
        this.id = id;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTransaction_hash() {
        return transaction_hash;
    }

    public void setTransaction_hash(String transaction_hash) {
        this.transaction_hash = transaction_hash;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getType_i() {
        return type_i;
    }

    public void setType_i(int type_i) {
        this.type_i = type_i;
    }

    public String getAsset_code() {
        return asset_code;
    }

    public void setAsset_code(String asset_code) {
        this.asset_code = asset_code;
    }
}
