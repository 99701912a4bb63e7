/*
 * Shows one row per MyStoriesModel day, each with a weekday, a month and day-of-month label, the
 * current user's profile image, and either an empty label or a nested horizontal
 * MyStoriesItemGridAdapter over that day's DBMessage list. The date label built while binding is
 * also handed to the nested adapter and used as the "day" extra. Tapping a row resolves the first
 * message's DBFile and, through imgMessageAction, stores it in the DBFileLatestInstance singleton
 * before opening FullScreenImageActivity with the folder, the day and the whole list.
 */
package com.app.rcn.views.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.dataModel.MyStoriesModel;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.DBFileLatestInstance;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.gallery.activities.FullScreenImageActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyStoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private final List<MyStoriesModel> storiesModelList;

    public MyStoriesAdapter(Activity activity, List<MyStoriesModel> storiesModelList) {
        this.activity = activity;
        this.storiesModelList = storiesModelList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.mystories_item_view, null);
        return new ViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            try {
                // "dd" gives a two-digit day and "EEE" a short weekday name in the default locale.
                // Date.getMonth is zero-based, and getMonthFromInt turns it into text, giving a
                // label such as month + ",07". Any failure here is reported and binding continues.
                Date date = new Date(storiesModelList.get(position).getDate().getTime());
                SimpleDateFormat format = new SimpleDateFormat("dd");
                SimpleDateFormat day = new SimpleDateFormat("EEE");
                String format1 = format.format(date);
                System.out.println(format1);
                String dayr = day.format(date);
                viewHolder.tvDay.setText(Utils.getDayBasedonString(dayr));
                String monthFromInt = Utils.getMonthFromInt(storiesModelList.get(position).getDate().getMonth());
                viewHolder.tvDate.setText(monthFromInt + "," + format.format(date));
            } catch (Exception e) {
                Utils.reportException(e);
            }
            // A null list and an empty list are both shown as empty, with the grid hidden.
            if (storiesModelList.get(position).getList() != null) {
                if (storiesModelList.get(position).getList().isEmpty()) {
                    viewHolder.tvEmpty.setVisibility(View.VISIBLE);
                    viewHolder.recyclerGrid.setVisibility(View.GONE);
                } else {
                    viewHolder.tvEmpty.setVisibility(View.GONE);
                    viewHolder.recyclerGrid.setVisibility(View.VISIBLE);
                    // A new grid adapter is built on each bind. It receives the tvDate text set in
                    // the try block above, so that block must run first.
                    viewHolder.recyclerGrid.setAdapter(new MyStoriesItemGridAdapter(activity, storiesModelList.get(position).getList(),
                            viewHolder.tvDate.getText().toString().trim()));
                }
            } else {
                viewHolder.tvEmpty.setVisibility(View.VISIBLE);
                viewHolder.recyclerGrid.setVisibility(View.GONE);
            }
            setupProfileImage(viewHolder.mystoryImg);
        }
    }

    @Override
    public int getItemCount() {
        return storiesModelList.size();
    }

    /**
     * The cast to Serializable fails at runtime unless the list's actual class is serializable.
     * The file is stored in the singleton before startActivity so the viewer can read it.
     */
    public void imgMessageAction(DBFile ravnFile, String date, List<DBMessage> list) {
        Intent intent = new Intent(activity, FullScreenImageActivity.class);
        intent.putExtra("name", ravnFile.getFolder());
        intent.putExtra("isStories", 1);
        intent.putExtra("day", date);
        Bundle args = new Bundle();
        args.putSerializable("list", (Serializable) list);
        intent.putExtras(args);
        DBFileLatestInstance.getInstance().setDBFile(ravnFile);
        activity.startActivity(intent);
    }

    /**
     * The user id serves as both id and user name. A DBRavnUser is created and saved when none
     * exists, then flagged as current before the profile image is set.
     */
    private void setupProfileImage(ImageView imageView) {
        String myUserId = AppController.getInstance().getMyUserId();
        String myUserName = myUserId;
        DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(myUserName);

        if (ravnUser == null) {
            ravnUser = new DBRavnUser(myUserId, myUserName);
            ravnUser.save();
        }
        ravnUser.setIsCurrentUser(true);
        ImageUtils.setProfileImage(activity, imageView, ravnUser, Constants.ProfileImageSize.SMALL);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so holders are never reused
        // across positions.
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvEmpty;
        private final RecyclerView recyclerGrid;
        private final ImageView mystoryImg;
        private final TextView tvDay;
        private final TextView tvDate;

        public ViewHolder(View itemView) {
            super(itemView);
            recyclerGrid = itemView.findViewById(R.id.recyclerGrid);
            tvEmpty = itemView.findViewById(R.id.tvEmpty);
            mystoryImg = itemView.findViewById(R.id.mystoryImg);
            tvDay = itemView.findViewById(R.id.tvDay);
            tvDate = itemView.findViewById(R.id.tvDate);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerGrid.setLayoutManager(layoutManager);
            // getAdapterPosition picks the row's current model. A null or empty list, or a missing
            // DBFile for the first message, ends the tap without opening anything.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<DBMessage> list = storiesModelList.get(getAdapterPosition()).getList();
                    if (list == null || list.isEmpty()) {
                        return;
                    }
                    DBFile ravnFile = DBFile.findById(DBFile.class,
                            Long.valueOf(list.get(0).getFileId()));
                    if (ravnFile == null) {
                        return;
                    }
                    imgMessageAction(ravnFile, tvDate.getText().toString().trim(), list);
                }
            });

            recyclerGrid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DBFile ravnFile = DBFile.findById(DBFile.class,
                            Long.valueOf(storiesModelList.get(getAdapterPosition()).getList().get(0).getFileId()));
                    imgMessageAction(ravnFile, tvDate.getText().toString().trim(),
                            storiesModelList.get(getAdapterPosition()).getList());
                }
            });
        }
    }
}
