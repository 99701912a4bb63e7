/*
 * Binds a list of MediaData to a RecyclerView gallery, picking one of three row layouts from each
 * item's getItemType value. Image rows first look for an encrypted record by file id. If one
 * exists, the thumbnail or the encrypted file is decrypted to disk and loaded with RavnGlide.
 * Otherwise the image comes from a path, from stored bytes or from a file URI. Taps on image rows
 * copy the item into a new DBFile for the CameraGalleryHandler, and the default tile passes null
 * instead. Header rows count matching dates in the same medias list the adapter binds from.
 */
package com.app.rcn.views.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.dataModel.MediaData;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.handler.CameraGalleryHandler;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.Utils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

import tgio.rncryptor.RNCryptorNative;

public class MediasGalleryAdapter extends RecyclerView.Adapter<MediaHolder> {
    CameraGalleryHandler mHandler;
    /**
     * Only index 0 is ever drawn; the array length sets the tile's "+N more" text, so seven
     * entries give "+6".
     */
    int[] bgDrawables = {
            R.drawable.colored_leaves_bg,
            R.drawable.black_bg,
            R.drawable.herbs_bg,
            R.drawable.pattern_bg,
            R.drawable.polygonal_bg_reddish_purple,
            R.drawable.seemless_bg,
            R.drawable.splash_bg};
    private Context context;
    /**
     * Holds the caller's list itself rather than a copy. Item types, the item count and the header
     * tallies all read from it.
     */
    private ArrayList<MediaData> medias;

    public MediasGalleryAdapter(Context context, CameraGalleryHandler handler, ArrayList<MediaData> medias) {
        this.context = context;
        this.medias = medias;
        this.mHandler = handler;
    }

    @SuppressLint("ObsoleteSdkInt")
    private void setUpEncryptImage(DBFileEncrypt file, ImageView target) {
        File fileC;
        if (!TextUtils.isEmpty(file.getThumbPath()) &&
                (!file.getThumbPath().equals("Downloading") && !file.getThumbPath().equals("Paused") && !file.getThumbPath().equals("Failed"))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // getMaxHeight exists only from API 16, hence the version guard around it.
                target.setMinimumHeight(target.getMaxHeight());
            }
            // split takes a regex, so the first "." followed by "enc" cuts the path;
            // "/x/thumb.jpg.enc" becomes "/x/thumb.jpg", the plain output file.
            String fileName = file.getThumbPath().split(".enc")[0];
            fileC = new File(fileName);
            File encFile = new File(file.getThumbPath());
            if (encFile.exists()) {
                try {
                    // A decryption IOException is only reported, and the Glide load below still
                    // runs against fileC. If the output is unusable, the error drawable shows.
                    RNCryptorNative.decryptFile(encFile,
                            fileC, context.getString(R.string.key));
                } catch (IOException e) {
                    Utils.reportException(e);
                }

                RavnGlide.with(target.getContext())
                        .asBitmap()
                        .load(fileC)
                        .centerCrop()
                        .error(R.drawable.korrax_place_holder)
                        .placeholder(R.drawable.korrax_place_holder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(target);
            }

        } else if (!TextUtils.isEmpty(file.getEncryptedFilePath()) &&
                (!file.getEncryptedFilePath().equals("Downloading") && !file.getEncryptedFilePath().equals("Paused") && !file.getEncryptedFilePath().equals("Failed"))) {

            File encFile = new File(file.getEncryptedFilePath());
            if (encFile.exists()) {

                // The decrypted copy goes into a cache directory keyed by the encrypted file's
                // name. DecryptFiles.decrypt returns the path that Glide should load.
                String tempDir = CacheHelper.getDecryptedDir(encFile.getName()).getAbsolutePath();
                String decryptedImgPath = DecryptFiles.decrypt(file.getEncryptedFilePath(), context.getResources().getString(R.string.kms_cmk_id), tempDir);
                Object data = decryptedImgPath;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    target.setMinimumHeight(target.getMaxHeight());
                }
                // A result starting with "http" is handed to Glide as a URL string. Anything else
                // is wrapped in a File, so it is read as a local file.
                if (!decryptedImgPath.startsWith("http") && !decryptedImgPath.startsWith("https"))
                    data = new File(decryptedImgPath);

                RavnGlide.with(target.getContext())
                        .asBitmap()
                        .load(data)
                        .centerCrop()
                        .placeholder(R.drawable.korrax_place_holder)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(target);
            }
        } else {
            target.setImageDrawable(null);
        }
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These cases match MediaData.getItemType: 1 is a date header, 2 is an image cell and 3 is
        // the background tile with a "more" count.
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(context).inflate(R.layout.view_header, parent, false);
                return new HeaderViewHolder(view);
            case 2:
                View view1 = LayoutInflater.from(context).inflate(R.layout.media_image_custom_gallery, parent, false);
                return new ItemViewHolder(view1);
            case 3:
                View view2 = LayoutInflater.from(context).inflate(R.layout.first_view_header, parent, false);
                return new DefaultViewHolder(view2);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(MediaHolder holder, int position) {
        holder.bindType(medias.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return medias.get(position).getItemType();
    }

    @Override
    public int getItemCount() {
        return medias.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ItemViewHolder extends MediaHolder {
        ImageView imageView;

        ItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView1);
        }

        @Override
        public void bindType(final MediaData item) {
            if (item.getMimeType().equals("gboard")) {
                Ion.with(imageView).placeholder(R.color.gray1).error(R.color.gray1).load(item.getName());
            } else {
                String fileIdString = String.valueOf(item.getFileId());
                // An encrypted record with this id takes priority over every plain source below.
                DBFileEncrypt file = DBFileEncrypt.findFileById(fileIdString);
                if (file != null) {
                    setUpEncryptImage(file, imageView);
                } else {

                    if (TextUtils.isEmpty(item.getName())) {
                        imageView.setImageDrawable(null);
                    } else {
                        Uri myUri = null;
                        // The sources are tried in order: a "/data" path loaded directly without
                        // the memory cache, then unencrypted data, then image data, then a file
                        // URI built from folder and name.
                        if (item.getName() != null && !item.getName().isEmpty() && item.getName().startsWith("/data")) {
                            RavnGlide.with(MediasGalleryAdapter.this.context)
                                    .load(item.getName())
                                    .error(R.drawable.korrax_place_holder)
                                    .centerCrop()
                                    .skipMemoryCache(true)
                                    .placeholder(R.drawable.korrax_place_holder)
                                    .into(imageView);
                        } else if (item.getUnencryptedData() != null) {
                            RavnGlide.with(MediasGalleryAdapter.this.context)
                                    .load(item.getUnencryptedData())
                                    .error(R.drawable.korrax_place_holder)
                                    .placeholder(R.drawable.korrax_place_holder)
                                    .into(imageView);
                        } else if (!item.isImageDataEmpty()) {
                            RavnGlide.with(MediasGalleryAdapter.this.context)
                                    .load(item.getImageData())
                                    .error(R.drawable.korrax_place_holder)
                                    .placeholder(R.drawable.korrax_place_holder)
                                    .into(imageView);
                        } else {
                            // For the "Gallery" and "Own" folders the file sits under the app's
                            // external files directory, so folder "Own" with name "a.jpg" resolves
                            // to externalFiles/Own/a.jpg. Other folders go through FileUtils. A
                            // null URI leaves the view untouched.
                            if (item.getFolder().equals("Gallery") || item.getFolder().equals("Own")) {
                                File root2 = new File(context.getExternalFilesDir(null), item.getFolder());
                                File imageFile = new File(root2, item.getName());
                                myUri = Uri.fromFile(imageFile);
                            } else {
                                myUri = FileUtils.getFullImageUri(MediasGalleryAdapter.this.context, item.getName());
                            }

                            if (myUri != null) {
                                RavnGlide.with(MediasGalleryAdapter.this.context)
                                        .load(myUri)
                                        .error(R.drawable.korrax_place_holder)
                                        .placeholder(R.drawable.korrax_place_holder)
                                        .into(imageView);
                            }

                        }
                    }
                }
            }
            // The listener is set or cleared on every bind because holders are recycled. Without
            // the null branch, a "gboard" row could keep a listener left over from an earlier
            // item.
            if (!item.getMimeType().equals("gboard"))
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click builds a fresh DBFile from the item's fields, with its id set
                        // to the item's file id, and passes it to the handler.
                        DBFile file = new DBFile();
                        file.setDateInMillis(item.getDateInMillis());
                        file.setFileSize(item.getFileSize());
                        file.setFolder(item.getFolder());
                        file.setImageData(item.getImageData());
                        file.setMimeType(item.getMimeType());
                        file.setName(item.getName());
                        file.setStatus(item.getStatus());
                        file.setStorageType(item.getStorageType());
                        file.setToken(item.getToken());
                        file.setId(item.getFileId());
                        mHandler.selected(file);
                    }
                });
            else
                imageView.setOnClickListener(null);
        }

    }

    private class HeaderViewHolder extends MediaHolder {
        TextView titleTextView;
        TextView countTextView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.titleTextView);
            countTextView = itemView.findViewById(R.id.countTextView);

        }

        @Override
        public void bindType(final MediaData data) {

            // getDateInMillis must be a numeric string, or parseLong throws. getDateAgo returns a
            // day count as text: "0" shows Today, "1" shows Yesterday, and any other value is
            // parsed and passed to decrementDate for a date label.
            long date = Long.parseLong(data.getDateInMillis());
            String agoingDays = Utils.getDateAgo(date);
            String openDate;
            switch (agoingDays) {
                case "0":
                    openDate = "Today";
                    break;
                case "1":
                    openDate = "Yesterday";
                    break;
                default:
                    int dateAgo = Integer.parseInt(agoingDays);
                    openDate = Utils.decrementDate(date, dateAgo);
            }

            titleTextView.setText(MessageFormat.format("{0}", openDate));
            // Every entry in medias whose getDateAgo equals this day count adds one, and the shown
            // figure is the tally minus one. For example, five matches display "4 Photos".
            int count = 0;
            for (MediaData d : medias) {
                if (d.getDateAgo().equals(agoingDays)) {
                    count += 1;
                }
            }

            countTextView.setText(MessageFormat.format("{0} Photos", count - 1));
        }

    }

    private class DefaultViewHolder extends MediaHolder {
        ImageView imageViewBg;
        TextView countTextView;

        DefaultViewHolder(View itemView) {
            super(itemView);
            imageViewBg = itemView.findViewById(R.id.imageViewBg);
            countTextView = itemView.findViewById(R.id.countTextView);

        }

        @Override
        public void bindType(MediaData data) {
            // The tile always shows the first background drawable, skipping the memory cache.
            RavnGlide.with(MediasGalleryAdapter.this.context)
                    .load(bgDrawables[0])
                    .error(R.drawable.korrax_place_holder)
                    .centerCrop()
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.korrax_place_holder)
                    .into(imageViewBg);
            countTextView.setText("+" + (bgDrawables.length - 1) + "\nmore");
            // bringToFront keeps the count text drawn above the background image.
            countTextView.bringToFront();
            imageViewBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler receives null for this tile, which tells it apart from an image
                    // tap carrying a DBFile.
                    mHandler.selected(null);
                }
            });
        }

    }

}
