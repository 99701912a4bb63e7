/*
 * Fills a ListView of search results in which each entry is a user or a group, showing a name, a
 * type icon and a circular profile picture. For each row getView first draws a letter avatar, then
 * checks the stored encrypted-image record. Depending on that record it shows the cached picture,
 * keeps the avatar, or marks the record as Downloading and starts DownloadS3UserImageService or
 * DownloadS3GroupProfileImageService. Tapping a row reports the user's phone number or the group
 * ID to the hosting context through Selected: at once when from is "home", otherwise after a
 * yes/no share dialog. The context passed in must therefore implement Selected.
 */
package com.app.rcn.views.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.rcn.R;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.DownloadS3GroupProfileImageService;
import com.app.rcn.handler.DownloadS3UserImageService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.SearchContentActivity;
import com.app.rcn.views.customview.CustomTextViewAileronBold;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

public class SearchedItemAdapter extends BaseAdapter {
    private Context mContext;
    private List<SearchContentActivity.SearchedItem> itemList;
    /**
     * The constructor casts the context to Selected, so a context that doesn't implement the
     * interface makes construction throw ClassCastException.
     */
    private Selected mSelected;
    /**
     * Only the value "home" is checked; it makes a tap select at once instead of asking first.
     */
    private String from;

    public SearchedItemAdapter(Context context, List<SearchContentActivity.SearchedItem> list, String from) {
        mContext = context;
        itemList = list;
        mSelected = (Selected) context;
        this.from = from;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public SearchContentActivity.SearchedItem getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row IDs are just positions, so they shift whenever the list changes.
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        Bitmap drawable = null;

        // A row is inflated only when the ListView has none to reuse; its holder rides in the
        // view's tag so that reused rows skip findViewById.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_searched_content, null);
            holder.imgProfile = (CircleImageView) view.findViewById(R.id.profile_pic);
            holder.imgType = (ImageView) view.findViewById(R.id.ivType);
            holder.txtName = (CustomTextViewAileronBold) view.findViewById(R.id.tvFriendName);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A row is a user row when getRavnUser() is non-null; every other row is treated as a
        // group row, even when its group is null too.
        if (getItem(position).getRavnUser() != null) {
            final DBRavnUser user = getItem(position).getRavnUser();
            holder.txtName.setText(user.getName());
            holder.imgType.setImageResource(R.drawable.user);

            String displayName = user.getName();
            // Only names longer than one character get a letter avatar, e.g. "alice" gives "A". A
            // one-letter name leaves drawable null, so the row is cleared unless a stored image is set.
            if (displayName != null && displayName.length() > 1) {
                displayName = displayName.substring(0, 1).toUpperCase();
                drawable = Utils.addBorderToCircularBitmap(Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50, displayName), 2, Color.parseColor("#6A23A8"));
            }
            // Set before the record lookup so a recycled row doesn't keep the previous entry's
            // picture.
            holder.imgProfile.setImageBitmap(drawable);
            // The record is keyed by the user's phone number plus a fixed suffix, the same key
            // used below when marking and requesting downloads.
            DBEncryptedProfileImage encryptProfileImage = DBEncryptedProfileImage.findFileByJID(user.getPhoneNumber() + "@203.0.113.10");

            if (encryptProfileImage != null) {
                // A non-empty thumb path is either a status word (Failed, Downloading) or a file
                // path; an empty one means no thumbnail has been fetched yet.
                if (!TextUtils.isEmpty(encryptProfileImage.getThumbPath())) {
                    // After a failed download the image data on the user record is used if there
                    // is any, else the letter avatar.
                    if (encryptProfileImage.getThumbPath().equalsIgnoreCase("Failed")) {
                        if (!user.isEmptyProfileImageData()) {
                            ImageUtils.setProfileImage(mContext, holder.imgProfile, user);
                        } else if (drawable != null) {
                            holder.imgProfile.setImageBitmap(drawable);
                        }
                    } else if (encryptProfileImage.getThumbPath().equalsIgnoreCase("Downloading")) {
                        if (drawable != null) {
                            holder.imgProfile.setImageBitmap(drawable);
                        }
                    } else {
                        File f = new File(encryptProfileImage.getThumbPath());
                        if (f.exists()) {
                            // The file's existence only gates the lookup; the bitmap itself comes
                            // from the image loader's cache, keyed by the record's JID.
                            Bitmap bitmap = AppController.getInstance().getImageLoaderService().loadImageFromCache(encryptProfileImage.getjID(), false);
                            holder.imgProfile.setImageBitmap(bitmap);

                        } else {
                            // A download starts only when no encrypted file is recorded or the
                            // path reads Paused; otherwise the row keeps the letter avatar.
                            if (TextUtils.isEmpty(encryptProfileImage.getEncryptedFilePath()) ||
                                    encryptProfileImage.getThumbPath().equalsIgnoreCase("Paused")) {

                                // Marking both paths Downloading before starting the service makes
                                // later binds of this row take the Downloading branch instead of
                                // requesting again.
                                DBEncryptedProfileImage.updateImagePaths(user.getPhoneNumber() + "@203.0.113.10", "Downloading", "Downloading");

                                Intent userImageIntent = new Intent(mContext, DownloadS3UserImageService.class);
                                // split takes a regular expression, so its dot matches any
                                // character. For "/files/123.jpg.enc" the part before ".enc" is
                                // "/files/123.jpg", and the filename extra becomes "123.jpg".
                                userImageIntent.putExtra("filename", new File(encryptProfileImage.getThumbPath().split(".enc")[0]).getName());
                                userImageIntent.putExtra("jid", user.getPhoneNumber() + "@203.0.113.10");
                                userImageIntent.putExtra("userid", user.getPhoneNumber());
                                userImageIntent.putExtra("number", user.getPhoneNumber());
                                userImageIntent.putExtra("isGroup", false);
                                userImageIntent.putExtra("isStory", false);
                                userImageIntent.putExtra("isProfileImage", true);
                                userImageIntent.putExtra("encryptFileExists", false);
                                // Unlike the request made when there is no thumb path, this one
                                // tells the service that a thumbnail file exists.
                                userImageIntent.putExtra("thumbFileExists", true);

                                mContext.startService(userImageIntent);
                            }
                        }
                    }
                } else {
                    // With no thumb path, the file name is built from the phone number, e.g. "123"
                    // gives "123.jpg".
                    if (TextUtils.isEmpty(encryptProfileImage.getEncryptedFilePath()) ||
                            "Paused".equalsIgnoreCase(encryptProfileImage.getThumbPath())) {
                        DBEncryptedProfileImage.updateImagePaths(user.getPhoneNumber() + "@203.0.113.10", "Downloading", "Downloading");
                        Intent userImageIntent = new Intent(mContext, DownloadS3UserImageService.class);
                        userImageIntent.putExtra("filename", user.getPhoneNumber() + ".jpg");
                        userImageIntent.putExtra("jid", user.getPhoneNumber() + "@203.0.113.10");
                        userImageIntent.putExtra("userid", user.getPhoneNumber());
                        userImageIntent.putExtra("number", user.getPhoneNumber());
                        userImageIntent.putExtra("isGroup", false);
                        userImageIntent.putExtra("isStory", false);
                        userImageIntent.putExtra("isProfileImage", true);
                        userImageIntent.putExtra("encryptFileExists", false);
                        mContext.startService(userImageIntent);
                    }
                }
            } else {
                // With no stored record, image data on the user record is used if present; this
                // branch never starts a download.
                if (!user.isEmptyProfileImageData()) {
                    ImageUtils.setProfileImage(mContext, holder.imgProfile, user);
                } else if (drawable != null) {
                    holder.imgProfile.setImageBitmap(drawable);
                }
            }
            // Captured for the listener, which reads the name from the bound text view at tap
            // time.
            final ViewHolder finalHolder = holder;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In "home" mode the tap selects the phone number at once with isGroup false;
                    // otherwise the share dialog asks first.
                    if (from.equals("home"))
                        mSelected.selected(user.getPhoneNumber(), false);
                    else
                        showShareDialog(mContext, finalHolder.txtName.getText().toString(), user.getPhoneNumber(), false);
                }
            });

        } else {
            // When the group is null, this row's views are left as they are and the tap listener
            // below does nothing.
            final DBGroupInfo group = getItem(position).getRavnGroup();
            if (group != null) {
                holder.txtName.setText(group.getName());
                holder.imgType.setImageResource(R.drawable.new_group);

                // The avatar text is the name's first letter, e.g. "team" gives "T"; a null or
                // empty name passes the whole string "No Name Group" instead.
                String displayName = null;
                if (!TextUtils.isEmpty(group.getName()))
                    displayName = group.getName().substring(0, 1).toUpperCase();
                else
                    displayName = "No Name Group";


                drawable = Utils.addBorderToCircularBitmap(Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50, displayName), 2, Color.parseColor("#6A23A8"));
                holder.imgProfile.setImageBitmap(drawable);

                // Group images are tracked in DBFileEncrypt by group ID, and here the encrypted
                // file path, not a thumb path, carries the status words.
                DBFileEncrypt encryptProfileImage = DBFileEncrypt.findMessageById(group.getGroupId());

                if (encryptProfileImage != null) {

                    if (!TextUtils.isEmpty(encryptProfileImage.getEncryptedFilePath())) {
                        if (encryptProfileImage.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                            if (drawable != null) {
                                holder.imgProfile.setImageBitmap(drawable);
                            }
                        } else if (encryptProfileImage.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {

                            if (drawable != null) {
                                holder.imgProfile.setImageBitmap(drawable);
                            }
                        } else {

                            File f = new File(encryptProfileImage.getEncryptedFilePath());
                            if (f.exists()) {
                                // The cache key is the record's numeric ID as text, with the group
                                // flag set.
                                Bitmap bitmap = AppController.getInstance().getImageLoaderService().loadImageFromCache(String.valueOf(encryptProfileImage.getId()), true);
                                holder.imgProfile.setImageBitmap(bitmap);
                            } else {

                                Intent groupImageIntent = new Intent(mContext, DownloadS3GroupProfileImageService.class);
                                // The ".enc" ending is split off the file name, e.g.
                                // "GP_42.jpg.enc" gives "GP_42.jpg".
                                groupImageIntent.putExtra("filename", f.getName().split(".enc")[0]);

                                // The message_id extra's type depends on its value: an all-digit
                                // ID such as "1024" is sent as the long 1024, anything else as a
                                // String. A digit string beyond the long range makes
                                // Long.parseLong throw NumberFormatException.
                                if (TextUtils.isDigitsOnly(encryptProfileImage.getMessageID())) {
                                    groupImageIntent.putExtra("message_id", Long.parseLong(encryptProfileImage.getMessageID()));
                                } else {
                                    groupImageIntent.putExtra("message_id", encryptProfileImage.getMessageID());
                                }

                                groupImageIntent.putExtra("isGroup", true);
                                groupImageIntent.putExtra("isStory", false);
                                groupImageIntent.putExtra("encryptFileExists", true);
                                mContext.startService(groupImageIntent);
                            }
                        }
                    } else {

                        // Marked Downloading first so later binds show the avatar instead of
                        // requesting again; in this branch a request is always started.
                        DBFileEncrypt.updateImagePaths(group.getGroupId(), "Downloading", "Downloading");

                        // The value from getImageUpdateTime is used as a path or URL here, and
                        // only its last segment is sent as the filename.
                        if (group.getImageUpdateTime() != null) {
                            File f = new File(group.getImageUpdateTime());

                            Intent groupImageIntent = new Intent(mContext, DownloadS3GroupProfileImageService.class);
                            groupImageIntent.putExtra("filename", new File(group.getImageUpdateTime()).getName());

                            if (TextUtils.isDigitsOnly(group.getGroupId())) {
                                groupImageIntent.putExtra("message_id", Long.parseLong(group.getGroupId()));
                            } else {
                                groupImageIntent.putExtra("message_id", group.getGroupId());
                            }

                            groupImageIntent.putExtra("isGroup", true);
                            groupImageIntent.putExtra("isStory", false);
                            groupImageIntent.putExtra("encryptFileExists", false);
                            mContext.startService(groupImageIntent);

                        } else {

                            // With no stored location, one is built from the s3_endpoint string
                            // resource and the group ID and saved on the group before the request;
                            // for group 42 the file name is "GP_42.jpg".
                            DBGroupInfo.updateGroupImageUpdateTime(group.getGroupId(), mContext.getString(R.string.s3_endpoint) + "/example-bucket/GP_" + group.getGroupId() + ".jpg");

                            Intent groupImageIntent = new Intent(mContext, DownloadS3GroupProfileImageService.class);
                            groupImageIntent.putExtra("filename", "GP_" + group.getGroupId() + ".jpg");

                            if (TextUtils.isDigitsOnly(group.getGroupId())) {
                                groupImageIntent.putExtra("message_id", Long.parseLong(group.getGroupId()));
                            } else {
                                groupImageIntent.putExtra("message_id", group.getGroupId());
                            }

                            groupImageIntent.putExtra("isGroup", true);
                            groupImageIntent.putExtra("isStory", false);
                            groupImageIntent.putExtra("encryptFileExists", false);
                            mContext.startService(groupImageIntent);

                        }

                    }
                } else {
                    // A group with no DBFileEncrypt record keeps the letter avatar and starts no
                    // download.
                    if (drawable != null) {
                        holder.imgProfile.setImageBitmap(drawable);
                    }
                }
            }

            final ViewHolder finalHolder = holder;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on a null group are ignored; otherwise the group ID is passed with
                    // isGroup true.
                    if (group != null) {
                        if (from.equals("home"))
                            mSelected.selected(group.getGroupId(), true);
                        else
                            showShareDialog(mContext, finalHolder.txtName.getText().toString(), group.getGroupId(), true);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Confirms sharing with the named user or group. Only Yes forwards the ID and flag to
     * Selected, and each button dismisses the dialog. The phoneNumber parameter carries a group ID
     * when isGroup is true.
     */
    private void showShareDialog(Context context, String name, final String phoneNumber, final boolean isGroup) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(context.getString(R.string.are_you_sure));
        alertDialog.setMessage(context.getString(R.string.do_you_want_to_share_content) + " " + name);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                mSelected.selected(phoneNumber, isGroup);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Implemented by the hosting context. id is a phone number for users or a group ID for groups,
     * and isGroup tells them apart.
     */
    public interface Selected {
        void selected(String id, boolean isGroup);
    }

    /**
     * View cache for one row, stored in the row's tag.
     */
    private class ViewHolder {
        CircleImageView imgProfile;
        ImageView imgType;
        CustomTextViewAileronBold txtName;
    }
}
