/*
 * Lists the wallet's Stellar account records fetched from the Horizon service in a RecyclerView.
 * onCreateView inflates the layout and calls initView, which binds an adapter to the shared
 * transactionModelsList and then starts getTransactionData. The asynchronous callback parses the
 * JSON "_embedded.records" array into TransactionModel objects, refills that list and installs a
 * fresh adapter. Row taps arrive through clicked and are passed to the host activity, which
 * onAttach requires to implement OnTransactionFragmentInteractionListener. A progress dialog is
 * shown before the request and is dismissed from the parse, error and failure paths.
 */
package com.app.rcn.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.network.services.ServiceProvider;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.views.adapter.TransactionAdapter;
import com.app.rcn.views.models.TransactionModel;
import com.synebex.stellarwallet.WalletApplication;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransactionFragment extends Fragment implements TransactionAdapter.ClickListener {
    LinearLayout llRoot;
    /**
     * Backing list handed to every adapter this fragment creates; it is cleared and refilled on
     * each successful parse.
     */
    ArrayList<TransactionModel> transactionModelsList = new ArrayList<>();
    RecyclerView recyclerViewCurrency;
    TextView textViewNoData;
    TextView textViewIntro;
    TransactionAdapter mTransactionAdapter;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private TransactionFragment.OnTransactionFragmentInteractionListener mListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_currency, container, false);
        initView(view);
        return view;
    }

    public void initView(View view) {
        llRoot = view.findViewById(R.id.ll_root);
        textViewIntro = view.findViewById(R.id.textView_intro);
        // The intro text in the fragment_currency layout is hidden for this screen.
        textViewIntro.setVisibility(View.GONE);
        textViewNoData = view.findViewById(R.id.textView_no_data);
        recyclerViewCurrency = view.findViewById(R.id.recyclerView_currency);
        recyclerViewCurrency.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts over the initially empty list, so the view has something to bind
        // before the request returns.
        mTransactionAdapter = new TransactionAdapter(getActivity(), transactionModelsList, this);
        recyclerViewCurrency.setAdapter(mTransactionAdapter);
        // The request starts only after the views are looked up, because the callback writes to
        // llRoot, textViewNoData and recyclerViewCurrency.
        getTransactionData();
    }

    public void getTransactionData() {
        CommonProgressDialog.showDialog(getActivity(), getActivity().getString(R.string.please_wait));
        // The request is enqueued asynchronously with the current wallet's Stellar account id, and
        // its results arrive on the callbacks below.
        ServiceProvider.getHorizonService().getTransactions(WalletApplication.wallet.getStellarAccountId()).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Only HTTP 200 is parsed; any other status takes the else branch and shows the
                // no-data view.
                if (response.code() == 200) {
                    String response_data = null;
                    try {
                        if (response.body() != null) {
                            // ResponseBody.string() consumes the whole body, so it can be read
                            // only once.
                            response_data = ((ResponseBody) response.body()).string();
                        }
                        // The list is shown and the no-data text hidden before parsing; a parse
                        // exception below reverses both.
                        llRoot.setVisibility(View.VISIBLE);
                        textViewNoData.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(response_data)) {
                            JSONObject jsonObject = new JSONObject(response_data);
                            // getJSONObject and getJSONArray throw if "_embedded" or "records" is
                            // missing, which lands in the catch and shows the no-data view.
                            JSONObject objectEmbedded = jsonObject.getJSONObject("_embedded");
                            JSONArray jsonArray = objectEmbedded.getJSONArray("records");
                            // Clearing before the loop keeps a repeated load from appending
                            // duplicate rows.
                            transactionModelsList.clear();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObjectTransaction = jsonArray.getJSONObject(i);
                                String id = jsonObjectTransaction.getString("id");
                                String type = jsonObjectTransaction.getString("type");
                                String balance = null, from = null,
                                        transaction_hash = null, created_at = null, asset_code = null;
                                // Each record must have id, type, type_i, created_at and
                                // transaction_hash; one missing key throws and abandons the whole
                                // load.
                                int type_i = jsonObjectTransaction.getInt("type_i");
                                created_at = jsonObjectTransaction.getString("created_at");
                                transaction_hash = jsonObjectTransaction.getString("transaction_hash");
                                // Records with type_i 0 carry starting_balance and funder instead
                                // of amount and from, and get an empty asset code.
                                if (type_i == 0) {
                                    balance = jsonObjectTransaction.getString("starting_balance");
                                    from = jsonObjectTransaction.getString("funder");
                                    asset_code = "";
                                } else {
                                    balance = jsonObjectTransaction.getString("amount");
                                    from = jsonObjectTransaction.getString("from");
                                    // A payment in lumens has no asset_code: it shows as XLM.
                                    asset_code = "native".equals(jsonObjectTransaction.optString("asset_type")) ? "XLM" : jsonObjectTransaction.getString("asset_code");
                                }

                                TransactionModel transactionModel = new TransactionModel();
                                transactionModel.setId(id);
                                transactionModel.setBalance(balance);
                                transactionModel.setCreated_at(created_at);
                                transactionModel.setFrom(from);
                                transactionModel.setTransaction_hash(transaction_hash);
                                transactionModel.setType(type);
                                transactionModel.setType_i(type_i);
                                transactionModel.setAsset_code(asset_code);
                                transactionModelsList.add(transactionModel);
                            }

                            // A new adapter is set rather than notifying the old one; both wrap
                            // the same list instance.
                            mTransactionAdapter = new TransactionAdapter(getActivity(), transactionModelsList, TransactionFragment.this);
                            recyclerViewCurrency.setAdapter(mTransactionAdapter);

                            CommonProgressDialog.dismissDialog();
                        }
                    } catch (Exception e) {
                        // Any failure while reading or parsing, including a missing JSON key, is
                        // shown the same way as an empty result.
                        e.printStackTrace();
                        CommonProgressDialog.dismissDialog();
                        llRoot.setVisibility(View.GONE);
                        textViewNoData.setVisibility(View.VISIBLE);
                    }
                } else {
                    CommonProgressDialog.dismissDialog();
                    llRoot.setVisibility(View.GONE);
                    textViewNoData.setVisibility(View.VISIBLE);
                }

            }

            // Network or conversion failure: the dialog is dismissed and the no-data message
            // shown.
            @Override
            public void onFailure(@NonNull Call call, @NonNull Throwable t) {
                CommonProgressDialog.dismissDialog();
                llRoot.setVisibility(View.GONE);
                textViewNoData.setVisibility(View.VISIBLE);
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails immediately
        // with a RuntimeException.
        if (context instanceof TransactionFragment.OnTransactionFragmentInteractionListener) {
            mListener = (TransactionFragment.OnTransactionFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void clicked(int position) {
        // The position is ignored, so every row tap sends the same notification to the host.
        mListener.onTransactionFragmentInteraction();
    }


    public interface OnTransactionFragmentInteractionListener {
        void onTransactionFragmentInteraction();
    }
}
