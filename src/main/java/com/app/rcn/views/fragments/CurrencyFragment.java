/*
 * Shows currency rates fetched from a web API as a selectable list and saves the user's choice.
 * onCreateView inflates the layout, and initView attaches an adapter over currencyModelsList
 * before starting the fetch. The success callback rebuilds that list from a JSON object whose keys
 * are USD pairs, marks the row matching the saved "currency_code" preference, and installs a fresh
 * adapter. Tapping a row (clicked) stores its code and formatted amount in preferences, sends a
 * "currency_update" broadcast limited to this package, and notifies the host activity, which
 * onAttach requires to implement OnFragmentInteractionListener.
 */
package com.app.rcn.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.rcn.R;
import com.app.rcn.dataModel.CurrencyModel;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.adapter.CurrencyAdapter;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyFragment extends Fragment implements CurrencyAdapter.ClickListener {

    RecyclerView recyclerViewCurrency;
    /**
     * Shared by the adapter and the fetch callback; clicked indexes into it by adapter position,
     * so its order must match the rows shown.
     */
    ArrayList<CurrencyModel> currencyModelsList = new ArrayList<>();
    CurrencyAdapter mCurrencyAdapter;


    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public CurrencyFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_currency, container, false);
        initView(view);

        return view;
    }

    /**
     * The adapter is first bound to the still-empty list, so the RecyclerView has an adapter
     * before the response arrives.
     */
    public void initView(View view) {

        recyclerViewCurrency = (RecyclerView)view.findViewById(R.id.recyclerView_currency);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerViewCurrency.setLayoutManager(layoutManager);

        //Call Adapter Here
        mCurrencyAdapter = new CurrencyAdapter(getActivity(),currencyModelsList,this);
        recyclerViewCurrency.setAdapter(mCurrencyAdapter);

        getCurrencyData();
    }

    /**
     * Shows the progress dialog before the request; both callbacks dismiss it, including the early
     * return for a detached fragment.
     */
    public void getCurrencyData() {
        CommonProgressDialog.showDialog(getActivity(), getActivity().getString(R.string.please_wait));
        APIHandler.shared().getWorldCurrency(getActivity(), new APIListener() {
            @Override
            public void success(Object data) {
                // The response can arrive after the fragment has left its activity; then only the
                // dialog is closed and no views are touched.
                if (getActivity() == null) {
                    CommonProgressDialog.dismissDialog();
                    return;
                }
                // Cleared first so a repeated fetch replaces the rows instead of appending
                // duplicates.
                currencyModelsList.clear();

                // "#.##" with RoundingMode.UP keeps at most two decimals, rounding away from zero
                // and dropping trailing zeros: 0.8512 becomes "0.86" and 1.0 becomes "1".
                DecimalFormat df = new DecimalFormat("#.##");
                df.setRoundingMode(RoundingMode.UP);

                String str  = data.toString();
                JSONObject obj = null;
                try {
                    obj = new JSONObject(str);
                    // Empty when the user has never picked a currency.
                    String currencyId = Prefs.getPreferenceValue(getActivity(), "currency_code");

                    // The USD row is always built first from the "USDUSD" key, so it heads the
                    // list; the loop below skips that key.
                    Currency currency = Currency.getInstance("USD");
                    String amount = currency.getSymbol();

                    CurrencyModel currencyModel = new CurrencyModel();
                    currencyModel.setCode("USD");
                    currencyModel.setAmount(amount + " " +df.format(obj.getDouble("USDUSD")));
                    // With no saved code USD is the default selection; in the loop every other row
                    // starts unselected.
                    if (!TextUtils.isEmpty(currencyId)) {
                        if (currencyId.equals("USD")) {
                            currencyModel.setSelected(true);
                        } else {
                            currencyModel.setSelected(false);
                        }
                    } else {
                        currencyModel.setSelected(true);
                    }
                    currencyModelsList.add(currencyModel);


                    // Each remaining key names a USD pair: removing every "USD" from "USDEUR"
                    // leaves "EUR", which becomes the row's code.
                    Iterator<?> keys = obj.keys();
                    while( keys.hasNext() ) {
                        String key = (String)keys.next();
                        if (!key.equals("USDUSD")){
                            double model = obj.getDouble(key);
                            key =  key.replace("USD","");

                            // A code the currency table doesn't know, such as a coin's, gets no row.
                            try {
                                currency = Currency.getInstance(key);
                            } catch (IllegalArgumentException e) {
                                continue;
                            }
                            amount = currency.getSymbol();

                            currencyModel = new CurrencyModel();
                            currencyModel.setCode(key);
                            currencyModel.setAmount(amount + " " + df.format(model));
                            if (!TextUtils.isEmpty(currencyId)) {
                                    if (currencyId.equals(key)) {
                                        currencyModel.setSelected(true);
                                    } else {
                                        currencyModel.setSelected(false);
                                    }
                            } else {
                                currencyModel.setSelected(false);
                            }
                            currencyModelsList.add(currencyModel);
                        }
                    }
                }
                catch (JSONException err){
                    Utils.reportException(err);
                }

                // A new adapter is built over the refilled list instead of notifying the existing
                // one.
                mCurrencyAdapter = new CurrencyAdapter(getActivity(),currencyModelsList,CurrencyFragment.this);
                recyclerViewCurrency.setAdapter(mCurrencyAdapter);

                CommonProgressDialog.dismissDialog();
            }

            @Override
            public void failure(Object data) {
                // On failure the list is left as it was; only the dialog is closed.
                CommonProgressDialog.dismissDialog();

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attaching fail at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void clicked(int position) {

        // position comes from the adapter and indexes the same list it displays.
        Prefs.writePreferenceValue(getActivity(), "currency_code", currencyModelsList.get(position).getCode());
        Prefs.writePreferenceValue(getActivity(), "currency_amount", currencyModelsList.get(position).getAmount());
        // Preferences are written before the broadcast, so receivers that read them see the new
        // choice.
        sendCurrencyUpdateBroadcast();
        mListener.onFragmentInteraction();
    }


    private void sendCurrencyUpdateBroadcast() {
        Intent d = new Intent("currency_update");
        // setPackage restricts delivery to receivers inside this app.
        d.setPackage(AppController.getInstance().getPackageName());
        d.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppController.getInstance().sendBroadcast(d);
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }
}
