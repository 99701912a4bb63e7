/*
 * Shows token balances from a list of BalanceInfo, one row per entry, with the asset name, the
 * balance and an image loaded from the asset's URL. The adapter keeps the caller's list by
 * reference, so the caller must notify the adapter after changing it.
 */
package com.app.rcn.views.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.views.CheckBalanceActivity;
import com.app.rcn.views.models.BalanceInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TokensListAdapter extends RecyclerView.Adapter<TokensListAdapter.MyViewHolder> {

    Context context;
    ArrayList<BalanceInfo> arTokensBalanceInfo;

    /**
     * Takes the balance screen itself and keeps it only as a Context.
     */
    public TokensListAdapter(CheckBalanceActivity checkBalanceActivity, ArrayList<BalanceInfo> arTokensBalanceInfo) {
        this.context = checkBalanceActivity;
        this.arTokensBalanceInfo = arTokensBalanceInfo;
    }


    @Override
    public TokensListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mainbalance_list, parent, false);
        return new MyViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(TokensListAdapter.MyViewHolder holder, int position) {

        holder.tvAssetCode.setText(arTokensBalanceInfo.get(position).getAssetName());
        holder.tvMainBalance.setText(arTokensBalanceInfo.get(position).getBalance());
        // Both balance fields receive the same getBalance() string, and no conversion is done
        // here.
        holder.tvDollarBalance.setText(arTokensBalanceInfo.get(position).getBalance());
        // fit() waits until the ImageView is measured, then scales the downloaded image to its
        // size.
        Picasso.get().load(arTokensBalanceInfo.get(position).getAssetImageUrl()).fit().into(holder.imgMainBalance);
    }


    @Override
    public int getItemCount() {
        // The row count follows the shared list, so it changes as soon as the caller edits that
        // list.
        return arTokensBalanceInfo.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView imgMainBalance;
        TextView tvAssetCode, tvMainBalance, tvDollarBalance;

        public MyViewHolder(View itemView) {
            super(itemView);

            imgMainBalance = (ImageView) itemView.findViewById(R.id.imgMainBalance);
            tvAssetCode = (TextView) itemView.findViewById(R.id.tvAssetCode);
            tvMainBalance = (TextView) itemView.findViewById(R.id.tvMainBalance);
            tvDollarBalance = (TextView) itemView.findViewById(R.id.tvDollarBalance);
        }

    }
}
