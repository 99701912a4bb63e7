/*
 * Binds a list of users to contact rows for choosing group members. Each row shows a name, number,
 * selection checkbox and round avatar. The avatar comes from the user's stored profile image, a
 * cached thumbnail, or a one-letter placeholder circle. Which one is used depends on the state
 * kept in the user's DBEncryptedProfileImage record. When no usable thumbnail is on disk, getView
 * marks the record as downloading and starts DownloadS3UserImageService, so the row can pick up
 * the image on a later bind.
 */
package com.app.rcn.views.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.DownloadS3UserImageService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

public class GroupMembersAdapter extends BaseAdapter {

    /**
     * Rows are read from this list by position, and each item must be a DBRavnUser, because
     * getView casts it.
     */
    private List<IBinder> chattedUsers;
    private Context context;

    public List<IBinder> getChattedUsers() {
        return chattedUsers;
    }

    public void setChattedUsers(List<IBinder> chattedUsers) {
        this.chattedUsers = chattedUsers;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public GroupMembersAdapter(List<IBinder> chattedUsers, Context context) {
        setChattedUsers(chattedUsers);
        setContext(context);
    }

    @Override
    public int getCount() {
        return chattedUsers.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return chattedUsers.get(position);
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        Bitmap bitmap = null;
        String firstName = "";

        // A new row is inflated only when there is no recycled view. Child lookups are cached in a
        // ViewHolder stored as the view's tag, so recycled rows skip findViewById.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.contact_item, null, true);
            holder = new ViewHolder();

            holder.userImage = (CircleImageView) view.findViewById(R.id.userImage);
            holder.tvName = (TextView) view.findViewById(R.id.txtMyContactProfileName);
            holder.checked = (CheckBox) view.findViewById(R.id.cbChecked);
            holder.tvNumber = (TextView) view.findViewById(R.id.txtMyContactProfileNumber);
            holder.sectionHeader = (TextView) view.findViewById(R.id.list_item_section);
            holder.list_item_section_layout = (RelativeLayout) view.findViewById(R.id.list_item_section_layout);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }


        // This layout also serves sectioned contact lists, so the section header is hidden on
        // every bind.
        holder.list_item_section_layout.setVisibility(View.GONE);

        final DBRavnUser entry = (DBRavnUser) chattedUsers.get(position);
        String number = entry.getPhoneNumber();
        String groupName;
        // The display name falls back to the phone number when the name is null or empty.
        if (entry.getName() != null && entry.getName().length() > 0) {
            groupName = entry.getName();
        } else {
            groupName = entry.getPhoneNumber();
        }
        // Only labels of two or more characters get a placeholder. For example, "alice" gives the
        // letter "A" drawn on a filled circle with a border, while a one-character label leaves
        // bitmap null.
        if (groupName.length() > 1) {
            firstName = groupName.substring(0, 1);
            firstName = firstName.toUpperCase();
            bitmap = Utils.addBorderToCircularBitmap(Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50, firstName), 2, Color.parseColor("#6A23A8"));
        }
        // The profile image record is keyed by the phone number joined to a fixed server suffix,
        // and the same jid is passed to the download service.
        String jid = entry.getPhoneNumber() + "@203.0.113.10";

        DBEncryptedProfileImage encryptedProfileImage = DBEncryptedProfileImage.findFileByJID(jid);
        if (encryptedProfileImage != null) {
            // The thumb path holds either a file path or a status word: "Failed", "Downloading" or
            // "Paused". An empty value means no thumbnail has been fetched yet.
            if (!TextUtils.isEmpty(encryptedProfileImage.getThumbPath())) {
                // After a failed download, the profile image data stored on the user is preferred,
                // then the letter placeholder.
                if (encryptedProfileImage.getThumbPath().equalsIgnoreCase("Failed")) {
                    if (!entry.isEmptyProfileImageData()) {
                        ImageUtils.setProfileImage(context, holder.userImage, entry);
                    } else if (bitmap != null) {
                        holder.userImage.setImageBitmap(bitmap);
                    }
                } else if (encryptedProfileImage.getThumbPath().equalsIgnoreCase("Downloading")) {
                    if (bitmap != null) {
                        holder.userImage.setImageBitmap(bitmap);
                    }
                } else {
                    // Any other value, including "Paused", is treated as a file path. "Paused"
                    // normally names no existing file, so it falls through to the restart branch
                    // below.
                    File thumbFile = new File(encryptedProfileImage.getThumbPath());
                    if (thumbFile.exists()) {

                        // The bitmap is loaded from the image loader's cache by the record's jID
                        // rather than decoded from thumbFile.
                        Bitmap bm = AppController.getInstance().getImageLoaderService().loadImageFromCache(encryptedProfileImage.getjID(), false);

                        holder.userImage.setImageBitmap(bm);

                    } else {
                        holder.userImage.setImageBitmap(bitmap);
                        // A download starts only when no encrypted file path is recorded or the
                        // previous download was paused.
                        if (TextUtils.isEmpty(encryptedProfileImage.getEncryptedFilePath()) || encryptedProfileImage.getThumbPath().equalsIgnoreCase("Paused")) {
                            // Both paths are set to "Downloading" before the service starts, so
                            // later binds of this row take the Downloading branch instead of
                            // starting another download.
                            DBEncryptedProfileImage.updateImagePaths(jid, "Downloading", "Downloading");

                            Intent intent = new Intent(context, DownloadS3UserImageService.class);
                            // After a pause, the file name is the phone number plus ".jpg".
                            // Otherwise it is the thumbnail's name with the encrypted suffix
                            // removed. For example, "/dir/555.jpg.enc" splits to "/dir/555.jpg",
                            // whose name is "555.jpg". split takes a regex, so the dot matches any
                            // character.
                            intent.putExtra("filename", encryptedProfileImage.getThumbPath().equalsIgnoreCase("Paused") ? entry.getPhoneNumber() + ".jpg" : new File(encryptedProfileImage.getThumbPath().split(".enc")[0]).getName());
                            intent.putExtra("jid", jid);
                            intent.putExtra("userid", entry.getPhoneNumber());
                            intent.putExtra("number", entry.getPhoneNumber());
                            intent.putExtra("isGroup", false);
                            intent.putExtra("isStory", false);
                            intent.putExtra("isProfileImage", true);
                            intent.putExtra("encryptFileExists", false);
                            context.startService(intent);
                        }
                    }
                }
            } else {
                // With no thumbnail recorded, the placeholder is shown and a download is requested
                // under the phone number plus ".jpg".
                holder.userImage.setImageBitmap(bitmap);
                if (TextUtils.isEmpty(encryptedProfileImage.getEncryptedFilePath()) || "Paused".equalsIgnoreCase(encryptedProfileImage.getThumbPath())) {
                    DBEncryptedProfileImage.updateImagePaths(jid, "Downloading", "Downloading");
                    Intent intent = new Intent(context, DownloadS3UserImageService.class);
                    intent.putExtra("filename", entry.getPhoneNumber() + ".jpg");
                    intent.putExtra("jid", jid);
                    intent.putExtra("userid", entry.getPhoneNumber());
                    intent.putExtra("number", entry.getPhoneNumber());
                    intent.putExtra("isGroup", false);
                    intent.putExtra("isStory", false);
                    intent.putExtra("isProfileImage", true);
                    intent.putExtra("encryptFileExists", false);
                    context.startService(intent);
                }
            }
        } else {
            // Without a profile image record, no download is started, and only the user's stored
            // image data or the placeholder is used.
            if (!entry.isEmptyProfileImageData()) {
                ImageUtils.setProfileImage(context, holder.userImage, entry);
            } else if (bitmap != null) {
                holder.userImage.setImageBitmap(bitmap);
            }
        }

        holder.tvName.setText(groupName);
        holder.tvNumber.setText(number);
        holder.checked.setVisibility(View.VISIBLE);
        // The checkbox is always visible and mirrors the entry's selected flag. Reset on every
        // bind so recycled rows don't keep another user's state.
        holder.checked.setChecked(entry.isSelected());
        return view;
    }

    /**
     * Child views of one contact row, found once at inflation and reused through the view tag.
     */
    public class ViewHolder {

        public CircleImageView userImage;
        public TextView tvName;
        public TextView tvNumber;
        public CheckBox checked;
        public TextView sectionHeader;
        public RelativeLayout list_item_section_layout;
    }

}
