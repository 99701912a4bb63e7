/*
 * Keeps an ordered list of chosen users with no duplicates and draws each one as a row with an
 * avatar, a name and a remove icon. addUser appends a user only if the list does not already
 * contain it, and both removeUser methods update the list and notify the RecyclerView. When a row
 * is bound, the avatar comes from the encrypted profile image record found by phone number plus a
 * fixed suffix. It can be a cached thumbnail, the user's stored profile image, a one-letter
 * placeholder, or a download started through DownloadS3UserImageService. Tapping the remove icon
 * reports the user to the listener and then drops the row.
 */
package com.app.rcn.views.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.DownloadS3UserImageService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

public class SelectedUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Starts empty and changes only through addUser and the two removeUser methods.
     */
    private ArrayList<DBRavnUser> users = new ArrayList<>();
    private onClickListeners onClickListeners;

    public SelectedUsersAdapter(Context context, onClickListeners onClickListeners) {
        this.context = context;
        this.onClickListeners = onClickListeners;
    }

    /**
     * Matches by equals, and the index is not known, so every row is redrawn. An absent user
     * leaves the list unchanged but still triggers a full redraw.
     */
    public void removeUser(DBRavnUser users) {
        this.users.remove(users);
        notifyDataSetChanged();
    }

    public void addUser(DBRavnUser items) {
        // The index is read before the duplicate check and equals the list size, so the insert
        // always appends. With 3 users, the new one goes in at index 3 and notifyItemInserted(3)
        // animates just that row.
        int position = users.size();
        if (!users.contains(items)) {
            users.add(position, items);
            notifyItemInserted(position);
        }
    }

    /**
     * The position must be in range, or the list throws. The call is used by the remove icon with
     * a position read at click time.
     */
    public void removeUser(int position) {
        users.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.selected_users, parent, false);
        return new ItemViewHolder(inflate);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        CircleImageView userImage;
        TextView userName;
        ImageView crossImage;

        public ItemViewHolder(View itemView) {
            super(itemView);
            userImage = itemView.findViewById(R.id.userImage);
            userName = itemView.findViewById(R.id.userName);
            crossImage = itemView.findViewById(R.id.crossImage);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final DBRavnUser items = users.get(position);
        final ItemViewHolder itemView = (ItemViewHolder) holder;
        // Holds the phone number, not a name. Its first character becomes the placeholder letter,
        // so "12345" gives a circle showing "1". A number of one character or fewer leaves
        // defaultBitmap null, and the placeholder branches below then set nothing.
        String receiverFirstName = items.getPhoneNumber();
        Bitmap defaultBitmap = null;

        if (receiverFirstName.length() > 1) {
            receiverFirstName = receiverFirstName.substring(0, 1).toUpperCase();
            defaultBitmap = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"),
                    50, receiverFirstName);
            defaultBitmap = Utils.addBorderToCircularBitmap(defaultBitmap, 2, Color.parseColor("#6A23A8"));
        }

        // The record is keyed by phone number plus a fixed suffix. Null means no record exists,
        // and the last else branch handles that case.
        DBEncryptedProfileImage fileByJID = DBEncryptedProfileImage.findFileByJID(items.getPhoneNumber() + "@203.0.113.10");
        if (fileByJID != null) {
            if (!TextUtils.isEmpty(fileByJID.getThumbPath())) {
                // The thumb path doubles as a status marker. It holds "Failed", "Downloading" or
                // "Paused", or else a real file path.
                if (fileByJID.getThumbPath().equalsIgnoreCase("Failed")) {
                    if (!items.isEmptyProfileImageData())
                        ImageUtils.setProfileImage(context, itemView.userImage, items);
                    else if (defaultBitmap != null)
                        itemView.userImage.setImageBitmap(defaultBitmap);
                } else if (fileByJID.getThumbPath().equalsIgnoreCase("Downloading")) {
                    if (defaultBitmap != null)
                        itemView.userImage.setImageBitmap(defaultBitmap);
                } else {
                    // Any other value is treated as a file path. If the file exists, the bitmap is
                    // taken from the image loader's cache by the record's jid.
                    if (new File(fileByJID.getThumbPath()).exists()) {
                        Bitmap uploadedImage = AppController.getInstance().getImageLoaderService().
                                loadImageFromCache(fileByJID.getjID(), false);
                        itemView.userImage.setImageBitmap(uploadedImage);
                    } else {
                        // A download starts only when there is no encrypted path or the status is
                        // "Paused". The record is marked "Downloading" first, so later binds show
                        // the placeholder instead of starting a second download.
                        if (TextUtils.isEmpty(fileByJID.getEncryptedFilePath()) || fileByJID.getThumbPath().equalsIgnoreCase("Paused")) {
                            DBEncryptedProfileImage.updateImagePaths(items.getPhoneNumber() + "@203.0.113.10", "Downloading", "Downloading");
                            Intent intent = new Intent(context, DownloadS3UserImageService.class);
                            // The file name is the part of the thumb path before ".enc", with its
                            // directories removed.
                            intent.putExtra("filename", new File(fileByJID.getThumbPath().split(".enc")[0]).getName());
                            intent.putExtra("jid", items.getPhoneNumber() + "@203.0.113.10");
                            intent.putExtra("userid", items.getPhoneNumber());
                            intent.putExtra("number", items.getPhoneNumber());
                            intent.putExtra("isGroup", false);
                            intent.putExtra("isStory", false);
                            intent.putExtra("isProfileImage", true);
                            intent.putExtra("encryptFileExists", false);
                            context.startService(intent);
                        }
                    }
                }
            } else {
                // There is no thumb path at all, so the file name sent to the service is the phone
                // number plus ".jpg".
                if (TextUtils.isEmpty(fileByJID.getEncryptedFilePath()) || "Paused".equalsIgnoreCase(fileByJID.getThumbPath())) {
                    DBEncryptedProfileImage.updateImagePaths(items.getPhoneNumber() + "@203.0.113.10", "Downloading", "Downloading");
                    Intent intent = new Intent(context, DownloadS3UserImageService.class);
                    intent.putExtra("filename", items.getPhoneNumber() + ".jpg");
                    intent.putExtra("jid", items.getPhoneNumber() + "@203.0.113.10");
                    intent.putExtra("userid", items.getPhoneNumber());
                    intent.putExtra("number", items.getPhoneNumber());
                    intent.putExtra("isGroup", false);
                    intent.putExtra("isStory", false);
                    intent.putExtra("isProfileImage", true);
                    intent.putExtra("encryptFileExists", false);
                    context.startService(intent);
                }
            }
        } else {
            // With no record, the stored image data is used if present, otherwise the placeholder.
            // If neither exists, the view keeps its current image.
            if (!items.isEmptyProfileImageData())
                ImageUtils.setProfileImage(context, itemView.userImage, items);
            else if (defaultBitmap != null)
                itemView.userImage.setImageBitmap(defaultBitmap);
        }

        itemView.userName.setText(items.getName());
        itemView.crossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, because earlier removals
                // shift rows. NO_POSITION means the row is already leaving the list, so the click
                // is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // The listener runs before the removal, while users.get(pos) still returns the
                // clicked user.
                onClickListeners.onRemove(users.get(pos));
                removeUser(pos);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView only reuses a holder for a row at
        // the same index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Only onRemove(DBRavnUser) is called from this adapter.
     */
    public interface onClickListeners {
        void onRemove(DBRavnUser items);

        void onRemove(int pos);
    }

}
