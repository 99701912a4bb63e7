/*
 * Working stand-in for Stellar Horizon (R.string.horizon_url, under /horizon/), in the API server's JVM
 * and on its HTTP server: a ledger of lumen accounts in memory. It answers GET / (the network),
 * GET /accounts/{id}, GET /accounts/{id}/payments and POST /transactions in the JSON shapes the Stellar
 * SDK and TransactionFragment read, and applies a
 * submitted transaction, decoded from its XDR with the SDK: source, sequence, signature and fee are
 * checked, then its payments and account creations move the balances, all or none. GET
 * /friendbot?addr=G... funds a new account as a test network's friendbot does.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.stellar.sdk.AbstractTransaction;
import org.stellar.sdk.AssetTypeNative;
import org.stellar.sdk.CreateAccountOperation;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.Network;
import org.stellar.sdk.Operation;
import org.stellar.sdk.PaymentOperation;
import org.stellar.sdk.Transaction;
import org.stellar.sdk.xdr.DecoratedSignature;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Horizon {

    /** Every account keeps at least this much: two base reserves of 0.5 XLM. */
    static final BigDecimal MIN_BALANCE = new BigDecimal("1");
    static final BigDecimal FRIENDBOT_AMOUNT = new BigDecimal("10000");
    private static final BigDecimal STROOP = new BigDecimal("0.0000001");
    private static final KeyPair FRIENDBOT = KeyPair.random();
    private static final String PREFIX = "/horizon";

    private static final Map<String, Account> accounts = new HashMap<>();
    /** The operations applied so far, oldest first, as Horizon's payment records. */
    private static final List<JsonObject> operations = new ArrayList<>();
    private static long ledger = 1;

    static final class Account {
        final String id;
        BigDecimal balance;
        long sequence;

        Account(String id, BigDecimal balance) {
            this.id = id;
            this.balance = balance;
            this.sequence = ledger << 32;
        }
    }

    private Horizon() {
    }

    static synchronized void createContexts(HttpServer server) {
        accounts.clear();
        operations.clear();
        ledger = 1;
        server.createContext(PREFIX, Horizon::handle);
    }

    /** The account's lumens, or null when it does not exist. */
    public static synchronized BigDecimal balance(String accountId) {
        Account account = accounts.get(accountId);
        return account == null ? null : account.balance.setScale(7);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length()).replaceAll("/$", "");
        Map<String, String> query = ApiServer.parseForm(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        JsonObject answer;
        synchronized (Horizon.class) {
            if (path.equals("/transactions") && "POST".equals(ex.getRequestMethod())) {
                String form = new String(ApiServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                answer = submit(ApiServer.parseForm(form).get("tx"));
            } else if (path.isEmpty()) {
                answer = new JsonObject();
                answer.addProperty("network_passphrase", Network.PUBLIC.getNetworkPassphrase());
                answer.addProperty("history_latest_ledger", ledger);
            } else if (path.equals("/friendbot")) {
                answer = friendbot(query.get("addr"));
            } else if (path.matches("/accounts/[^/]+/payments")) {
                answer = payments(path.split("/")[2], query);
            } else if (path.matches("/accounts/[^/]+")) {
                Account account = accounts.get(path.split("/")[2]);
                answer = account == null ? problem(404, "Resource Missing", "The resource at the url requested was not found.") : account(account);
            } else {
                answer = problem(404, "Resource Missing", "The resource at the url requested was not found.");
            }
        }
        int code = answer.has("status") ? answer.get("status").getAsInt() : 200;
        ApiServer.send(ex, code, answer.toString());
    }

    private static JsonObject friendbot(String address) {
        try {
            KeyPair.fromAccountId(address);
        } catch (RuntimeException e) {
            return problem(400, "Bad Request", "invalid address");
        }
        if (accounts.containsKey(address)) {
            return problem(400, "Bad Request", "createAccountAlreadyExist");
        }
        // The hash is the clock in hex, not a transaction hash. The answer carries only hash and
        // ledger, whereas the test network's friendbot returns the full result of the transaction
        // it submits.
        String hash = Long.toHexString(System.nanoTime());
        accounts.put(address, new Account(address, FRIENDBOT_AMOUNT));
        record(createAccountRecord(FRIENDBOT.getAccountId(), address, FRIENDBOT_AMOUNT, hash));
        ledger++;
        JsonObject o = new JsonObject();
        o.addProperty("hash", hash);
        o.addProperty("ledger", ledger);
        return o;
    }

    private static JsonObject submit(String envelope) {
        AbstractTransaction decoded;
        try {
            decoded = AbstractTransaction.fromEnvelopeXdr(envelope, Network.PUBLIC);
        } catch (Exception e) {
            return failed("tx_malformed", null);
        }
        // Fee-bump envelopes decode to something other than Transaction and are refused here,
        // which Horizon accepts.
        if (!(decoded instanceof Transaction)) {
            return failed("tx_not_supported", null);
        }
        Transaction tx = (Transaction) decoded;
        Account source = accounts.get(tx.getSourceAccount());
        if (source == null) {
            return failed("tx_no_source_account", null);
        }
        if (tx.getSequenceNumber() != source.sequence + 1) {
            return failed("tx_bad_seq", null);
        }
        if (!signedBy(tx, source.id)) {
            return failed("tx_bad_auth", null);
        }
        // The whole fee bid is charged, and no minimum of 100 stroops per operation is enforced.
        // The network charges at most the bid, normally the base fee times the operation count,
        // and fails a lower bid with tx_insufficient_fee.
        BigDecimal fee = STROOP.multiply(BigDecimal.valueOf(tx.getFee()));
        // Only a balance below zero after the fee fails here. The network also gives
        // tx_insufficient_balance when the fee would take the source below its reserve.
        if (source.balance.subtract(fee).compareTo(BigDecimal.ZERO) < 0) {
            return failed("tx_insufficient_balance", null);
        }
        // The fee and the sequence number are taken even when an operation fails.
        source.balance = source.balance.subtract(fee);
        source.sequence = tx.getSequenceNumber();

        Map<String, BigDecimal> balances = new HashMap<>();
        List<String> codes = new ArrayList<>();
        List<JsonObject> records = new ArrayList<>();
        boolean failed = false;
        for (Operation op : tx.getOperations()) {
            // Only the transaction source's signature is checked. An operation with a source
            // account of its own needs that account's signature on the network, but here it is
            // applied unsigned.
            String from = op.getSourceAccount() != null ? op.getSourceAccount() : source.id;
            String code = apply(op, from, balances, records, tx.hashHex());
            codes.add(code);
            failed |= !code.equals("op_success");
        }
        // Each submission, failed ones too, closes a ledger of its own, while a network ledger
        // holds many transactions and closes on a timer.
        ledger++;
        if (failed) {
            return failed("tx_failed", codes);
        }
        for (Map.Entry<String, BigDecimal> entry : balances.entrySet()) {
            Account account = accounts.get(entry.getKey());
            if (account == null) {
                accounts.put(entry.getKey(), new Account(entry.getKey(), entry.getValue()));
            } else {
                account.balance = entry.getValue();
            }
        }
        for (JsonObject record : records) {
            record(record);
        }
        JsonObject o = new JsonObject();
        o.addProperty("hash", tx.hashHex());
        o.addProperty("ledger", ledger);
        o.addProperty("envelope_xdr", envelope);
        return o;
    }

    /**
     * Applies one operation to the working balances and returns its result code. Accounts that the
     * operation would create are in balances only.
     */
    private static String apply(Operation op, String from, Map<String, BigDecimal> balances, List<JsonObject> records, String hash) {
        BigDecimal fromBalance = current(from, balances);
        if (fromBalance == null) {
            return "op_no_source_account";
        }
        if (op instanceof PaymentOperation) {
            PaymentOperation payment = (PaymentOperation) op;
            if (!(payment.getAsset() instanceof AssetTypeNative)) {
                return "op_not_supported";
            }
            BigDecimal amount = new BigDecimal(payment.getAmount());
            BigDecimal toBalance = current(payment.getDestination(), balances);
            if (toBalance == null) {
                return "op_no_destination";
            }
            // A payment of zero or a negative amount is not refused here, while the network fails
            // it with op_malformed.
            if (fromBalance.subtract(amount).compareTo(MIN_BALANCE) < 0) {
                return "op_underfunded";
            }
            balances.put(from, fromBalance.subtract(amount));
            balances.put(payment.getDestination(), current(payment.getDestination(), balances).add(amount));
            records.add(paymentRecord(from, payment.getDestination(), amount, hash));
            return "op_success";
        }
        if (op instanceof CreateAccountOperation) {
            CreateAccountOperation create = (CreateAccountOperation) op;
            BigDecimal amount = new BigDecimal(create.getStartingBalance());
            if (current(create.getDestination(), balances) != null) {
                return "op_already_exists";
            }
            if (amount.compareTo(MIN_BALANCE) < 0) {
                return "op_low_reserve";
            }
            if (fromBalance.subtract(amount).compareTo(MIN_BALANCE) < 0) {
                return "op_underfunded";
            }
            balances.put(from, fromBalance.subtract(amount));
            balances.put(create.getDestination(), amount);
            records.add(createAccountRecord(from, create.getDestination(), amount, hash));
            return "op_success";
        }
        return "op_not_supported";
    }

    private static BigDecimal current(String accountId, Map<String, BigDecimal> balances) {
        if (balances.containsKey(accountId)) {
            return balances.get(accountId);
        }
        Account account = accounts.get(accountId);
        return account == null ? null : account.balance.setScale(7);
    }

    private static boolean signedBy(Transaction tx, String accountId) {
        KeyPair signer = KeyPair.fromAccountId(accountId);
        for (DecoratedSignature signature : tx.getSignatures()) {
            if (signer.verify(tx.hash(), signature.getSignature().getSignature())) {
                return true;
            }
        }
        return false;
    }

    private static void record(JsonObject record) {
        String id = String.valueOf((ledger << 32) + operations.size() + 1);
        record.addProperty("id", id);
        record.addProperty("paging_token", id);
        record.addProperty("transaction_successful", true);
        record.addProperty("created_at", Instant.now().toString().replaceAll("\\.\\d+Z$", "Z"));
        operations.add(record);
    }

    private static JsonObject paymentRecord(String from, String to, BigDecimal amount, String hash) {
        JsonObject o = new JsonObject();
        o.addProperty("source_account", from);
        o.addProperty("type", "payment");
        o.addProperty("type_i", 1);
        o.addProperty("transaction_hash", hash);
        o.addProperty("asset_type", "native");
        o.addProperty("from", from);
        o.addProperty("to", to);
        o.addProperty("amount", amount(amount));
        return o;
    }

    private static JsonObject createAccountRecord(String funder, String account, BigDecimal amount, String hash) {
        JsonObject o = new JsonObject();
        o.addProperty("source_account", funder);
        o.addProperty("type", "create_account");
        o.addProperty("type_i", 0);
        o.addProperty("transaction_hash", hash);
        o.addProperty("starting_balance", amount(amount));
        o.addProperty("funder", funder);
        o.addProperty("account", account);
        return o;
    }

    private static JsonObject payments(String accountId, Map<String, String> query) {
        if (!accounts.containsKey(accountId)) {
            return problem(404, "Resource Missing", "The resource at the url requested was not found.");
        }
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject record : operations) {
            for (String key : new String[]{"from", "to", "funder", "account"}) {
                if (record.has(key) && record.get(key).getAsString().equals(accountId)) {
                    mine.add(record);
                    break;
                }
            }
        }
        if ("desc".equals(query.get("order"))) {
            java.util.Collections.reverse(mine);
        }
        // cursor is ignored and limit has no cap, whereas Horizon pages on from a cursor and caps
        // limit at 200.
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10;
        JsonArray records = new JsonArray();
        for (JsonObject record : mine.subList(0, Math.min(limit, mine.size()))) {
            records.add(record);
        }
        JsonObject embedded = new JsonObject();
        embedded.add("records", records);
        JsonObject o = new JsonObject();
        // _links stays empty, so there is no next or prev link to follow as in Horizon's paged
        // answers.
        o.add("_links", new JsonObject());
        o.add("_embedded", embedded);
        return o;
    }

    private static JsonObject account(Account account) {
        JsonObject thresholds = new JsonObject();
        thresholds.addProperty("low_threshold", 0);
        thresholds.addProperty("med_threshold", 0);
        thresholds.addProperty("high_threshold", 0);
        JsonObject flags = new JsonObject();
        flags.addProperty("auth_required", false);
        flags.addProperty("auth_revocable", false);
        flags.addProperty("auth_immutable", false);
        flags.addProperty("auth_clawback_enabled", false);
        JsonObject balance = new JsonObject();
        balance.addProperty("balance", amount(account.balance));
        balance.addProperty("buying_liabilities", "0.0000000");
        balance.addProperty("selling_liabilities", "0.0000000");
        balance.addProperty("asset_type", "native");
        JsonArray balances = new JsonArray();
        balances.add(balance);
        JsonObject signer = new JsonObject();
        signer.addProperty("weight", 1);
        signer.addProperty("key", account.id);
        signer.addProperty("type", "ed25519_public_key");
        JsonArray signers = new JsonArray();
        signers.add(signer);

        JsonObject o = new JsonObject();
        o.addProperty("id", account.id);
        o.addProperty("account_id", account.id);
        o.addProperty("sequence", String.valueOf(account.sequence));
        o.addProperty("subentry_count", 0);
        // This is the latest ledger, not the ledger in which the account last changed, which is
        // what Horizon reports here.
        o.addProperty("last_modified_ledger", ledger);
        o.add("thresholds", thresholds);
        o.add("flags", flags);
        o.add("balances", balances);
        o.add("signers", signers);
        o.add("data", new JsonObject());
        o.addProperty("paging_token", account.id);
        return o;
    }

    private static String amount(BigDecimal amount) {
        return amount.setScale(7).toPlainString();
    }

    private static JsonObject failed(String transactionCode, List<String> operationCodes) {
        JsonObject codes = new JsonObject();
        codes.addProperty("transaction", transactionCode);
        if (operationCodes != null) {
            JsonArray ops = new JsonArray();
            operationCodes.forEach(ops::add);
            codes.add("operations", ops);
        }
        JsonObject extras = new JsonObject();
        extras.add("result_codes", codes);
        JsonObject o = problem(400, "Transaction Failed", "The transaction failed when submitted to the stellar network.");
        o.add("extras", extras);
        return o;
    }

    private static JsonObject problem(int status, String title, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "https://stellar.org/horizon-errors/" + title.toLowerCase().replace(' ', '_'));
        o.addProperty("title", title);
        o.addProperty("status", status);
        o.addProperty("detail", detail);
        return o;
    }
}
