/*
 * Lists currency entries, each row showing a code, an amount and a background drawable chosen by
 * whether the entry is selected. Taps are not handled here but reported as the row's adapter
 * position to the ClickListener given at construction. The adapter never changes an entry's
 * selection itself, so the green highlight moves only when the caller updates the list and the
 * rows are bound again.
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
import com.app.rcn.dataModel.CurrencyModel;

import java.util.ArrayList;

public class CurrencyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<CurrencyModel> currencyList;
    public ClickListener mClickListener;

    public CurrencyAdapter(Context context, ArrayList<CurrencyModel> currencyList, ClickListener mClickListener) {
        this.context = context;
        this.currencyList = currencyList;
        this.mClickListener = mClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.currency_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The local reuses the name currencyList but holds only the entry at this position, not
        // the field's list.
        CurrencyModel currencyList = this.currencyList.get(position);
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        itemViewHolder.textViewCurrencyCode.setText(currencyList.getCode());
        itemViewHolder.textViewCurrencyValue.setText(currencyList.getAmount());
        // Both branches set a background, so a row that is bound again never keeps the drawable
        // from its previous state.
        if (currencyList.isSelected()) {
            itemViewHolder.textViewCurrencyValue.setBackground(context.getResources().getDrawable(R.drawable.green_button));
        } else {
            itemViewHolder.textViewCurrencyValue.setBackground(context.getResources().getDrawable(R.drawable.purple_button));
        }

        itemViewHolder.currencyRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read from the holder when the tap happens, so it reflects the
                // row's current place, not the position it had when bound.
                mClickListener.clicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return currencyList.size();
    }

    @Override
    public long getItemId(int position) {
        // Every position reports the same id, 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes each row its own view type, so RecyclerView only reuses a
        // holder for that same position; onCreateViewHolder ignores the value and always inflates
        // currency_item.
        return position;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView textViewCurrencyValue;
        TextView textViewCurrencyCode;
        LinearLayout currencyRootView;

        public ItemViewHolder(View view) {
            super(view);
            this.textViewCurrencyCode = view.findViewById(R.id.textView_currency_code);
            this.textViewCurrencyValue = view.findViewById(R.id.textView_currency_value);
            this.currencyRootView = view.findViewById(R.id.currency_root_view);
        }
    }

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ClickListener {
        void clicked(int pos);
    }

}
