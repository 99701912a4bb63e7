/*
 * Working stand-in for the wallet's outside services, on the API server's HTTP server, state in memory:
 * - the custodial account API (R.string.stellar_account_url, /Ravn_Stellar/account/...): accounts the
 *   server keeps per user name, their balances and trustlines, and the credit the token's issuer pays;
 * - live currency rates (R.string.world_currency_url, /api/live) and coin prices
 *   (R.string.coin_url, /coinranking/v1/public/exchanges?currencyId=...), from the rates it holds;
 * - the wallet calls of the app's own API (/ciravn/users/...): the public keys users register, and the
 *   money messages between users (sent, requested, paid back, cancelled, declined), whose outcome goes
 *   to both users as chat messages from wallet@XMPP_HOST through ejabberd, as the real server sends them.
 * It also brings up the Horizon stand-in (Horizon.java). ApiServer.start calls createContexts.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Wallet {

    /** US dollars in one unit of each currency the rates service knows, as apilayer quotes them (USDxxx). */
    static final Map<String, Double> USD_QUOTES = new LinkedHashMap<>();
    /** Coin ids as coinranking numbers them, with the coin's price in US dollars on each exchange. */
    static final Map<String, String[][]> COIN_EXCHANGES = new LinkedHashMap<>();
    /** What the token issuer credits an account with a trustline to its token (creditPayoff). */
    static final BigDecimal CREDIT = new BigDecimal("100");
    /** A new custodial account's lumens, paid by the server when it creates the account. */
    static final BigDecimal STARTING_BALANCE = new BigDecimal("10");

    static {
        USD_QUOTES.put("USD", 1.0);
        USD_QUOTES.put("EUR", 0.92);
        USD_QUOTES.put("BTC", 0.0000154);
        USD_QUOTES.put("GBP", 0.79);
        USD_QUOTES.put("INR", 83.12);
        USD_QUOTES.put("JPY", 151.4);
        COIN_EXCHANGES.put("6", new String[][]{{"Stellar DEX", "0.1124"}, {"Kraken", "0.1119"}});
        COIN_EXCHANGES.put("5425", new String[][]{{"Stellar DEX", "0.0530"}});
    }

    /** One holding of a custodial account: lumens (no issuer) or a token of an issuer. */
    static final class Holding {
        final String assetType;
        final String issuer;
        BigDecimal balance;

        Holding(String assetType, String issuer, BigDecimal balance) {
            this.assetType = assetType;
            this.issuer = issuer;
            this.balance = balance;
        }
    }

    /** Per user name, the holdings of the custodial account by asset name, lumens first. */
    private static final Map<String, Map<String, Holding>> custodial = new ConcurrentHashMap<>();
    /** The money requests by the message id of the request: the requester and whether it is still open. */
    private static final Map<String, String[]> requests = new ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicLong transactionIds = new java.util.concurrent.atomic.AtomicLong();
    /** Per phone number, the wallet public key the user registered. */
    private static final Map<String, String> publicKeys = new ConcurrentHashMap<>();

    private Wallet() {
    }

    static void createContexts(HttpServer server) {
        custodial.clear();
        publicKeys.clear();
        requests.clear();
        server.createContext("/Ravn_Stellar/account/", Wallet::handle);
        server.createContext("/api/live", Wallet::handle);
        server.createContext("/coinranking/v1/public/", Wallet::handle);
        server.createContext("/ciravn/users/addPublicKeyToUserReg", Wallet::handle);
        server.createContext("/ciravn/users/getPublicKey", Wallet::handle);
        server.createContext("/ciravn/users/sentMoneyMessageByUserId", Wallet::handle);
        server.createContext("/ciravn/users/sendRequestForMoney", Wallet::handle);
        server.createContext("/ciravn/users/payBackMoneyRequest", Wallet::handle);
        server.createContext("/ciravn/users/cancelMoneyRequest", Wallet::handle);
        Horizon.createContexts(server);
    }

    /** The public key registered for the phone number, or null. */
    public static String publicKey(String phoneNumber) {
        return publicKeys.get(phoneNumber);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/").replaceAll("(.)/$", "$1");
        String query = ex.getRequestURI().getRawQuery();
        String text = new String(ApiServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = ApiServer.parseForm(query == null ? "" : query);
        JsonObject json = text.startsWith("{") ? new JsonParser().parse(text).getAsJsonObject() : null;
        if (json == null) {
            params.putAll(ApiServer.parseForm(text));
        }
        int code = 200;
        Object answer;
        try {
            answer = route(path, params, json, "http://" + ex.getRequestHeaders().getFirst("Host"));
        } catch (RuntimeException e) {
            code = 500;
            answer = message(String.valueOf(e.getMessage()));
        }
        if (answer == null) {
            code = 404;
            answer = message("Not found: " + path);
        }
        ApiServer.send(ex, code, answer.toString());
    }

    private static Object route(String path, Map<String, String> p, JsonObject json, String base) {
        String account = "/Ravn_Stellar/account/";
        if (path.startsWith(account + "accountBalance/")) {
            return accountBalance(path.substring((account + "accountBalance/").length()), base);
        }
        switch (path) {
            case "/Ravn_Stellar/account/createAccount":
                return createAccount(json.get("userName").getAsString());
            case "/Ravn_Stellar/account/createTrustlineByIssuerKey":
                return createTrustline(json.get("userName").getAsString(), json.get("assetCode").getAsString(),
                        json.get("issuerPublicKey").getAsString());
            case "/Ravn_Stellar/account/creditPayoff":
                return creditPayoff(json.get("userName").getAsString());
            case "/api/live":
                return liveRates(p.get("currencies"));
            case "/coinranking/v1/public/exchanges":
                return exchanges(p.get("currencyId"));
            case "/ciravn/users/addPublicKeyToUserReg":
                publicKeys.put(p.get("phone_number"), p.get("user_public_key"));
                return ApiServer.status(1, "Public key saved");
            case "/ciravn/users/getPublicKey": {
                String key = publicKeys.get(p.get("phonenumber"));
                if (key == null) {
                    return ApiServer.status(0, "No wallet for this user");
                }
                JsonObject o = ApiServer.status(1, "Public key");
                o.addProperty("public_key", key);
                return o;
            }
            case "/ciravn/users/sentMoneyMessageByUserId":
                return sendMoney(p, SEND_MONEY, RECEIVED_MONEY);
            case "/ciravn/users/sendRequestForMoney":
                requests.put(p.get("message_id"), new String[]{p.get("sender_jid"), "open"});
                return sendMoney(p, REQUEST_MONEY, REQUESTED);
            case "/ciravn/users/payBackMoneyRequest":
                return closeRequest(p, "paid");
            case "/ciravn/users/cancelMoneyRequest":
                return closeRequest(p, p.get("action"));
            default:
                return null;
        }
    }

    /** TransactionModes' ordinals, as the app reads transaction_type. */
    static final int SEND_MONEY = 0, REQUEST_MONEY = 1, REQUESTED = 2, RECEIVED_MONEY = 3, CANCELLED = 4, DECLINED = 5;

    /**
     * Records a payment or a request from sender_jid to receiver_jid and tells both: the sender gets
     * senderType, the receiver receiverType, under the sender's message id.
     */
    private static JsonObject sendMoney(Map<String, String> p, int senderType, int receiverType) {
        String transactionId = String.valueOf(transactionIds.incrementAndGet());
        JsonObject wallet = wallet(p, transactionId);
        tell(p.get("sender_jid"), wallet, senderType);
        tell(p.get("receiver_jid"), wallet, receiverType);
        JsonObject o = ApiServer.status(1, "Done");
        o.addProperty("transaction_id", transactionId);
        return o;
    }

    /**
     * Ends the open request of message_id: "paid" by the one asked (sender_jid, who paid
     * receiver_jid), who then has sent money and the requester has received it; "cancel" by the
     * requester, "decline" by the one asked, which both see on the request.
     */
    private static JsonObject closeRequest(Map<String, String> p, String action) {
        String[] request = requests.get(p.get("message_id"));
        if (request == null || !request[1].equals("open")) {
            return ApiServer.status(0, "No open request");
        }
        request[1] = action;
        JsonObject wallet = wallet(p, p.get("transaction_id"));
        String requester = request[0];
        String asked = requester.equals(p.get("sender_jid")) ? p.get("receiver_jid") : p.get("sender_jid");
        if (action.equals("paid")) {
            wallet.addProperty("sender_jid", asked);
            wallet.addProperty("receiver_jid", requester);
            tell(requester, wallet, RECEIVED_MONEY);
            tell(asked, wallet, SEND_MONEY);
        } else {
            int type = action.equals("cancel") ? CANCELLED : DECLINED;
            tell(requester, wallet, type);
            tell(asked, wallet, type);
        }
        return ApiServer.status(1, "Done");
    }

    private static JsonObject wallet(Map<String, String> p, String transactionId) {
        JsonObject wallet = new JsonObject();
        wallet.addProperty("message_id", p.get("message_id"));
        wallet.addProperty("currency", p.get("currency"));
        wallet.addProperty("amount", p.get("amount"));
        wallet.addProperty("invoice_link", "");
        wallet.addProperty("sender_jid", p.get("sender_jid"));
        wallet.addProperty("transaction_id", transactionId);
        wallet.addProperty("remarks", p.get("remarks"));
        wallet.addProperty("receiver_jid", p.get("receiver_jid"));
        wallet.addProperty("receiver_mobile_number", p.get("receiver_jid"));
        wallet.addProperty("transcation_time", String.valueOf(System.currentTimeMillis()));
        return wallet;
    }

    /** Sends the user a chat message from wallet@XMPP_HOST with the wallet object as its body. */
    private static void tell(String user, JsonObject wallet, int type) {
        JsonObject copy = wallet.deepCopy();
        copy.addProperty("transaction_type", String.valueOf(type));
        JsonObject body = new JsonObject();
        body.add("wallet", copy);
        JsonObject message = new JsonObject();
        message.addProperty("type", "chat");
        message.addProperty("from", "wallet@" + ApiServer.XMPP_HOST);
        message.addProperty("to", user.split("@")[0] + "@" + ApiServer.XMPP_HOST);
        message.addProperty("subject", "");
        message.addProperty("body", body.toString());
        ApiServer.postToEjabberd("send_message", message);
    }

    private static JsonObject createAccount(String userName) {
        if (custodial.containsKey(userName)) {
            return message("Account already exists");
        }
        Map<String, Holding> holdings = new LinkedHashMap<>();
        holdings.put("XLM", new Holding("native", "", STARTING_BALANCE));
        custodial.put(userName, holdings);
        return message("Account created");
    }

    /** The account's holdings, lumens first; an unknown user has none. */
    private static JsonArray accountBalance(String userName, String base) {
        JsonArray array = new JsonArray();
        Map<String, Holding> holdings = custodial.get(ApiServer.decode(userName));
        if (holdings == null) {
            return array;
        }
        synchronized (holdings) {
            for (Map.Entry<String, Holding> entry : holdings.entrySet()) {
                Holding holding = entry.getValue();
                JsonObject o = new JsonObject();
                o.addProperty("IssuerPublicKey", holding.issuer);
                o.addProperty("assetType", holding.assetType);
                o.addProperty("assetName", entry.getKey());
                o.addProperty("assetImageUrl", base + "/Ravn_Stellar/assets/" + entry.getKey() + ".png");
                o.addProperty("balance", holding.balance.setScale(7).toPlainString());
                array.add(o);
            }
        }
        return array;
    }

    private static JsonObject createTrustline(String userName, String assetCode, String issuer) {
        Map<String, Holding> holdings = custodial.get(userName);
        if (holdings == null) {
            return message("No account for " + userName);
        }
        synchronized (holdings) {
            if (holdings.containsKey(assetCode)) {
                return message("Trustline to " + assetCode + " already exists");
            }
            String type = assetCode.length() <= 4 ? "credit_alphanum4" : "credit_alphanum12";
            holdings.put(assetCode, new Holding(type, issuer, BigDecimal.ZERO));
        }
        return message("Trustline to " + assetCode + " created");
    }

    /** Each token the account trusts gets the issuer's credit. */
    private static JsonObject creditPayoff(String userName) {
        Map<String, Holding> holdings = custodial.get(userName);
        if (holdings == null) {
            return message("No account for " + userName);
        }
        StringBuilder paid = new StringBuilder();
        synchronized (holdings) {
            for (Map.Entry<String, Holding> entry : holdings.entrySet()) {
                if (!entry.getValue().issuer.isEmpty()) {
                    entry.getValue().balance = entry.getValue().balance.add(CREDIT);
                    paid.append(paid.length() == 0 ? "" : ", ").append(CREDIT.toPlainString()).append(' ').append(entry.getKey());
                }
            }
        }
        return message(paid.length() == 0 ? "No token to credit" : "Credited " + paid);
    }

    /** apilayer's live answer: USD against each currency asked for (all it holds when none is named). */
    private static JsonObject liveRates(String currencies) {
        JsonObject quotes = new JsonObject();
        for (Map.Entry<String, Double> quote : USD_QUOTES.entrySet()) {
            if (currencies == null || currencies.isEmpty() || currencies.contains(quote.getKey())) {
                quotes.addProperty("USD" + quote.getKey(), quote.getValue());
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("timestamp", System.currentTimeMillis() / 1000);
        o.addProperty("source", "USD");
        o.add("quotes", quotes);
        return o;
    }

    /** coinranking's exchanges of a coin, each with the coin's price there. */
    private static JsonObject exchanges(String currencyId) {
        String[][] known = COIN_EXCHANGES.get(currencyId);
        JsonObject o = new JsonObject();
        if (known == null) {
            o.addProperty("status", "fail");
            o.addProperty("message", "Currency not found");
            return o;
        }
        JsonArray exchanges = new JsonArray();
        for (int i = 0; i < known.length; i++) {
            JsonObject exchange = new JsonObject();
            exchange.addProperty("id", i + 1);
            exchange.addProperty("name", known[i][0]);
            exchange.addProperty("price", known[i][1]);
            exchanges.add(exchange);
        }
        JsonObject data = new JsonObject();
        data.add("exchanges", exchanges);
        o.addProperty("status", "success");
        o.add("data", data);
        return o;
    }

    private static JsonObject message(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }
}
