/*
 * Builds a two-row list, balance then send/receive buttons, and refreshes it from three sources:
 * LoadBalanceTask reading the account from Horizon, two price calls whose results land in
 * SharedPreferences, and a currency broadcast. A refresh either replaces the items or only calls
 * notifyDataSetChanged, so the adapter reads the stored prices itself. The adapter's callbacks
 * come back here for dialogs, navigation and payments; a payment goes through Horizon's send task
 * and reloads the balance once Horizon accepts it.
 */
package com.synebex.stellarwallet.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.views.CheckBalanceActivity;
import com.app.rcn.views.HomeActivity;
import com.app.rcn.views.fragments.CurrencyFragment;
import com.app.rcn.views.fragments.TransactionFragment;
import com.app.rcn.xmpp.SmackService;
import com.synebex.stellarwallet.WalletApplication;
import com.synebex.stellarwallet.adapters.WalletRecyclerViewAdapter;
import com.synebex.stellarwallet.interfaces.SuccessErrorCallback;
import com.synebex.stellarwallet.models.TotalBalance;
import com.synebex.stellarwallet.models.Transaction;
import com.synebex.stellarwallet.models.WalletState;
import com.synebex.stellarwallet.remote.Horizon;
import com.synebex.stellarwallet.utils.AccountUtils;

import org.json.JSONObject;
import org.stellar.sdk.Server;
import org.stellar.sdk.requests.ErrorResponse;
import org.stellar.sdk.responses.AccountResponse;

import java.util.ArrayList;

/**
 * The wallet's balance and send/receive screen: the lumens of the wallet's account on Horizon, shown
 * in the chosen display currency at the current XLM price, its QR address, and the send and receive
 * actions. A tap on the balance label opens the custodial account, a tap on the amount the
 * transactions and the display currency.
 */
public class WalletFragment extends Fragment implements WalletRecyclerViewAdapter.OnLearnMoreButtonListener,
        WalletRecyclerViewAdapter.OnAssetDropdownListener {

    private static final String TAG = WalletFragment.class.getSimpleName();

    /** The settings that hold the XLM and KRX prices in US dollars, which the balance row reads. */
    private static final String XLM_PRICE = "xlm_price";
    private static final String KRX_PRICE = "krx_price";

    public static final Companion Companion = new Companion();

    /**
     * Created in onCreateView and never cleared, so its null checks only matter before the view
     * exists.
     */
    private WalletRecyclerViewAdapter adapter;
    private BroadcastReceiver currencyReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.walletRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new WalletRecyclerViewAdapter(getActivity());
        adapter.setOnLearnMoreButtonListener(this);
        adapter.setOnAssetDropdownListener(this);
        recyclerView.setAdapter(adapter);
        // A placeholder row, so the send and receive buttons show before Horizon answers; onResume
        // then replaces it.
        showBalance(new TotalBalance(WalletState.UPDATING, "Stellar Lumens", "native", getString(R.string.updating)));

        currencyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                adapter.notifyDataSetChanged();
            }
        };
        // Registered here and unregistered in onDestroyView, so the pair follows the view's
        // lifecycle; the receiver only repaints, as the adapter reads the chosen currency itself.
        getActivity().registerReceiver(currencyReceiver, new IntentFilter(SmackService.CURRENCY_UPDATE));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a payment or another screen refetches the
        // balance and both prices; each call starts a new task without cancelling earlier ones.
        loadBalance();
        loadPrice(XLM_PRICE);
        loadPrice(KRX_PRICE);
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(currencyReceiver);
        super.onDestroyView();
    }

    private void showBalance(TotalBalance totalBalance) {
        // The order is fixed, balance first and then the action row; every reload replaces the
        // whole list.
        ArrayList<Object> items = new ArrayList<>();
        items.add(totalBalance);
        items.add(new Transaction());
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private void loadBalance() {
        // The URL and account id are read on the main thread and passed in, so the background work
        // touches no fragment state until onPostExecute.
        new LoadBalanceTask(this, getString(R.string.horizon_url), WalletApplication.wallet.getStellarAccountId()).execute();
    }

    /**
     * Stores the coin's price in US dollars on its first exchange, which the balance row reads.
     */
    private void loadPrice(String key) {
        // The application context is captured so a response arriving after the fragment leaves can
        // still write its price.
        Context context = getActivity().getApplicationContext();
        APIListener listener = new APIListener() {
            @Override
            public void success(Object object) {
                try {
                    // Follows data.exchanges[0].price: a body of
                    // {"data":{"exchanges":[{"price":0.11}]}} stores 0.11 under the given key.
                    JSONObject exchange = new JSONObject(object.toString()).getJSONObject("data").getJSONArray("exchanges").getJSONObject(0);
                    // Narrowed to float because SharedPreferences stores floats, not doubles.
                    float price = (float) exchange.getDouble("price");
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, price).apply();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // A missing key, an empty exchanges array or a non-JSON body all end here,
                    // leaving the previously stored price as it was.
                    Log.e(TAG, "no " + key + " in " + object, e);
                }
            }

            @Override
            public void failure(Object object) {
                Log.e(TAG, key + ": " + object);
            }
        };
        // Any key other than XLM_PRICE is fetched from the KRX pricing call.
        if (key.equals(XLM_PRICE)) {
            APIHandler.getDynamicXLMPricingApi(context, listener);
        } else {
            APIHandler.getDynamicKRXPricingApi(context, listener);
        }
    }

    @Override
    public void onLearnMoreButtonClicked(View view, String assetCode, String issuer, int position) {
    }

    @Override
    public void onLoadBalanceClicked(View view, int position) {
        startActivity(new Intent(getActivity(), CheckBalanceActivity.class));
    }

    @Override
    public void onAssetDropdownClicked(View view, int position) {
        // Item 0 opens the transactions, item 1 the display currency; the cast requires the host
        // activity to be a HomeActivity.
        new AlertDialog.Builder(getActivity())
                .setItems(new CharSequence[]{getString(R.string.transactions), getString(R.string.display_currency)}, (dialog, which) ->
                        ((HomeActivity) getActivity()).showWalletDetail(which == 0 ? new TransactionFragment() : new CurrencyFragment()))
                .show();
    }

    /**
     * Action 1 shows the wallet's address to receive lumens, action 2 sends lumens from the wallet.
     */
    @Override
    public void onTransactionButtonClicked(View view, int action) {
        // Read once when the button is tapped; both the dialog text and the copied text use this
        // value.
        String address = WalletApplication.wallet.getStellarAccountId();
        // Any action other than 1 falls through to the send form.
        if (action == 1) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.label_receive)
                    .setMessage(address)
                    .setPositiveButton(R.string.copy, (dialog, which) -> {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.wallet), address));
                    })
                    .show();
            return;
        }
        // Inflated without a parent because the dialog supplies its own container.
        LinearLayout form = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_send_money, null);
        EditText destination = form.findViewById(R.id.destinationEditText);
        EditText amount = form.findViewById(R.id.amountEditText);
        // Both fields are only trimmed, not checked here; a bad address or amount fails inside the
        // send task and comes back through onError as a toast.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_send)
                .setView(form)
                .setPositiveButton(R.string.label_send, (dialog, which) -> send(destination.getText().toString().trim(), amount.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void send(String destination, String amount) {
        // The application context is used because the toasts may be shown after the fragment is
        // gone.
        Context context = getActivity().getApplicationContext();
        // Read on the main thread before the task starts; with no readable seed this is an empty
        // array, and any exception from it inside the task reaches onError.
        char[] secretSeed = AccountUtils.Companion.getSecretSeed(context);
        // The payment is sent with an empty text memo.
        Horizon.INSTANCE.getSendTask(new SuccessErrorCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(context, R.string.money_sent, Toast.LENGTH_LONG).show();
                // The reload needs an attached fragment, since loadBalance calls getString; the
                // success toast still shows after the fragment has left.
                if (isAdded()) {
                    loadBalance();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        }, destination, secretSeed, "", amount).execute();
    }

    @Override
    public void referenceReceiveView(TextView view) {
    }

    @Override
    public void referenceSendView(TextView view) {
    }

    /**
     * Reads the account from Horizon: ACTIVE with its lumens, NOT_FUNDED while Horizon does not
     * know it, ERROR when Horizon can't be reached.
     */
    private static class LoadBalanceTask extends AsyncTask<Void, Void, TotalBalance> {
        /**
         * The task holds the fragment until it finishes; onPostExecute checks isAdded before using
         * it.
         */
        private final WalletFragment fragment;
        private final String horizonUrl;
        private final String accountId;

        LoadBalanceTask(WalletFragment fragment, String horizonUrl, String accountId) {
            this.fragment = fragment;
            this.horizonUrl = horizonUrl;
            this.accountId = accountId;
        }

        @Override
        protected TotalBalance doInBackground(Void... params) {
            // A new server object is made for each load and closed in the finally block on every
            // path.
            Server server = new Server(horizonUrl);
            try {
                AccountResponse account = server.accounts().account(accountId);
                // The first native balance wins; balances of other assets are ignored.
                for (AccountResponse.Balance balance : account.getBalances()) {
                    if ("native".equals(balance.getAssetType())) {
                        return new TotalBalance(WalletState.ACTIVE, "Stellar Lumens", "native", balance.getBalance());
                    }
                }
                // The account exists but has no native line, so it is shown as ACTIVE with 0.
                return new TotalBalance(WalletState.ACTIVE, "Stellar Lumens", "native", "0");
            } catch (ErrorResponse e) {
                Log.d(TAG, "account " + accountId + ": " + e.getCode());
                // A 404 means Horizon has no such account, for example fresh keys that were never
                // funded, giving NOT_FUNDED; any other code, such as 500, gives ERROR.
                return new TotalBalance(e.getCode() == 404 ? WalletState.NOT_FUNDED : WalletState.ERROR, "Stellar Lumens", "native", "0");
            } catch (Exception e) {
                Log.e(TAG, "balance not loaded", e);
                return new TotalBalance(WalletState.ERROR, "Stellar Lumens", "native", "0");
            } finally {
                server.close();
            }
        }

        @Override
        protected void onPostExecute(TotalBalance totalBalance) {
            // The result is dropped when the user left the screen while the request ran.
            if (fragment.isAdded() && fragment.adapter != null) {
                fragment.showBalance(totalBalance);
            }
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public WalletFragment newInstance() {
            return new WalletFragment();
        }
    }
}
