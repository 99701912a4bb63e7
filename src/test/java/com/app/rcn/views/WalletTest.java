/*
 * Robolectric tests that drive HomeActivity through the wallet screens against a local API server
 * and the Horizon instance named by the app's horizon_url string. Each test signs in a new user
 * through Accounts with one shared passcode, opens home, then clicks views, picks dialog items and
 * waits with Screens.waitFor until asynchronous results reach the views, preferences or toasts.
 * The server runs once for the whole class, while the Picasso provider and the DeviceKeyStore
 * provider are installed before each test and the key store provider is removed after it. Balances
 * are read back from Horizon to check what a payment moved.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.views.fragments.CurrencyFragment;
import com.app.rcn.views.fragments.TransactionFragment;
import com.squareup.picasso.PicassoProvider;
import com.synebex.stellarwallet.WalletApplication;
import com.synebex.stellarwallet.activities.MnemonicActivity;
import com.synebex.stellarwallet.activities.RecoverWalletActivity;
import com.synebex.stellarwallet.fragments.WalletFragment;
import com.synebex.stellarwallet.utils.AccountUtils;
import com.synebex.stellarwallet.utils.GlobalGraphHelper;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.stellar.sdk.AssetTypeNative;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.Memo;
import org.stellar.sdk.Network;
import org.stellar.sdk.PaymentOperation;
import org.stellar.sdk.Server;
import org.stellar.sdk.Transaction;
import org.stellar.sdk.TransactionBuilder;
import org.web3j.crypto.MnemonicUtils;
import server.ApiServer;
import server.Horizon;
import server.Wallet;

/** From Home: the wallet, its transactions and prices, the custodial account. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Accounts.signIn and Accounts.home must get the same value, or the home screen cannot be
     * unlocked.
     */
    private static final String PASSCODE = "123456";

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class, so state kept on it outlives a test; user()
        // keeps each test's account apart.
        ApiServer.start(8089);
    }

    /** The host does not create the manifest's content providers as a device does at the app's start. */
    @Before
    public void providers() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.app.rcn.com.squareup.picasso");
        // Security.addProvider adds nothing when a provider of that name is already installed,
        // which is why keyStoreGone removes the AndroidKeyStore provider after each test.
        Security.addProvider(new DeviceKeyStore());
    }

    @After
    public void keyStoreGone() {
        Security.removeProvider("AndroidKeyStore");
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    private static String user(String name) {
        // The remainder keeps at most six digits of the clock, e.g. "cara" with a nanoTime ending
        // in 482913 gives "cara482913", so repeated runs against the same server get new users.
        return name + System.nanoTime() % 1000000;
    }

    /** Funds the account as a test network's friendbot does. */
    static void fund(KeyPair account) throws Exception {
        // horizon_url is joined to the path as it stands, so it must end with a slash; each funded
        // account starts with 10000 XLM, as the balance tests show.
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.horizon_url) + "friendbot?addr=" + account.getAccountId());
        // Only the status code is checked; the response body is not read.
        assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }

    /** The wallet screen's list, laid out at a phone's size. */
    private static RecyclerView walletList(HomeActivity home) {
        // The wallet screen is found by the tag equal to the crypto string, not by container id.
        Fragment wallet = home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.crypto));
        assertTrue(wallet instanceof WalletFragment);
        RecyclerView list = wallet.getView().findViewById(R.id.walletRecyclerView);
        // A RecyclerView creates its rows only during layout, so without this measure and layout
        // findViewById on the list finds no row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(HomeActivity home, int id) {
        TextView view = walletList(home).findViewById(id);
        // Null means the row is not bound yet, so waitFor conditions can call this repeatedly and
        // simply compare, without failing on a null view.
        return view == null ? null : view.getText().toString();
    }

    private static AlertDialog dialog() {
        // This is the dialog shown most recently, so each caller reads it right after the click
        // that opens it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void createWalletWith24And12Words() throws Exception {
        String user = user("cara");
        Accounts.signIn(user, PASSCODE);
        HomeActivity home = Accounts.home(PASSCODE);

        Screens.click(home.findViewById(R.id.createWalletButton));
        // Item 1 asks for the 24-word phrase and item 0, below, for 12 words.
        shadowOf(dialog()).clickOnItem(1);
        MnemonicActivity mnemonic = (MnemonicActivity) Screens.start(shadowOf(home).getNextStartedActivity());
        String phrase = ((TextView) mnemonic.findViewById(R.id.mnemonicTextView)).getText().toString();
        assertEquals(24, phrase.split(" ").length);
        assertTrue(MnemonicUtils.validateMnemonic(phrase));
        mnemonic.finish();
        // Leaving the phrase screen without confirming creates no wallet.
        assertFalse(GlobalGraphHelper.Companion.isExistingWallet());

        Screens.click(home.findViewById(R.id.createWalletButton));
        shadowOf(dialog()).clickOnItem(0);
        mnemonic = (MnemonicActivity) Screens.start(shadowOf(home).getNextStartedActivity());
        phrase = ((TextView) mnemonic.findViewById(R.id.mnemonicTextView)).getText().toString();
        assertEquals(12, phrase.split(" ").length);
        // Recreated, as on a rotation, the screen keeps the phrase that was written down.
        mnemonic = (MnemonicActivity) Screens.controller(mnemonic).recreate().get();
        assertEquals(phrase, ((TextView) mnemonic.findViewById(R.id.mnemonicTextView)).getText().toString());
        Screens.click(mnemonic.findViewById(R.id.confirmButton));
        assertTrue(mnemonic.isFinishing());

        assertTrue(GlobalGraphHelper.Companion.isExistingWallet());
        String accountId = WalletApplication.wallet.getStellarAccountId();
        // The stored secret seed must yield the same account the wallet reports.
        assertEquals(accountId, KeyPair.fromSecretSeed(AccountUtils.Companion.getSecretSeed(home)).getAccountId());
        // The new wallet's public key is registered with the server under the user's id.
        Screens.waitFor(() -> accountId.equals(Wallet.publicKey(user)));
        assertEquals(accountId, Wallet.publicKey(user));

        // Pausing and resuming home makes it rebuild its wallet screen, which is then waited for
        // and laid out again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        Screens.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.crypto)) instanceof WalletFragment);
        walletList(home);

        // The seed is kept sealed by the device's key store, and one kept in clear before is sealed when read.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(home);
        // The seed must not appear in clear anywhere in the default preferences.
        assertFalse(preferences.getAll().toString().contains(new String(AccountUtils.Companion.getSecretSeed(home))));
        KeyPair older = KeyPair.random();
        // The sealed copy is removed and a seed is stored in clear under the older key, as before
        // sealing was used.
        preferences.edit().remove(AccountUtils.SEALED_SEED_KEY).putString(AccountUtils.SECRET_SEED_KEY, new String(older.getSecretSeed())).commit();
        assertEquals(older.getAccountId(), KeyPair.fromSecretSeed(AccountUtils.Companion.getSecretSeed(home)).getAccountId());
        // The first read seals the clear seed, and the read below gets the same account from the
        // sealed copy.
        assertFalse(preferences.getAll().toString().contains(new String(older.getSecretSeed())));
        assertEquals(older.getAccountId(), KeyPair.fromSecretSeed(AccountUtils.Companion.getSecretSeed(home)).getAccountId());
    }

    @Test
    public void recoverWalletFromSeedAndPhrase() throws Exception {
        String user = user("rhea");
        Accounts.signIn(user, PASSCODE);
        HomeActivity home = Accounts.home(PASSCODE);

        Screens.click(home.findViewById(R.id.recoverWalletButton));
        // Item 1 recovers from a secret seed and item 0, below, from a recovery phrase.
        shadowOf(dialog()).clickOnItem(1);
        RecoverWalletActivity recover = (RecoverWalletActivity) Screens.start(shadowOf(home).getNextStartedActivity());
        EditText field = recover.findViewById(R.id.recoverEditText);
        field.setText("SNOTASEED");
        Screens.click(recover.findViewById(R.id.recoverButton));
        assertEquals("This is not a valid secret seed", field.getError().toString());
        // A rejected seed leaves no wallet behind.
        assertFalse(GlobalGraphHelper.Companion.isExistingWallet());
        KeyPair keyPair = KeyPair.random();
        field.setText(new String(keyPair.getSecretSeed()));
        Screens.click(recover.findViewById(R.id.recoverButton));
        assertTrue(recover.isFinishing());
        assertEquals(keyPair.getAccountId(), WalletApplication.wallet.getStellarAccountId());

        Screens.click(home.findViewById(R.id.recoverWalletButton));
        shadowOf(dialog()).clickOnItem(0);
        recover = (RecoverWalletActivity) Screens.start(shadowOf(home).getNextStartedActivity());
        field = recover.findViewById(R.id.recoverEditText);
        // SEP-0005's first test phrase, its last word changed: the checksum no longer holds.
        field.setText("illness spike retreat truth genius clock brain pass fit cave bargain toy");
        Screens.click(recover.findViewById(R.id.recoverButton));
        assertEquals("This is not a valid recovery phrase", field.getError().toString());
        // A rejected phrase keeps the wallet recovered just before.
        assertEquals(keyPair.getAccountId(), WalletApplication.wallet.getStellarAccountId());
        // The corrected phrase with a capital first letter and a trailing newline is still
        // accepted.
        field.setText("Illness spike retreat truth genius clock brain pass fit cave bargain toe\n");
        Screens.click(recover.findViewById(R.id.recoverButton));
        assertTrue(recover.isFinishing());
        // The account SEP-0005 gives for that phrase.
        assertEquals("GDRXE2BQUC3AZNPVFSCEZ76NJ3WWL25FYFK6RGZGIEKWE4SOOHSUJUJ6", WalletApplication.wallet.getStellarAccountId());
    }

    @Test
    public void balanceQrSendAndReceive() throws Exception {
        Accounts.signIn(user("bela"), PASSCODE);
        KeyPair mine = Accounts.walletCreated();
        fund(mine);
        KeyPair other = KeyPair.random();
        fund(other);
        HomeActivity home = Accounts.home(PASSCODE);

        // The balance row fills in only once Horizon answers, so the test waits for the exact text
        // before asserting it.
        Screens.waitFor(() -> "Balance: 10000.0000000 XLM".equals(text(home, R.id.assetNameTextView)));
        assertEquals("Balance: 10000.0000000 XLM", text(home, R.id.assetNameTextView));
        ImageView qr = walletList(home).findViewById(R.id.imageView_qr);
        // The QR row holds a bitmap once the balance is shown.
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);

        Screens.click(walletList(home).findViewById(R.id.receive));
        // The receive dialog shows the wallet's own account id as its message.
        assertEquals(mine.getAccountId(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        send(home, other.getAccountId(), "25");
        // 10000 minus 25 and a fee of 0.00001 XLM (100 stroops) gives 9974.99999.
        Screens.waitFor(() -> "Balance: 9974.9999900 XLM".equals(text(home, R.id.assetNameTextView)));
        assertEquals("Money sent", ShadowToast.getTextOfLatestToast());
        assertEquals("Balance: 9974.9999900 XLM", text(home, R.id.assetNameTextView));
        // The destination, funded with 10000, gains exactly 25.
        assertEquals(new BigDecimal("10025.0000000"), Horizon.balance(other.getAccountId()));
    }

    /** Sends lumens with the wallet's send dialog. */
    private static void send(HomeActivity home, String destination, String amount) throws Exception {
        Screens.click(walletList(home).findViewById(R.id.send));
        AlertDialog send = dialog();
        ((EditText) send.findViewById(R.id.destinationEditText)).setText(destination);
        ((EditText) send.findViewById(R.id.amountEditText)).setText(amount);
        Screens.click(send.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void paymentsThatHorizonRefusesShowWhyAndMoveNothing() throws Exception {
        Accounts.signIn(user("ugo"), PASSCODE);
        KeyPair mine = Accounts.walletCreated();
        HomeActivity home = Accounts.home(PASSCODE);
        // Not funded yet: Horizon does not know the account.
        Screens.waitFor(() -> "Balance: 0 XLM".equals(text(home, R.id.assetNameTextView)));
        assertEquals("Balance: 0 XLM", text(home, R.id.assetNameTextView));

        fund(mine);
        KeyPair other = KeyPair.random();
        fund(other);
        // The toast is cleared so the wait below sees only the toast of this payment.
        ShadowToast.reset();
        // A new random key was never funded, so Horizon rejects the payment to it.
        send(home, KeyPair.random().getAccountId(), "5");
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("tx_failed [op_no_destination]", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The account keeps one lumen of reserve.
        send(home, other.getAccountId(), "9999.5");
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("tx_failed [op_underfunded]", ShadowToast.getTextOfLatestToast());
        // Only the two fees were taken.
        assertEquals(new BigDecimal("9999.9999800"), Horizon.balance(mine.getAccountId()));
        assertEquals(new BigDecimal("10000.0000000"), Horizon.balance(other.getAccountId()));
    }

    @Test
    public void transactions() throws Exception {
        Accounts.signIn(user("tara"), PASSCODE);
        KeyPair mine = Accounts.walletCreated();
        fund(mine);
        KeyPair payer = KeyPair.random();
        fund(payer);
        // Besides the funding, this payment gives the account a second history entry.
        pay(payer, mine, "5");
        HomeActivity home = Accounts.home(PASSCODE);

        Screens.click(walletList(home).findViewById(R.id.amountBalanceTextView));
        // Item 0 opens the transaction history; item 1 opens the currency list.
        shadowOf(dialog()).clickOnItem(0);
        // The fragment transaction runs only when the main looper is idled, so the container holds
        // the new screen only after this.
        ShadowLooper.idleMainLooper();
        Fragment screen = home.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(screen instanceof TransactionFragment);
        RecyclerView list = screen.getView().findViewById(R.id.recyclerView_currency);
        // Two entries: the funding that created the account and the payment of 5 XLM.
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> texts = Screens.texts(list);
        // The payment, made after the funding, is the first row.
        assertEquals("Received Payment", texts.get(0));
        assertTrue(texts.contains("5.0000000 XLM"));
        assertTrue(texts.contains(payer.getAccountId()));
        assertTrue(texts.contains("Create Account"));
    }

    /** Pays lumens from another wallet, as its owner's app would. */
    private static void pay(KeyPair from, KeyPair to, String amount) throws Exception {
        Server server = new Server(RuntimeEnvironment.getApplication().getString(R.string.horizon_url));
        // The transaction is signed for Network.PUBLIC, so Horizon must check signatures against
        // that network's passphrase.
        Transaction tx = new TransactionBuilder(server.accounts().account(from.getAccountId()), Network.PUBLIC)
                .addOperation(new PaymentOperation.Builder(to.getAccountId(), new AssetTypeNative(), amount).build())
                .addMemo(Memo.none())
                .setBaseFee(Transaction.MIN_BASE_FEE)
                .setTimeout(180)
                .build();
        tx.sign(from);
        // The true argument skips the SDK's memo-required lookup of the destination before
        // submitting.
        assertTrue(server.submitTransaction(tx, true).isSuccess());
        server.close();
    }

    @Test
    public void chooseDisplayCurrency() throws Exception {
        Accounts.signIn(user("cleo"), PASSCODE);
        fund(Accounts.walletCreated());
        HomeActivity home = Accounts.home(PASSCODE);
        // The dollar value shows only once both the balance and the XLM price have arrived: 10000
        // × 0.1124 = 1124.00.
        Screens.waitFor(() -> "$1124.00".equals(text(home, R.id.amountBalanceTextView)));

        Screens.click(walletList(home).findViewById(R.id.amountBalanceTextView));
        // Item 1 opens the list of display currencies.
        shadowOf(dialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        Fragment screen = home.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(screen instanceof CurrencyFragment);
        RecyclerView list = screen.getView().findViewById(R.id.recyclerView_currency);
        // The rates also quote a coin, BTC, which gets no row; the currencies after it still do.
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(5, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View euro = null;
        // Only rows laid out within the 1920-pixel height are children, and the last row
        // containing "EUR" is the one kept.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains("EUR")) {
                euro = list.getChildAt(i);
            }
        }
        assertNotNull(euro);
        Screens.click(euro.findViewById(R.id.currency_root_view));

        // Choosing a row stores both the currency code and the formatted rate in the default
        // preferences.
        assertEquals("EUR", PreferenceManager.getDefaultSharedPreferences(home).getString("currency_code", null));
        assertEquals("€ 0.92", PreferenceManager.getDefaultSharedPreferences(home).getString("currency_amount", null));
        // Back on the wallet, 10000 XLM at 0.1124 USD each, in euros.
        Screens.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.crypto)) instanceof WalletFragment
                && "€1034.08".equals(text(home, R.id.amountBalanceTextView)));
        assertEquals("€1034.08", text(home, R.id.amountBalanceTextView));
    }

    @Test
    public void custodialBalanceTokenAndPayoff() throws Exception {
        String user = user("kurt");
        Accounts.signIn(user, PASSCODE);
        Accounts.walletCreated();
        HomeActivity home = Accounts.home(PASSCODE);

        // Clicking the balance opens the custodial balance screen as a separate activity.
        Screens.click(walletList(home).findViewById(R.id.balanceTextView));
        CheckBalanceActivity balance = (CheckBalanceActivity) Screens.start(shadowOf(home).getNextStartedActivity());
        RecyclerView tokens = balance.findViewById(R.id.rvTokens);
        // The adapter is set only after the custodial balance arrives, so the wait checks for null
        // first.
        Screens.waitFor(() -> tokens.getAdapter() != null && tokens.getAdapter().getItemCount() == 1);
        tokens.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        tokens.layout(0, 0, 1080, 1920);
        assertTrue(Screens.texts(tokens).contains("XLM"));
        // The custodial account starts with the single XLM token at a balance of 10.
        assertTrue(Screens.texts(tokens).contains("10.0000000"));

        Screens.click(balance.findViewById(R.id.tvAddTokens));
        // Adding tokens creates a trustline to Ast1, which appears as the second row.
        Screens.waitFor(() -> tokens.getAdapter().getItemCount() == 2);
        assertEquals("Trustline to Ast1 created", ShadowToast.getTextOfLatestToast());

        Screens.click(balance.findViewById(R.id.rlSendMoney));
        // The payoff is reported by toast only after the server credits 100 Ast1.
        Screens.waitFor(() -> "Credited 100 Ast1".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Credited 100 Ast1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void krxAndXlmPrices() throws Exception {
        Accounts.signIn(user("pria"), PASSCODE);
        fund(Accounts.walletCreated());
        HomeActivity home = Accounts.home(PASSCODE);

        Screens.waitFor(() -> "$1124.00".equals(text(home, R.id.amountBalanceTextView))
                && PreferenceManager.getDefaultSharedPreferences(home).getFloat("krx_price", 0) == 0.053f);
        // A delta of zero holds because the stored float and the literal come from the same
        // decimal value.
        assertEquals(0.1124f, PreferenceManager.getDefaultSharedPreferences(home).getFloat("xlm_price", 0), 0);
        assertEquals(0.053f, PreferenceManager.getDefaultSharedPreferences(home).getFloat("krx_price", 0), 0);
        // 10000 XLM at 0.1124 USD, in dollars while no display currency is chosen.
        assertEquals("$1124.00", text(home, R.id.amountBalanceTextView));
    }
}
