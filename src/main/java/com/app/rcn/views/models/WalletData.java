/*
 * Read-only carrier for the payment fields of a chat message: Gson fills the private fields
 * directly by matching their names to JSON keys, and callers only read them through getters, since
 * none has a setter.
 */
package com.app.rcn.views.models;

/**
 * The "wallet" part of a payment message, read by Gson; the field names are its JSON keys.
 */
public class WalletData {

    private String message_id;
    private String currency;
    /**
     * Arrives and stays a string; a malformed amount only surfaces where a caller converts it.
     */
    private String amount;
    private String invoice_link;
    private String sender_jid;
    private String transaction_id;
    private String transaction_type;
    private String remarks;
    private String receiver_jid;
    private String receiver_mobile_number;
    /**
     * Spelled as the incoming JSON key; renaming the field would leave it null after parsing.
     */
    private String transcation_time;

    public String getMessage_id() {
        return message_id;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAmount() {
        return amount;
    }

    public String getInvoice_link() {
        return invoice_link;
    }

    public String getSender_jid() {
        return sender_jid;
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public String getTransaction_type() {
        return transaction_type;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getReceiver_jid() {
        return receiver_jid;
    }

    public String getReceiver_mobile_number() {
        return receiver_mobile_number;
    }

    public String getTranscation_time() {
        return transcation_time;
    }
}
