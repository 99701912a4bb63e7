/*
 * Drives money features through the chat screen against a real API server, a Stellar test ledger
 * and a second chat session for the friend. chatWithFriend sets up both accounts and funded
 * wallets, has the friend send one message and opens the chat from Home, which leaves exactly one
 * message. Each money action then adds or rewrites a row. The test checks the row title, ledger
 * balances and the wallet notice the friend receives. fromWallet takes those notices out of the
 * friend's inbox one at a time, so every notice a step produces must be consumed in order before
 * the next step's notice is read.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.xmpp.extensions.SendRequestMoneyExtension;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.stellar.sdk.KeyPair;
import server.ApiServer;
import server.Horizon;

/** From the app's start: money sent to, asked of, paid to a friend in a chat; requests declined and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    /**
     * Used to sign in, to unlock Home and to confirm every payment in the passcode dialog.
     */
    private static final String PASSCODE = "123456";

    /**
     * Set by chatWithFriend and read by helpers that send as or to this device's user.
     */
    private String me;
    private Peer peer;
    private KeyPair peerWallet;

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    @After
    public void offline() throws Exception {
        // peer is null when chatWithFriend failed before logging the friend in, so it is closed
        // only if it was created.
        Accounts.chatOffline();
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * This device and a friend on another device, both with a funded wallet whose public key the
     * server has; the friend's first message brings the chat to Home, from where it is opened.
     */
    private ChatActivity chatWithFriend(String name) throws Exception {
        // A base-36 nanoTime suffix keeps the names unique, because the server runs for the whole
        // class and keeps accounts between tests.
        String suffix = Long.toString(System.nanoTime(), 36);
        me = "me" + suffix;
        Accounts.signIn(me, PASSCODE);
        // Both wallets are funded. The balance checks below assume 10000 before any transfer,
        // since 25 sent gives 10025 and 7 paid gives 10007.
        WalletTest.fund(Accounts.walletCreated());
        peer = Peer.online(name + suffix);
        peerWallet = KeyPair.random();
        WalletTest.fund(peerWallet);
        // The friend's public key is registered against their user name, as their app would do, so
        // money sent to the friend can reach peerWallet.
        post("/ciravn/users/addPublicKeyToUserReg", "user_public_key=" + peerWallet.getAccountId() + "&phone_number=" + peer.user);
        Accounts.befriend(peer.user, me);
        // Saves the friend as a contact with their user name as the display name, as the roster
        // gives a friend.
        new DBRavnUser(peer.user, peer.user, 0, Constants.UserStatus.Available).save();
        // The friend's message is sent while this device is still offline. The wait below confirms
        // it arrived as exactly one unread message before Home is opened.
        peer.send(me, "hi", true);
        Accounts.chatOnline();
        Screens.waitFor(() -> DBMessage.unReadMessageCount(peer.user) == 1);
        HomeActivity home = Accounts.home(PASSCODE);
        // The recents fragment must have a view and list the friend before openChat can tap that
        // row.
        Screens.waitFor(() -> Accounts.recents(home).getView() != null && Accounts.names(home).contains(peer.user));
        return Accounts.openChat(home, peer.user);
    }

    /** A call of the app's API as the friend's app makes it. */
    private static void post(String path, String form) throws Exception {
        // The friend's API calls go to the same base URL the app uses.
        HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.api_url) + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Only the status is checked; a non-200 reply fails the test at the call that caused it.
        assertEquals(200, c.getResponseCode());
    }

    /** Fills the chat's money dialog and taps the button (send or request). */
    private static void money(ChatActivity chat, String amount, String remarks, int button) throws Exception {
        // The money dialog is found as the latest AlertDialog, so it must be the last one shown.
        // The tests pass BUTTON_POSITIVE to send and BUTTON_NEUTRAL to request.
        Screens.click(chat.findViewById(R.id.textView_money));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.amountEditText)).setText(amount);
        ((EditText) dialog.findViewById(R.id.remarksEditText)).setText(remarks);
        Screens.click(dialog.getButton(button));
    }

    private static void enterPasscode(ChatActivity chat) throws Exception {
        // The passcode dialog is a fragment added on the main looper, so the looper is idled
        // before it is looked up by tag; otherwise the lookup can return null.
        ShadowLooper.idleMainLooper();
        PasscodeDialog dialog = (PasscodeDialog) chat.getSupportFragmentManager().findFragmentByTag(PasscodeDialog.TAG);
        ((EditText) dialog.getView().findViewById(R.id.edtPassCode)).setText(PASSCODE);
        Screens.click(dialog.getView().findViewById(R.id.btnConfirm));
    }

    private static View row(ChatActivity chat, int position) {
        // Laying out the list first makes a view holder available for the position; otherwise
        // findViewHolderForAdapterPosition can return null and the call fails.
        return Accounts.laidOut(chat.findViewById(R.id.recyclerView_chat)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(ChatActivity chat, int position) {
        return ((TextView) row(chat, position).findViewById(R.id.text_title)).getText().toString();
    }

    /** The position of the money row with these remarks. */
    private static int rowOf(ChatActivity chat, String remarks) {
        // Keeps each message id with the remarks it shows, so a failed search reports what the
        // chat actually held.
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < chat.messages.size(); i++) {
            // Plain text rows have no remarks view, so shown is null for them and they are
            // skipped.
            TextView shown = row(chat, i).findViewById(R.id.textView_remarks);
            if (shown != null && remarks.equals(shown.getText().toString())) {
                return i;
            }
            seen.add(chat.messages.get(i).getMessageId() + ": " + (shown == null ? null : shown.getText()));
        }
        throw new AssertionError("no money row for " + remarks + " among " + seen);
    }

    /** The wallet object of the next message the friend gets from wallet@. */
    private JSONObject fromWallet() throws Exception {
        // Removes and returns the first message from a wallet@ sender. Other messages stay in the
        // inbox, and the call fails after 15 s if none comes.
        Message message = peer.next(m -> m.getFrom() != null && m.getFrom().toString().startsWith("wallet@"));
        return new JSONObject(message.getBody()).getJSONObject("wallet");
    }

    @Test
    public void sendMoneyToAFriend() throws Exception {
        ChatActivity chat = chatWithFriend("sam");
        money(chat, "25", "lunch", AlertDialog.BUTTON_POSITIVE);
        enterPasscode(chat);

        // One message for the friend's hi plus the payment row gives 2; the payment is row 1.
        Screens.waitFor(() -> chat.messages.size() == 2);
        // The friend's 10000 plus the 25 sent, written at the ledger's seven decimal places.
        assertEquals(new BigDecimal("10025.0000000"), Horizon.balance(peerWallet.getAccountId()));
        assertEquals("Money sent", title(chat, 1));
        assertEquals("25 KRX", ((TextView) row(chat, 1).findViewById(R.id.textView_amount)).getText().toString());
        JSONObject received = fromWallet();
        // Transaction type 3 is what the friend receives for a payment in this test and again when
        // a request is paid.
        assertEquals("3", received.getString("transaction_type"));
        assertEquals(me, received.getString("sender_jid"));
        assertEquals("lunch", received.getString("remarks"));
    }

    @Test
    public void requestMoneyFromAFriend() throws Exception {
        ChatActivity chat = chatWithFriend("rae");
        // A request needs no passcode, unlike a send, so none is entered.
        money(chat, "10", "tickets", AlertDialog.BUTTON_NEUTRAL);

        Screens.waitFor(() -> chat.messages.size() == 2);
        assertEquals("Money requested", title(chat, 1));
        JSONObject asked = fromWallet();
        // Type 2 is the notice the friend gets for a request made from this device.
        assertEquals("2", asked.getString("transaction_type"));
        assertEquals("10", asked.getString("amount"));
        assertEquals(me, asked.getString("sender_jid"));

        // A request as a wallet element, here with an end tag of its own, reads back through the app's parser.
        SendRequestMoneyExtension wallet = new SendRequestMoneyExtension("KRX", "10", "rae", me, "t1", "2", "", "tickets");
        // Replacing each "/>" with "></wallet>" turns the self-closing wallet element into one
        // with an explicit end tag, so the provider must also read that form.
        SendRequestMoneyExtension read = (SendRequestMoneyExtension) new SendRequestMoneyExtension.Provider()
                .parse(PacketParserUtils.getParserFor(wallet.toXML().toString().replace("/>", "></wallet>")));
        assertEquals("10", read.getAmount());
        assertEquals("tickets", read.getRemarks());
    }

    /** The friend's app closes its request or mine: "cancel" or "decline". */
    private void closeAsFriend(String messageId, String action) throws Exception {
        // The message id is URL-encoded because it contains the friend's user name and an
        // underscore-joined suffix; the action is "cancel" or "decline".
        post("/ciravn/users/cancelMoneyRequest", "action=" + action + "&message_id=" + URLEncoder.encode(messageId, "UTF-8")
                + "&receiver_jid=" + me + "&sender_jid=" + peer.user);
    }

    @Test
    public void payDeclineAndCancelRequests() throws Exception {
        ChatActivity chat = chatWithFriend("lou");
        // The friend asks three times, as their app does, each request shown before the next.
        for (String[] request : new String[][]{{"7", "fuel"}, {"3", "coffee"}, {"2", "tea"}}) {
            // Waiting for the count to grow by one before the next post keeps the three request
            // rows in the order they were sent.
            int shown = chat.messages.size();
            // Each request's message id is the friend's user name, an underscore and the remarks,
            // for example the user name followed by _fuel, so later steps can name the same
            // request.
            post("/ciravn/users/sendRequestForMoney", "amount=" + request[0] + "&currency=XLM&remarks=" + request[1]
                    + "&message_id=" + URLEncoder.encode(peer.user + "_" + request[1], "UTF-8") + "&receiver_jid=" + me + "&sender_jid=" + peer.user);
            Screens.waitFor(() -> chat.messages.size() == shown + 1);
        }
        // The friend's app is told of its three requests.
        for (int i = 0; i < 3; i++) {
            // Each of the three requests produces one type 1 notice for the friend; all three are
            // consumed here so later reads get the next step's notice.
            assertEquals("1", fromWallet().getString("transaction_type"));
        }
        // Positions are found by remarks rather than assumed, so the test does not depend on where
        // each request lands among the rows.
        int fuel = rowOf(chat, "fuel");
        int coffee = rowOf(chat, "coffee");
        int tea = rowOf(chat, "tea");
        assertEquals("Money request received", title(chat, fuel));
        assertEquals(View.VISIBLE, row(chat, fuel).findViewById(R.id.textView_pay_now).getVisibility());

        // Declining a received request rewrites its row title and sends the friend a type 5
        // notice.
        Screens.click(row(chat, coffee).findViewById(R.id.textView_decline));
        Screens.waitFor(() -> "You declined the money request".equals(title(chat, coffee)));
        assertEquals("You declined the money request", title(chat, coffee));
        assertEquals("5", fromWallet().getString("transaction_type"));

        // The friend cancels the tea request through the API; the row takes the cancelled text and
        // a type 4 notice follows.
        closeAsFriend(peer.user + "_tea", "cancel");
        Screens.waitFor(() -> chat.getString(R.string.cancelled_money_).equals(title(chat, tea)));
        assertEquals("The money request was cancelled by its sender", title(chat, tea));
        assertEquals("4", fromWallet().getString("transaction_type"));

        // Paid, the request's row is the payment and offers no Pay now.
        Screens.click(row(chat, fuel).findViewById(R.id.textView_pay_now));
        enterPasscode(chat);
        // Paying rewrites the fuel request row itself, so the count stays at 4 (hi plus three
        // requests) and the payment options are hidden.
        Screens.waitFor(() -> "Money sent".equals(title(chat, fuel)));
        assertEquals("Money sent", title(chat, fuel));
        assertEquals(4, chat.messages.size());
        assertEquals(View.GONE, row(chat, fuel).findViewById(R.id.linearLayout_payment_option).getVisibility());
        // The friend's 10000 plus the 7 asked for fuel.
        assertEquals(new BigDecimal("10007.0000000"), Horizon.balance(peerWallet.getAccountId()));
        JSONObject paid = fromWallet();
        assertEquals("3", paid.getString("transaction_type"));
        // The payment notice carries the request's message id, which ties the payment to the
        // request it answers.
        assertEquals(peer.user + "_fuel", paid.getString("message_id"));
        // A request no longer open is not paid again.
        chat.payMoney(peer.user + "_fuel", fuel);
        ShadowLooper.idleMainLooper();
        // With the looper idled, no passcode dialog exists, showing the second payMoney call was
        // turned away before asking for a passcode.
        assertNull(chat.getSupportFragmentManager().findFragmentByTag(PasscodeDialog.TAG));

        // A request of mine, cancelled.
        money(chat, "4", "book", AlertDialog.BUTTON_NEUTRAL);
        // The request adds a fifth message at position 4, and the notice read below is discarded
        // so the next read gets the cancel notice.
        Screens.waitFor(() -> chat.messages.size() == 5);
        fromWallet();
        // My own request offers no Pay now, only a cancel.
        assertEquals(View.GONE, row(chat, 4).findViewById(R.id.textView_pay_now).getVisibility());
        Screens.click(row(chat, 4).findViewById(R.id.textView_cancel));
        Screens.waitFor(() -> !"Money requested".equals(title(chat, 4)));
        assertEquals("You cancelled the money request", title(chat, 4));
        // Type 4 is used for a cancel whether the sender is this device or the friend.
        assertEquals("4", fromWallet().getString("transaction_type"));

        // A request of mine, declined by the friend.
        money(chat, "5", "pen", AlertDialog.BUTTON_NEUTRAL);
        // This request becomes the sixth message at position 5. Its notice is read here to get the
        // message id the friend declines.
        Screens.waitFor(() -> chat.messages.size() == 6);
        closeAsFriend(fromWallet().getString("message_id"), "decline");
        Screens.waitFor(() -> !"Money requested".equals(title(chat, 5)));
        assertEquals("Your money request was declined", title(chat, 5));
    }
}
