/*
 * Binds a list of TransactionModel records into RecyclerView rows. Each bind chooses a label and
 * colour from the transaction type and the sender. It also reformats the UTC creation timestamp
 * and fills in the amount, sender and hash fields. The list is stored by reference, so the
 * caller's later changes appear once the adapter is notified.
 */
package com.app.rcn.views.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.views.models.TransactionModel;
import com.synebex.stellarwallet.WalletApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Read on every bind and count, so it must not be null.
     */
    private ArrayList<TransactionModel>transactionList;
    public ClickListener mClickListener;

    public TransactionAdapter(final Context context, ArrayList<TransactionModel> transactionList, final ClickListener mClickListener) {
        this.context = context;
        this.transactionList = transactionList;
        this.mClickListener = mClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // The int argument is the view type from getItemViewType, which here equals the adapter
        // position, and it is not used when inflating.
        View view = LayoutInflater.from(context).inflate(R.layout.transcation_item, viewGroup, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TransactionModel transactionModel = transactionList.get(position);
        ItemViewHolder mHolder = (ItemViewHolder) holder;
        // Type 0 is always labelled as account creation in black, whatever the sender is; any
        // other type is treated as a payment.
        if (transactionModel.getType_i() == 0) {
            mHolder.transactionType.setText("Create Account");
            mHolder.transactionType.setTextColor(context.getResources().getColor
                    (R.color.black));
        } else {
            // Direction comes from comparing the sender with this wallet's own Stellar account id:
            // equal means outgoing (red), anything else means incoming (green).
            if (transactionModel.getFrom().equals(WalletApplication.wallet.getStellarAccountId())) {
                mHolder.transactionType.setText("Send Payment");
                mHolder.transactionType.setTextColor(context.getResources().getColor
                        (R.color.red));
            } else {
                mHolder.transactionType.setText("Received Payment");
                mHolder.transactionType.setTextColor(context.getResources().getColor
                        (R.color.green));
            }
        }

        try {
            // The 'Z' is quoted, so it is matched as a literal. The input is parsed as UTC and
            // shown in the default time zone: in UTC, "2020-03-05T14:07:00Z" shows as "05-03-2020,
            // 02:07 PM".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Output uses a 12-hour clock with an AM/PM marker, formatted in the device's default
            // locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy, hh:mm a");
            Date date = format.parse(transactionModel.getCreated_at());
            String str_date = dateFormat.format(date);
            mHolder.transactionDate.setText(str_date);
        }catch (Exception e){
            e.printStackTrace();
            mHolder.transactionDate.setText(transactionModel.getCreated_at());
        }
        // The leading empty string forces string concatenation, so the balance prints via its
        // string form followed by a space and the asset code, e.g. 12.5 and USD give "12.5 USD".
        mHolder.transactionAmountValue.setText("" + transactionModel.getBalance() + " " + transactionModel.getAsset_code());
        mHolder.transactionFromValue.setText(transactionModel.getFrom());
        mHolder.transactionIdValue.setText(transactionModel.getTransaction_hash());
    }

    @Override
    public int getItemCount() {
        return transactionList.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position reports its own view type, so RecyclerView only hands a recycled holder
        // back to the same position.
        return position;
    }

    /**
     * Callback contract that takes a row position.
     */
    public interface ClickListener{
        public void clicked(int position);
    }
    /**
     * Looks up the row's views once, at creation, so each bind only sets text and colours.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView transactionType, transactionDate, transactionAmountValue, transactionFromValue;
        TextView transactionIdValue;
        LinearLayout rootView;

        public ItemViewHolder(View convertView) {
            super(convertView);
            transactionType = (TextView) convertView.findViewById(R.id.transaction_type);
            transactionDate = (TextView) convertView.findViewById(R.id.transaction_date);
            transactionAmountValue = (TextView) convertView.findViewById(R.id.transaction_amount_value);
            transactionFromValue = (TextView) convertView.findViewById(R.id.transaction_from_value);
            transactionIdValue= (TextView) convertView.findViewById(R.id.transaction_id_value);
            rootView = (LinearLayout)convertView.findViewById(R.id.root_view);
        }
    }
}
