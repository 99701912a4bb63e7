/*
 * Shows one card per media folder taken from a map of folder key to files. Each card holds a
 * nested one-row RecyclerView whose row shows the folder's name, its file count and a thumbnail of
 * its newest file. The constructor builds an ordered key list, and getKey maps each card position
 * to a key. The outer bind gives each position a MediaAdapter built from that key's list and
 * position. The inner adapter sorts that list in place and chooses how to load the thumbnail. A
 * tap on the first card opens the all-folders screen, and a tap on any other card opens that
 * folder's screen.
 */
package com.app.rcn.views.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.views.gallery.activities.AllFolderViewActivity;
import com.app.rcn.views.gallery.activities.FolderViewActivity;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class NewUserMediaAdapter extends RecyclerView.Adapter<NewUserMediaAdapter.MyViewHolder> {

    /**
     * Host activity, used to inflate layouts, read string resources, start Glide loads and find
     * header and container views in its own layout.
     */
    private Activity context;
    /**
     * Folder key to files. The inner adapter sorts these lists in place, so the map's lists change
     * order after binding.
     */
    private Map<String, List<DBFile>> mapFolders;

    /**
     * Card order: position i shows listFolderKeys.get(i). It holds only non-empty keys, with "0"
     * at index 0 when present.
     */
    private List<String> listFolderKeys;


    public NewUserMediaAdapter(Activity context, Map<String, List<DBFile>> map) {
        this.context = context;
        this.mapFolders = map;
        listFolderKeys = new ArrayList<>();

        // the camera folder ("0") is always listed first
        for (String key : map.keySet()) {
            // TextUtils.isEmpty is true for null as well as "", so both kinds of key are left out
            // of the ordered list, though they still count in getItemCount.
            if (!TextUtils.isEmpty(key)) {
                if (key.equalsIgnoreCase("0"))
                    listFolderKeys.add(0, key);
                else
                    listFolderKeys.add(key);
            }
        }

    }

    /**
     * Returns "" for positions past the key list. This happens because getItemCount counts every
     * map entry, including skipped empty keys. For example, keys "0", "12" and "" give the list
     * ["0","12"] and a count of 3, so position 2 resolves to "".
     */
    private String getKey(int position) {
        if (position < listFolderKeys.size())
            return listFolderKeys.get(position);

        return "";
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_user_media, viewGroup, false);
        return new MyViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {

        // A recycled card gets a fresh layout manager and adapter on every bind, so the nested
        // list never keeps the rows of the folder it showed before.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        myViewHolder.listMedias.setLayoutManager(layoutManager);
        myViewHolder.listMedias.setItemAnimator(new DefaultItemAnimator());

        MediaAdapter mediaAdapter = null;

        if (mapFolders != null && mapFolders.size() > 0) {
            // When the key has no entry, get returns null, and the inner row then shows the camera
            // label with a zero count.
            mediaAdapter = new MediaAdapter(mapFolders.get(getKey(i)), i);
        }

        if (mediaAdapter != null)
            myViewHolder.listMedias.setAdapter(mediaAdapter);


    }

    @Override
    public int getItemViewType(int position) {
        // Each position has its own view type, so RecyclerView only reuses a card holder for the
        // same position.
        return position;
    }

    @Override
    public int getItemCount() {
        // Counts map entries, not the filtered key list. Positions beyond the key list fall back
        // to getKey's "".
        return mapFolders.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView listMedias;
        private LinearLayout llHeader;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            llHeader = itemView.findViewById(R.id.ll_header);
            listMedias = itemView.findViewById(R.id.list_media_items);
            // The card's header area is always hidden. Only the nested list is shown.
            llHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the single summary row of one folder. list is the folder's files, and pos is the outer
     * card position, used to look up the key and to choose what a tap does.
     */
    private class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {
        private List list;
        private int pos;

        MediaAdapter(List list, int pos) {
            this.list = list;
            this.pos = pos;
        }

        @NonNull
        @Override
        public MediaAdapter.MediaViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new MediaViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.new_media_ui, viewGroup, false));
        }

        @Override
        public int getItemCount() {
            // Always one row, even for a null or empty list. An empty list sets no views, so the
            // row keeps its layout's default content.
            return 1;
        }

        @Override
        public void onBindViewHolder(@NonNull MediaAdapter.MediaViewHolder myViewHolder, int i) {

            if (list != null) {
                if (list.size() > 0) {

                    // Sorts in place in ascending order of getDateInMillis, so the newest file
                    // ends up last. For example, dates 300, 100 and 200 become 100, 200 and 300.
                    Collections.sort(list, new Comparator<DBFile>() {
                        @Override
                        public int compare(DBFile o1, DBFile o2) {
                            return o1.getDateInMillis().compareTo(o2.getDateInMillis());
                        }
                    });

                    // The last element after the ascending sort is the newest file, whose
                    // thumbnail represents the folder.
                    final DBFile latestFile = (DBFile) list.get(list.size() - 1);

                    String folderName = getKey(pos);

                    // The camera folder gets a fixed label, and its thumbnail is loaded by Glide
                    // straight from the file name. The "gboard" branch further down skips this
                    // folder, so this Glide load stays its image.
                    if (folderName.toLowerCase().equalsIgnoreCase("0")) {
                        myViewHolder.txtMediaName.setText(context.getString(R.string.my_camera));

                        RavnGlide.with(context)
                                .load(latestFile.getName())

                                .error(R.drawable.korrax_place_holder)
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.korrax_place_holder)
                                .into(myViewHolder.imgMedia);
                    } else {
                        String displayName = folderName;
                        // Digit-only folder names are looked up as group ids. The group's name
                        // replaces the key only when exactly one group matches: "42" with one
                        // match shows that group's name, while zero or two matches still show
                        // "42".
                        if (!TextUtils.isEmpty(folderName) && TextUtils.isDigitsOnly(folderName)) {
                            List<DBGroupInfo> listGroups = DBGroupInfo.getGroupInfo(folderName);
                            if (listGroups != null && listGroups.size() == 1) {
                                DBGroupInfo groupInfo = listGroups.get(0);
                                if (groupInfo != null) {
                                    displayName = groupInfo.getName();
                                }
                            }
                        }

                        myViewHolder.txtMediaName.setText(displayName);
                    }

                    // Shows the list size followed by the pictures string. MessageFormat formats
                    // the number for the default locale, so 1234 may appear as "1,234".
                    myViewHolder.txtMediaTotal.setText(MessageFormat.format("{0} {1}", list.size(), context.getString(R.string.pictures)));

                    if (latestFile != null) {
                        // "gboard" files are loaded by Ion from their name, except in the camera
                        // folder. Every other file goes through the existence check below.
                        if (latestFile.getMimeType().equals("gboard")) {

                            if (!folderName.toLowerCase().equalsIgnoreCase("0")) {
                                Ion.with(myViewHolder.imgMedia)
                                        .placeholder(R.color.gray1)
                                        .error(R.color.gray1)
                                        .load(latestFile.getName());
                            }

                        } else {
                            // Whether the named file exists decides between loading it directly
                            // and looking up its encrypted record.
                            File file = new File(latestFile.getName());
                            if (file.exists()) {

                                if (latestFile != null) {
                                    // files stored in the app's private storage are loaded by path
                                    if (latestFile.getName() != null && !latestFile.getName().isEmpty() && latestFile.getName().startsWith("/data")) {

                                        if (latestFile.getMimeType().equals("gboard")) {
                                            Ion.with(myViewHolder.imgMedia)
                                                    .placeholder(R.color.gray1)
                                                    .error(R.color.gray1)
                                                    .load(latestFile.getName());
                                        } else {
                                            /*if file is not of Gboard, decode it with Glide library*/

                                            RavnGlide.with(context)
                                                    .load(latestFile.getName())
                                                    .error(R.drawable.korrax_place_holder)
                                                    .centerCrop()
                                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                    .placeholder(R.drawable.korrax_place_holder)
                                                    .into(myViewHolder.imgMedia);
                                        }
                                    } else {

                                        // method for documents of all type of files

                                        if (latestFile.getUnencryptedData() != null) {
                                            // Unencrypted data takes precedence over image data.
                                            // When neither is present, no load is started and the
                                            // image view is left unchanged.
                                            RavnGlide.with(context)
                                                    .load(latestFile.getUnencryptedData())
                                                    .error(R.drawable.korrax_place_holder)
                                                    .centerCrop()
                                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                    .placeholder(R.drawable.korrax_place_holder)
                                                    .into(myViewHolder.imgMedia);

                                        } else if (!latestFile.isImageDataEmpty()) {
                                            RavnGlide.with(context)
                                                    .load(latestFile.getImageData())
                                                    .error(R.drawable.korrax_place_holder)
                                                    .centerCrop()
                                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                    .placeholder(R.drawable.korrax_place_holder)
                                                    .into(myViewHolder.imgMedia);
                                        }
                                    }
                                }
                            } else {
                                // When the file is not on disk, the encrypted record is found by
                                // the file's id as a string. If there is no record, the image is
                                // not touched.
                                DBFileEncrypt encryptedFile = DBFileEncrypt.findFileById(String.valueOf(latestFile.getId()));     //Encrypted files loaded

                                if (encryptedFile != null) {
                                    setUpEncryptImage(encryptedFile, myViewHolder.imgMedia);
                                }
                            }
                        }
                        // The listener is set only when the newest file is non-null. Card 0 opens
                        // the all-folders screen, and every other card opens the newest file's
                        // folder.
                        if (pos == 0) {

                            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // The map may have been emptied after binding, and
                                    // loadAllMediaDocsScreen reads its first list, so the tap is
                                    // ignored then.
                                    if (mapFolders.size() == 0)
                                        return;

                                    loadAllMediaDocsScreen(mapFolders);
                                }
                            });

                        } else {

                            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // A file with no folder gives the tap nothing to open, so it
                                    // does nothing.
                                    if (TextUtils.isEmpty(latestFile.getFolder()))
                                        return;

                                    loadMediaDocsScreen(latestFile.getFolder());
                                }
                            });
                        }
                    }

                }
            } else {
                myViewHolder.txtMediaName.setText(context.getString(R.string.my_camera));
                myViewHolder.txtMediaTotal.setText(MessageFormat.format("0 {0}", context.getString(R.string.pictures)));
                // The pending Glide request is cleared before the placeholder is set, so an
                // earlier load for this recycled view cannot replace it later.
                RavnGlide.with(context).clear(myViewHolder.imgMedia);
                myViewHolder.imgMedia.setImageResource(R.drawable.korrax_place_holder);
            }
        }

        class MediaViewHolder extends RecyclerView.ViewHolder {

            private ImageView imgMedia;
            private TextView txtMediaName;
            private TextView txtMediaTotal;

            MediaViewHolder(@NonNull View itemView) {
                super(itemView);

                imgMedia = itemView.findViewById(R.id.imageView1);
                txtMediaName = itemView.findViewById(R.id.textView_media_owner);
                txtMediaTotal = itemView.findViewById(R.id.textView_media_total_count);
            }
        }

        /**
         * Base64-decodes the given bytes. It returns null for null input, and also when decoding
         * throws, because the exception is swallowed.
         */
        byte[] getUnencryptedData(byte[] data) {
            if (data == null)
                return null;

            byte[] dataByte = null;

            try {
                dataByte = Base64Utils.decodeByteArray(data);
            } catch (Exception e) {
            }

            return dataByte;

        }

        @SuppressLint("ObsoleteSdkInt")
        private void setUpEncryptImage(DBFileEncrypt encryptedFile, ImageView imageView) {

            // With no thumbnail path the view shows the placeholder. Glide is cleared first so
            // that no earlier request overwrites it.
            if (TextUtils.isEmpty(encryptedFile.getThumbPath())) {
                RavnGlide.with(imageView.getContext())
                        .clear(imageView);
                imageView.setImageResource(R.drawable.korrax_place_holder);

            } else {

                // ImageView.getMaxHeight exists only from API 16, which is why the version check
                // guards it.
                if (Build.VERSION.SDK_INT >= 16)
                    imageView.setMinimumHeight(imageView.getMaxHeight());

                String filePath = encryptedFile.getEncryptedFilePath();

                // Decryption is attempted only for a path containing ".crypt" that names an
                // existing, non-empty file. For example, "photo.jpg.crypt" gives the cache name
                // "photo.jpg".
                if (!TextUtils.isEmpty(filePath) && filePath.contains(".crypt") && new File(filePath).exists() && new File(filePath).length() > 0) {
                    // reuse an already decrypted copy if there is one
                    File decryptedDir = CacheHelper.getDecryptedDir(new File(filePath).getName()
                            .split(".crypt")[0]);

                    String decryptedPath = "";

                    // A non-empty decrypted copy already in the cache is reused. Otherwise the
                    // file is decrypted into that cache path using the key id string resource.
                    if (decryptedDir.exists() && decryptedDir.length() != 0) {
                        decryptedPath = decryptedDir.getAbsolutePath();
                    } else {
                        decryptedPath = DecryptFiles.decrypt(filePath, context.getString(R.string.kms_cmk_id), decryptedDir.getAbsolutePath());
                    }


                    // An empty result leaves the image view unchanged.
                    if (!TextUtils.isEmpty(decryptedPath)) {

                        if (Build.VERSION.SDK_INT >= 16)
                            imageView.setMinimumHeight(imageView.getMaxHeight());

                        RavnGlide.with(imageView.getContext()).clear(imageView);
                        // The bitmap is set directly, after clearing Glide so that a pending
                        // request cannot replace it. The decryption and file decoding run on the
                        // thread that binds, which is the UI thread.
                        imageView.setImageBitmap(BitmapFactory.decodeFile(decryptedPath));

                    }

                }
            }

        }
    }

    /**
     * Sets the host's header, shows its container and opens AllFolderViewActivity, passing the
     * folder of the first file under the first key as "user". It needs that list to be non-empty.
     */
    private void loadAllMediaDocsScreen(Map<String, List<DBFile>> userArrayList) {

        TextView txtHeader = context.findViewById(R.id.txtHeader);
        txtHeader.setText(context.getString(R.string.media));

        View containerFragment = context.findViewById(R.id.container);
        containerFragment.setVisibility(View.VISIBLE);

        List<DBFile> listWithHeader = userArrayList.get(getKey(0));
        final String name = listWithHeader.get(0).getFolder();

        Intent intent = new Intent(context, AllFolderViewActivity.class);
        intent.putExtra("user", name);
        context.startActivity(intent);

    }

    /**
     * Does the same host setup as loadAllMediaDocsScreen, but opens FolderViewActivity for the
     * given folder and marks the request with "fromMedia" set to true.
     */
    private void loadMediaDocsScreen(String folderName) {

        TextView txtHeader = context.findViewById(R.id.txtHeader);
        txtHeader.setText(context.getString(R.string.media));

        View containerFragment = context.findViewById(R.id.container);
        containerFragment.setVisibility(View.VISIBLE);


        Intent intent = new Intent(context, FolderViewActivity.class);
        intent.putExtra("user", folderName);
        intent.putExtra("fromMedia", true);
        context.startActivity(intent);
    }
}
