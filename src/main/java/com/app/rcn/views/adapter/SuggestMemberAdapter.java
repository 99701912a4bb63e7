/*
 * Lists group members as suggestions, each with a name, an "@" tag built from the lowercased name,
 * and an avatar, and reports a tapped row to OnItemClickListner. The avatar first comes from the
 * app bitmap cache under a key built from the name and the image size. On a cache miss,
 * setupProfileImage chooses a source based on the user's stored image data and the encrypted
 * profile image record. It can decrypt a local thumbnail and load it with Picasso, decrypt an
 * encrypted file and load it with the Glide wrapper, show a letter placeholder, or mark the record
 * as "Downloading". key() also records each size it receives in sizes.
 */
package com.app.rcn.views.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.customview.CustomTextViewAvenir;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tgio.rncryptor.RNCryptorNative;

public class SuggestMemberAdapter extends RecyclerView.Adapter<SuggestMemberAdapter.Holder> {

    private static final String PREFIX_GENERIC = "generic";
    /**
     * Holds each distinct size passed to key(), and is guarded by synchronizing on the list
     * itself.
     */
    private final ArrayList<Integer> sizes = new ArrayList<>();
    private List<DBRavnUser> members;
    private Context context;
    /**
     * A member whose name equals this value gets the admin label appended.
     */
    private String groupAdmin;
    private OnItemClickListner listner;

    public SuggestMemberAdapter(Context context, List<DBRavnUser> members, String groupAdmin, OnItemClickListner listner) {
        this.context = context;
        this.members = members;
        this.listner = listner;
        this.groupAdmin = groupAdmin;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_suggested_member, parent, false));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Uses the holder's adapter position rather than the position argument; during a normal
        // bind the two are equal.
        DBRavnUser user = getItem(holder.getAdapterPosition());
        holder.name.setText(user.getName());
        // For a member "Sam" who matches groupAdmin, the text becomes "Sam (" plus the admin
        // string plus ")".
        if (!TextUtils.isEmpty(groupAdmin) &&
                user.getName().equals(groupAdmin))
            holder.name.setText(user.getName() + " (" + context.getString(R.string.admin) + ")");
        else
            holder.name.setText(user.getName());

        // "Sam Lee" becomes "@sam lee". Only lowercasing is applied.
        holder.tag.setText("@" + user.getName().toLowerCase());
        if (!TextUtils.isEmpty(user.getPhoneNumber()))
            user.getPhoneNumber().substring(0, 1).toUpperCase();

        // The dimension is truncated to an int, so 200.7 px becomes 200 and the key becomes
        // "generic_Sam Lee_200".
        Bitmap image = AppController.getInstance().getBitmapCache().
                get(key(user.getName(), (int) context.getResources().getDimension(R.dimen._200jdp)));
        if (image != null)
            holder.image.setImageBitmap(image);
        else {
            setupProfileImage(holder.image, user.getPhoneNumber());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listner.onItemClicked(user);

            }
        });
    }

    /**
     * Picks an avatar for a phone number. A null or empty number leaves the view unchanged, so a
     * recycled view keeps its previous image.
     */
    private void setupProfileImage(ImageView imageView, String number) {
        if (!TextUtils.isEmpty(number)) {

            // The number must resolve to a user, because its phone number is read without a null
            // check.
            DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(number);
            String receiverFirstName = ravnUser.getPhoneNumber();
            String nameFirstLater = "";
            Bitmap defaultBitmap = null;
            // A letter placeholder is built only for numbers longer than one character. Otherwise
            // defaultBitmap stays null for every branch below.
            if (receiverFirstName.length() > 1) {
                nameFirstLater = receiverFirstName.substring(0, 1).toUpperCase();
                defaultBitmap = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"),
                        50, nameFirstLater);
            }
            // The user has no stored image data, so the encrypted profile record is the only
            // source.
            if (ravnUser.isEmptyProfileImageData()) {
                DBEncryptedProfileImage fileByJID = DBEncryptedProfileImage.findFileByJID(number + "@203.0.113.10");
                if (fileByJID != null) {
                    if (!TextUtils.isEmpty(fileByJID.getThumbPath())) {
                        // "Failed" and "Downloading" both show the letter placeholder.
                        if (fileByJID.getThumbPath().equalsIgnoreCase("Failed")) {
                            if (defaultBitmap != null)
                                imageView.setImageBitmap(defaultBitmap);

                        } else if (fileByJID.getThumbPath().equalsIgnoreCase("Downloading")) {
                            if (defaultBitmap != null)
                                imageView.setImageBitmap(defaultBitmap);
                        } else {
                            // An existing thumbnail is decrypted next to itself, under the name
                            // with the part from ".enc" cut off. A decrypt error is reported, and
                            // Picasso still tries the destination file.
                            if (new File(fileByJID.getThumbPath()).exists()) {

                                File destDecryptFile = new File(fileByJID.getThumbPath().split(".enc")[0]);
                                try {
                                    RNCryptorNative.decryptFile(new File(fileByJID.getThumbPath()), destDecryptFile, context.getString(R.string.key));
                                } catch (IOException e) {
                                    Utils.reportException(e);
                                }

                                // The placeholder is shown while loading. NO_CACHE skips Picasso's
                                // memory cache, so the freshly decrypted file is read from disk.
                                Drawable dr = new BitmapDrawable(defaultBitmap);
                                RequestCreator requestCreator = Picasso.get()
                                        .load(destDecryptFile)
                                        .placeholder(dr)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE);
                                requestCreator.into(imageView);
                            }
                        }
                    } else {
                        // With no thumb path, the record is only marked "Downloading"; no download
                        // is started from here.
                        if (TextUtils.isEmpty(fileByJID.getEncryptedFilePath()) || fileByJID.getThumbPath().equalsIgnoreCase("Paused"))
                            DBEncryptedProfileImage.updateImagePaths(number + "@203.0.113.10", "Downloading", "Downloading");
                    }
                } else {
                    // With no record, a new one is saved with both paths set to "Downloading", so
                    // later binds find it and show the placeholder.
                    DBEncryptedProfileImage dbEncryptedImage = new DBEncryptedProfileImage();
                    dbEncryptedImage.setUserID(number);
                    dbEncryptedImage.setjID(number + "@203.0.113.10");
                    dbEncryptedImage.setNumber(number);
                    dbEncryptedImage.setCreatedDate(String.valueOf(System.currentTimeMillis()));
                    dbEncryptedImage.setGroup(false);
                    dbEncryptedImage.setEncryptedFilePath("Downloading");
                    dbEncryptedImage.setThumbPath("Downloading");
                    dbEncryptedImage.save();
                }
            } else {
                // The user has stored image data. The encrypted file in the record is preferred,
                // and ImageUtils is used only when no record exists.
                DBEncryptedProfileImage fileByJID = DBEncryptedProfileImage.findFileByJID(number + "@203.0.113.10");

                if (fileByJID != null) {
                    if (fileByJID.getEncryptedFilePath() != null && !TextUtils.isEmpty(fileByJID.getEncryptedFilePath())) {

                        // The encrypted file is decrypted into the cache directory and loaded with
                        // Glide, caching both source and result on disk.
                        if (new File(fileByJID.getEncryptedFilePath()).exists()) {

                            File filePath = new File(getDecryptPath(fileByJID.getEncryptedFilePath()));
                            // An empty decrypted path means nothing is loaded, and the view keeps
                            // its current image.
                            if (!filePath.getPath().isEmpty()) {
                                if (filePath.exists()) {
                                    RavnGlide.with(imageView.getContext())
                                            .load(filePath)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(imageView);
                                }
                            }
                        }
                    } else {
                        // The record has no encrypted path, so the letter placeholder is shown
                        // with a purple 2-pixel border.
                        imageView.setImageBitmap(Utils.addBorderToCircularBitmap(defaultBitmap, 2, Color.parseColor("#6A23A8")));
                    }
                } else {
                    ImageUtils.setProfileImage(context, imageView, ravnUser);
                }
            }
        }

    }

    /**
     * The target path is in the decrypted cache directory, named after the encrypted file without
     * ".crypt", so "/x/abc.jpg.crypt" targets "abc.jpg". The method returns whatever
     * DecryptFiles.decrypt returns, and the caller uses it as a file path.
     */
    private String getDecryptPath(String enryptPath) {
        String decryptedTarget = CacheHelper.getDecryptedDir(new File(enryptPath.replace(".crypt", "")).getName()).getAbsolutePath();
        return DecryptFiles.decrypt(enryptPath, context.getResources().getString(R.string.kms_cmk_id), decryptedTarget);
    }


    /**
     * Builds keys such as "generic_Sam_200" and records the size on the way. The lock keeps the
     * contains-then-add check atomic.
     */
    private String key(String text, int size) {
        synchronized (sizes) {
            if (!sizes.contains(size))
                sizes.add(size);
        }
        return PREFIX_GENERIC + "_" + text + "_" + String.valueOf(size);
    }

    private DBRavnUser getItem(int adapterPosition) {
        return members.get(adapterPosition);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so holders are only reused for rows at the same
        // index.
        return position;
    }

    public interface OnItemClickListner {
        void onItemClicked(DBRavnUser user);
    }

    class Holder extends RecyclerView.ViewHolder {

        CustomTextViewAvenir name, tag;
        CircleImageView image;

        Holder(View itemView) {
            super(itemView);
            name = (CustomTextViewAvenir) itemView.findViewById(R.id.txtUserName);
            tag = (CustomTextViewAvenir) itemView.findViewById(R.id.txtUserTag);
            image = (CircleImageView) itemView.findViewById(R.id.userImage);
        }
    }
}
