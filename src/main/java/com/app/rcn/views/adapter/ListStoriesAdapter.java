/*
 * Shows one row per story author, with name, relative time and a thumbnail of their latest story.
 * The adapter is built for either viewed or unviewed stories, and isViewed picks which latest
 * message is read. Tapping a row passes the author's phone number and that flag to the owning
 * fragment through CallBackStoryClick.
 */
package com.app.rcn.views.adapter;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.IBinder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import org.ocpsoft.prettytime.PrettyTime;

public class ListStoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {


    /**
     * Items that are not DBRavnUser are kept in the list but get no binding and no click callback.
     */
    private final ArrayList<IBinder> friendsStories;
    private final boolean isViewed;
    private CallBackStoryClick callBackStoryClick;

    public ListStoriesAdapter(Fragment fragment,ArrayList<IBinder> stories, boolean isViewed){
        // The fragment must implement CallBackStoryClick, or this cast throws ClassCastException.
        this.callBackStoryClick = (CallBackStoryClick)fragment;
        this.friendsStories = stories;
        this.isViewed = isViewed;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item is inflated with no parent, so layout params from the item's root are not
        // applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_story_item,null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        final IBinder type = friendsStories.get(position);
        if (type instanceof DBRavnUser){
            final DBRavnUser ravnUser = (DBRavnUser) type;
            viewHolder.tvTitle.setText(ravnUser.getName());
            PrettyTime prettyTime = new PrettyTime();
            String timeFormat = prettyTime.format(ravnUser.getDate());
            // PrettyTime renders dates just ahead of the current time as "moments from now", and
            // those are shown as "Just now". Other dates use the PrettyTime text as is.
            if(prettyTime.format(ravnUser.getDate()).equals("moments from now") ||
                    prettyTime.format(ravnUser.getDate()).contains("moments from now")){
                viewHolder.tvTime.setText("Just now");
            }else
            {
                viewHolder.tvTime.setText(prettyTime.format(ravnUser.getDate()));
            }
            DBMessage dbMessage;
            // The same author's thumbnail comes from their latest viewed story or their latest
            // story, matching the list this adapter serves.
            if (isViewed){
                dbMessage = DBMessage.lastStoryMessageViewed(ravnUser.getPhoneNumber());
            }else{
                dbMessage = DBMessage.lastStoryMessage(ravnUser.getPhoneNumber());
            }
            if (dbMessage != null){
                // No thumbnail is set when the author has no story message or its file record is
                // missing.
                DBFile dbFile = DBFile.findById(DBFile.class, Long.valueOf(dbMessage.getFileId()));
                if (dbFile != null){
                    // The source is chosen in this order: a file name that is a path under "/data"
                    // is loaded by path, then unencrypted bytes, then stored image bytes. Last
                    // comes the name as a path, which clears the image when empty.
                    if(dbFile.getName() != null && !dbFile.getName().isEmpty() && dbFile.getName().startsWith("/data")){
                        String path = dbFile.getName();
                        setUpImage(viewHolder.mystoryImg, path);
                    }else if(dbFile.getUnencryptedData() != null && dbFile.getUnencryptedData().length > 0){
                        setUpImage(viewHolder.mystoryImg, dbFile.getUnencryptedData());
                    }else if(!dbFile.isImageDataEmpty() &&dbFile.getImageData().length > 0){
                        setUpImage(viewHolder.mystoryImg, dbFile.getImageData());
                    }else {
                        String path = dbFile.getName();
                        setUpImage(viewHolder.mystoryImg, path);
                    }
                }
            }
        }
    }

    /**
     * The whole byte array is decoded. Null input leaves the image unchanged.
     */
    private void setUpImage(ImageView image, byte[] imageData) {

        if (imageData == null) return;
        image.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));

    }

    /**
     * A non-empty path is loaded through Glide, center-cropped and cached on disk, with a
     * placeholder shown while loading. An empty path clears the image.
     */
    private void setUpImage(ImageView image,String imagePath) {

        if (!TextUtils.isEmpty(imagePath)) {
            // ImageView.getMaxHeight exists only from API 16, so the minimum height is raised to
            // the maximum only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                image.setMinimumHeight(image.getMaxHeight());
            }
            RavnGlide.with(image.getContext())
                    .asBitmap()
                    .load(imagePath)
                    .centerCrop()
                    .placeholder(R.drawable.korrax_place_holder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(image);
        } else {
            image.setImageDrawable(null);

        }
    }

    @Override
    public int getItemCount() {
        return friendsStories.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        /*
         * widgets
         * */
        private final ImageView mystoryImg;
        private final TextView tvTitle;
        private final TextView tvTime;

        public ViewHolder(View view) {
            super(view);
            mystoryImg = (ImageView) view.findViewById(R.id.mystoryImg);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only DBRavnUser items report a story click; other items are ignored.
                    final IBinder item = friendsStories.get(getAdapterPosition());
                    if (!(item instanceof DBRavnUser)) return;
                    final DBRavnUser ravnUser = (DBRavnUser) item;
                    // The callback receives the author's phone number and this adapter's viewed
                    // flag.
                    callBackStoryClick.onClickStory(ravnUser.getPhoneNumber(), isViewed);
                }
            });
        }
    }

    /**
     * Implemented by the fragment that hosts the list, to open the stories of the tapped author.
     */
    public interface CallBackStoryClick {
        void onClickStory(String phoneNumber, boolean isViewed);
    }
}
