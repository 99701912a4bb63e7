/*
 * Lists update messages, showing sender, reformatted send time and message text. The backing list
 * is final and is only read.
 */
package com.app.rcn.views.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.views.models.RavnUpdatesModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RavnUpdatesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<RavnUpdatesModel> ravnUpdate;
    private final Activity context;

    public RavnUpdatesAdapter(Activity context, List<RavnUpdatesModel> ravnUpdate) {
        this.context = context;
        this.ravnUpdate = ravnUpdate;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_update_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast always holds, because onCreateViewHolder creates only ItemViewHolder.
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        viewHolder.textViewFrom.setText(ravnUpdate.get(position).getUsername());
        // Parses sent_at as "yyyy-MM-dd HH:mm:ss" and shows it as "dd MMM, yyyy HH:mm", both in
        // the default locale and time zone. On a ParseException the time text is not set, so a
        // recycled row keeps the previous row's time.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dt;
        try {
            dt = sdf.parse(ravnUpdate.get(position).getSent_at());
            SimpleDateFormat sdfs = new SimpleDateFormat("dd MMM, yyyy HH:mm");
            String strDate = sdfs.format(dt);
            viewHolder.textViewTime.setText(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        viewHolder.textViewContent.setText(ravnUpdate.get(position).getMessage());

    }



    @Override
    public int getItemCount() {
        return ravnUpdate.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView textViewFrom;
        private final TextView textViewTime;
        private final TextView textViewContent;

        public ItemViewHolder(View view) {
            super(view);
            textViewFrom = view.findViewById(R.id.textView_from);
            textViewTime = view.findViewById(R.id.textView_time);
            textViewContent = view.findViewById(R.id.textView_content);
        }
    }
}
