package com.app.rcn.utils.Constants;

/**
 * Enum denoting the possible states the transaction can be in.
 */
public enum TransactionModes {

    SEND_MONEY, REQUEST_MONEY, REQUESTED, RECEIVED_MONEY, CANCELLED, DECLINED
}
