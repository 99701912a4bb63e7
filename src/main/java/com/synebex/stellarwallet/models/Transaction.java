package com.synebex.stellarwallet.models;

/**
 * Send/receive row of the wallet list; the row shows only the two action buttons, so it carries no data.
 */
public class Transaction {
}
