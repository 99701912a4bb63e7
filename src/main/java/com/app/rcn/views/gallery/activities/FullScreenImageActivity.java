/*
 * Shows one picture full screen above a horizontal thumbnail strip, and lets the user delete the
 * selected item or email it. onCreate reads the intent extras, and bindViews starts MediaTask,
 * which loads DBFile rows off the main thread: either the files behind a story's messages, or the
 * non-story "jpg" files in the folder given by the "name" extra. Its onPostExecute stores them in
 * files and starts MediaTaskGBoard, which adds in-memory entries built from "gboard" messages,
 * re-sorts everything by date and only then builds the gallery. Choosing a thumbnail feeds
 * setSelectedImage, and deleteAction and shareAction index files with the gallery's selected
 * position, so both depend on the two tasks having finished.
 */
package com.app.rcn.views.gallery.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.DBFileLatestInstance;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.adapter.GalleryAdapter;
import com.app.rcn.views.gallery.adapters.FullScreenImageGalleryAdapter;
import com.app.rcn.views.gallery.enums.PaletteColorType;
import com.app.rcn.views.gallery.view.TouchImageView;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FullScreenImageActivity extends BaseActivity {

    private Gallery galleryImages;
    private TouchImageView selectedImage;
    /**
     * Null until MediaTask finishes; afterwards it holds saved DB rows plus unsaved "gboard"
     * entries, and its indexes are the gallery adapter's positions.
     */
    private List<DBFile> files;
    private DBFile fileDTO;
    private TextView tvTitle;
    private ImageView backArrow;
    /**
     * Set only by the presence of the "isStories" key, whatever its value; it decides which query
     * MediaTask runs.
     */
    private boolean isStories;


    private List<DBMessage> listMessages;
    FullScreenImageGalleryAdapter fullScreenImageGalleryAdapter;
    private PaletteColorType mPaletteColorType = Constants.PALETTE_COLOR_TYPE;
    private String mimeType;
    private String url;
    private String name;
    /**
     * Position the gallery selects when it is first built; it is 0 at that point.
     */
    private int currentFilePosition;
    /**
     * Cache copy written by the last share; onResume deletes it once the user comes back from the
     * mail app.
     */
    private File fileToShare = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.loadPrefereedLanguage(this);
        setContentView(R.layout.activity_full_screen_image_gallery);
        currentFilePosition = 0;
        name = getIntent().getStringExtra("name");
        mimeType = getIntent().getStringExtra("mime");
        url = getIntent().getStringExtra("url");

        // INVISIBLE rather than GONE hides the footer's actions for stories but keeps the space it
        // takes in the layout.
        if (getIntent().hasExtra("isStories")) {
            isStories = true;
            findViewById(R.id.footer_full_image).setVisibility(View.INVISIBLE);
            Bundle b = getIntent().getExtras();
            // Stories mode needs a serializable list under "list", because MediaTask iterates it
            // to find each message's file.
            listMessages = (List<DBMessage>) b.getSerializable("list");
        }

        // bindViews both wires the views and starts the loading chain, so the layout must already
        // be set.
        bindViews();

        fileDTO = DBFileLatestInstance.getInstance().getDBFile();
        DBFileLatestInstance.clearInstanceData();

        // Status bar colouring needs API 21; older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the first usable source in this order: a path starting with "/data", unencrypted
     * bytes, stored image bytes, then a file under the app's external files dir for folders
     * "Gallery" and "Own". An empty name clears the view, a "gboard" entry goes to Ion, and if no
     * source matches, the previous picture stays.
     */
    private void setSelectedImage(final DBFile file) {
        if (!TextUtils.isEmpty(file.getName())) {
            if (!file.getMimeType().equals("gboard")) {
                Uri uri = null;
                // skipMemoryCache makes Glide read the path again rather than show a bitmap cached
                // for that path earlier.
                if (file.getName() != null && !file.getName().isEmpty() && file.getName().startsWith("/data")) {
                    RavnGlide.with(selectedImage.getContext())
                            .load(file.getName())
                            .error(R.drawable.korrax_place_holder)
                            .centerCrop()
                            .skipMemoryCache(true)
                            .placeholder(R.drawable.korrax_place_holder)
                            .into(selectedImage);
                } else if (file.getUnencryptedData() != null && file.getUnencryptedData().length > 0) {
                    // The bytes are decoded to at most 720x720 and fitted whole, where the path
                    // branch above crops to fill the view.
                    RavnGlide.with(selectedImage.getContext())
                            .load(file.getUnencryptedData())
                            .error(R.drawable.korrax_place_holder)
                            .override(720, 720)
                            .fitCenter()
                            .placeholder(R.drawable.korrax_place_holder)
                            .into(selectedImage);
                } else if (!file.isImageDataEmpty() && file.getImageData().length > 0) {
                    RavnGlide.with(selectedImage.getContext())
                            .load(file.getImageData())
                            .error(R.drawable.korrax_place_holder)
                            .override(720, 720)
                            .fitCenter()
                            .placeholder(R.drawable.korrax_place_holder)
                            .into(selectedImage);
                } else if (file.getFolder().equals("Gallery") || file.getFolder().equals("Own")) {
                    // For example folder "Own" and name "a.jpg" resolve to <external files
                    // dir>/Own/a.jpg; only this branch sets uri.
                    String folderName = file.getFolder();
                    File files = new File(selectedImage.getContext().getExternalFilesDir(null), folderName);
                    File image = new File(files, file.getName());
                    uri = Uri.fromFile(image);
                }

                if (uri != null) {
                    RavnGlide.with(selectedImage.getContext())
                            .load(uri)
                            .error(R.drawable.korrax_place_holder)
                            .override(720, 720)
                            .fitCenter()
                            .placeholder(R.drawable.korrax_place_holder)
                            .into(selectedImage);
                }

            } else {
                showGBoardImage(file.getName());
            }
        } else {
            selectedImage.setImageDrawable(null);
        }
    }

    /**
     * For "gboard" entries the name holds the message text, which Ion loads as the source, with a
     * grey colour while loading or on error.
     */
    private void showGBoardImage(String name) {
        Ion.with(selectedImage)
                .placeholder(R.color.gray1)
                .error(R.color.gray1)
                .load(name);
    }

    private void bindViews() {
        galleryImages = (Gallery) findViewById(R.id.galleryImages);
        tvTitle = findViewById(R.id.tv_my_avg);
        selectedImage = (TouchImageView) findViewById(R.id.selectedImage);
        backArrow = findViewById(R.id.back_arrow);
        // A "day" extra takes precedence as the title; otherwise the folder name shown is the
        // "name" extra.
        if (getIntent().hasExtra("day")) {
            tvTitle.setText(getIntent().getStringExtra("day"));
        } else {
            tvTitle.setText(name);
        }

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // MediaTask chains to MediaTaskGBoard, which calls setUpGallery, so the gallery exists
        // only after both queries finish.
        new MediaTask().execute();
    }


    /**
     * Called only when the merged list is non-empty. With callbacks off during fling, the full
     * image loads once the strip settles, not for each thumbnail it passes.
     */
    private void setUpGallery() {
        GalleryAdapter mAdapter = new GalleryAdapter(getApplicationContext(), files);
        galleryImages.setAdapter(mAdapter);
        galleryImages.setCallbackDuringFling(false);
        setGalleryPosition();
        galleryImages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                setSelectedImage(getSelectedGalleryImage(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Returns files.get(position) when the position is in range and null otherwise; a position of
     * -1 with three files returns null.
     */
    private DBFile getSelectedGalleryImage(int position) {
        if (files != null && files.size() > 0) {
            for (int index = 0; index < files.size(); index++) {
                if (index == position) {
                    return files.get(index);
                }
            }
        }
        return null;
    }

    /**
     * Selects currentFilePosition once for each non-null entry, so the result is one selection
     * whenever any entry is non-null.
     */
    private void setGalleryPosition() {
        if (files != null && files.size() > 0) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i) != null) {
                    galleryImages.setSelection(currentFilePosition);
                }
            }
        }
    }


    /**
     * Does nothing while files is null or empty. When nothing is selected, the position is -1, so
     * no row is deleted but the screen still closes.
     */
    public void deleteAction(View view) {
        if (files != null && files.size() > 0) {
            currentFilePosition = galleryImages.getSelectedItemPosition() -1;
            if (galleryImages.getSelectedItemPosition() >= 0) {
                // A story's messages go with its file, so that My stories no longer lists it.
                DBMessage.deletePreviousMessage(this, String.valueOf(files.get(galleryImages.getSelectedItemPosition()).getId()));
                files.get(galleryImages.getSelectedItemPosition()).delete();
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first start, when fileToShare is still null, so nothing is deleted
        // then.
        if (fileToShare != null && fileToShare.exists()) {
            fileToShare.delete();
        }
    }

    /**
     * Reads the gallery's selection as an index into files, so there must be a selected item.
     */
    public void shareAction(View view) {
        setIsKeepAliveInBackground(true);
        if (files != null && files.size() > 0) {
            showProgressDialog();
            DBFile dbFile = files.get(galleryImages.getSelectedItemPosition());
            String name = dbFile.getName();
            // new File(name).getName() keeps only the last path segment, so "x/y/photo.jpg"
            // becomes "photo.jpg" and the copy is written straight into the cache dir.
            if (name.contains("s3.amazonaws")) {
                File file = new File(dbFile.getName());
                name = file.getName();
            }

            File imagePath = getCacheDir();
            File newFile = new File(imagePath, new File(name).getName());
            // Unencrypted bytes win over stored image bytes; either is re-encoded as PNG, where
            // the quality value 100 has no effect. Write errors are ignored, and with neither
            // source no file is written, yet the URI is still built and sent.
            if (dbFile.getUnencryptedData() != null && dbFile.getUnencryptedData().length > 0) {

                Bitmap bitmap = BitmapFactory.decodeByteArray(dbFile.getUnencryptedData(), 0, dbFile.getUnencryptedData().length);
                try {
                    FileOutputStream outStream = new FileOutputStream(newFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {

                }
            } else if (!dbFile.isImageDataEmpty() && dbFile.getImageData().length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(dbFile.getImageData(), 0, dbFile.getImageData().length);
                try {
                    FileOutputStream outStream = new FileOutputStream(newFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {

                }
            }

            // The authority must match a FileProvider declared as "<package>.provider" whose paths
            // cover the cache dir, or getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", newFile);
            fileToShare = newFile;
            Utils.sendMail(this, getResources().getString(R.string.gallery_sender_email_address), uri, getResources().getString(R.string.gallery_message), getResources().getString(R.string.gallery_subject));
            hideProgressDialog();
        }

    }



    /**
     * Runs the DB query on a background thread and returns the rows ordered by ascending id.
     */
    private class MediaTask extends AsyncTask<Void, Void, List<DBFile>> {

        @Override
        protected List<DBFile> doInBackground(Void... voids) {

            if (isStories) {
                List<DBFile> list = new ArrayList<>();

                for (int i = 0; i < listMessages.size(); i++) {
                    // One lookup per message, in list order, using the file id stored on the
                    // message.
                    DBFile files = DBFile.findById(DBFile.class, Long.valueOf(listMessages.get(i).getFileId()));
                    list.add(files);
                }

                Collections.sort(list, new Comparator<DBFile>() {
                    @Override
                    public int compare(DBFile lhs, DBFile rhs) {
                        return (int) (lhs.getId() - rhs.getId());
                    }
                });
                return list;
            } else {
                // The "name" extra is used as the folder to match, together with mime type "jpg"
                // and IS_STORY=0.
                List<DBFile> list = DBFile.find(DBFile.class, "mime_type=? AND folder=? AND IS_STORY=0 ",
                        new String[]{"jpg", name}, null, null, null);

                Collections.sort(list, new Comparator<DBFile>() {
                    @Override
                    public int compare(DBFile lhs, DBFile rhs) {
                        return (int) (lhs.getId() - rhs.getId());
                    }
                });

                return list;
            }

        }

        @Override
        protected void onPostExecute(List<DBFile> dbFiles) {
            super.onPostExecute(dbFiles);

            // Copied into an ArrayList because MediaTaskGBoard appends to it and sorts it.
            files = new ArrayList<>(dbFiles);
            // Started from here so the "gboard" merge only runs after files has been set.
            new MediaTaskGBoard().execute();

        }
    }


    /**
     * Loads the "gboard" messages whose number equals the "name" extra and turns them into gallery
     * entries.
     */
    private class MediaTaskGBoard extends AsyncTask<Void, Void, List<DBMessage>> {

        @Override
        protected List<DBMessage> doInBackground(Void... voids) {
            List<DBMessage> list = DBMessage.find(DBMessage.class, "mime_type=? AND number=?",
                    new String[]{"gboard", name}, null, null, null);
            Collections.sort(list, new Comparator<DBMessage>() {
                @Override
                public int compare(DBMessage lhs, DBMessage rhs) {
                    return (int) (lhs.getId() - rhs.getId());
                }
            });
            return list;
        }

        @Override
        protected void onPostExecute(List<DBMessage> dbFiles) {
            super.onPostExecute(dbFiles);
            // Each entry lives only in memory: name is the message text, folder is the message
            // number, and the date is the message time in milliseconds as a string.
            for (DBMessage file : dbFiles) {
                DBFile dbFile = new DBFile();
                dbFile.setName(file.getMsg());
                dbFile.setMimeType("gboard");
                dbFile.setFolder(file.getNumber());
                dbFile.setFileSize(null);
                dbFile.setDateInMillis(String.valueOf(file.getDate().getTime()));
                dbFile.setImageData(null);
                if (files != null)
                    files.add(dbFile);
            }
            // Date strings compare by characters, which matches numeric order only at equal
            // length: "999" sorts after "1000", but two 13-digit millisecond values sort
            // correctly.
            Collections.sort(files, new Comparator<DBFile>() {
                @Override
                public int compare(DBFile lhs, DBFile rhs) {
                    return lhs.getDateInMillis().compareTo(rhs.getDateInMillis());
                }
            });
            // The gallery is built only when there is something to show; an empty result leaves
            // the strip without an adapter.
            if (files.size() > 0)
                setUpGallery();

        }
    }

}
