/*
 * Lets the user pick a photo, video or GIF from device storage and returns the chosen file to the
 * calling screen as a "url" and "type" result. One activity class serves three levels read from
 * the intent. Level 0 shows a two-column grid of fixed folders. Level 1 scans one folder on a
 * background thread and fills a three-column media grid. Level 2 lists GIFs found in folders that
 * MediaStore knows about. handleFolder starts a level 1 copy of this activity for a result, and
 * onActivityResult passes that result back up the chain. Picking an item runs handleImage, which
 * copies the file into app storage and finishes.
 */
package com.app.rcn.views.gallery.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.dataModel.CustomMediaModel;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;
import com.app.rcn.handler.HandleCustomMedia;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.views.ImageManagerBaseActivity;
import com.app.rcn.views.gallery.adapters.CustomMediaAdapter;
import com.app.rcn.views.gallery.adapters.CustomMediaFolderAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;

public class CustomGalleryActivity extends ImageManagerBaseActivity implements HandleCustomMedia {

    @BindView(R.id.recyclerView_media)
    RecyclerView recyclerViewMedia;
    @BindView(R.id.recyclerView_folder)
    RecyclerView recyclerViewFolder;
    @BindView(R.id.imageView_back_media)
    ImageView imageViewBackMedia;
    @BindView(R.id.btn_load_more_gallery)
    Button btnLoadMoreGallery;
    @BindView(R.id.textView_title_media)
    TextView textViewTitleMedia;
    @BindView(R.id.ll_no_media)
    LinearLayout llNoMedia;
    @BindView(R.id.imageView_send_media)
    ImageView imageViewSendMedia;

    /**
     * alMedia backs the media grid and is replaced with a fresh list on every onStart. alMediaAll
     * is the pool that insertNext100 pages from.
     */
    protected ArrayList<CustomMediaModel> alMedia, alMediaAll;

    CustomMediaAdapter mCustomMediaAdapter;

    CustomMediaFolderAdapter mCustomMediaFolderAdapter;

    private String title, folder;

    /**
     * SELECTED_FILE is the request code for the child gallery. level and position come from the
     * intent, and position indexes dirFolder and the switch in searchDir(int).
     */
    private int SELECTED_FILE = 1000, level = 0, position = 0;

    /**
     * Parallel to dirIcon: entry i of each describes tile i of the level 0 grid, and indexes 0 to
     * 4 match the cases of searchDir(int). The last entry is the word gif rather than a path, so
     * new File(it).getName() in handleFolder yields gif.
     */
    String[] dirFolder = {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(),
            new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media").getPath(),
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Screenshots").getPath(),
            "gif"
    };

    int[] dirIcon = {
            R.drawable.ic_dwnld,
            R.drawable.ic_pic,
            R.drawable.ic_dcim,
            R.drawable.ic_whatsapp,
            R.drawable.ic_screenshot,
            R.drawable.gif
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_gallery);
        ButterKnife.bind(this);
        Bundle b = getIntent().getExtras();

        // Each key is optional and a missing one keeps its default, so an intent without extras
        // opens level 0 with position 0.
        if (b != null) {
            if (b.containsKey("title"))
                title = b.getString("title");
            if (b.containsKey("folder"))
                folder = b.getString("folder");
            if (b.containsKey("level"))
                level = b.getInt("level");
            if (b.containsKey("position"))
                position = b.getInt("position");
        }
        // Folder grid uses two columns and the media grid three; both exist in the layout and are
        // switched by visibility.
        recyclerViewFolder.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerViewMedia.setLayoutManager(new GridLayoutManager(this, 3));

        // Only the GIF case is loaded here. Every other case is built in onStart, which runs after
        // onCreate and replaces alMedia with a new list.
        if (folder != null && folder.equalsIgnoreCase("gif")) {
            alMedia = getFilePaths();
            if (alMedia != null && alMedia.size() > 0) {
                recyclerViewFolder.setVisibility(View.GONE);
                recyclerViewMedia.setVisibility(View.VISIBLE);
                mCustomMediaAdapter = new CustomMediaAdapter(getApplicationContext(), this, alMedia, dirFolder, dirIcon, level, imageViewSendMedia, true);
                recyclerViewMedia.setAdapter(mCustomMediaAdapter);
            } else {
                // When no GIF was found, this dismisses any progress dialog, hides the grid and
                // shows the empty view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        CommonProgressDialog.dismissDialog();

                        llNoMedia.setVisibility(View.VISIBLE);
                        recyclerViewMedia.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Collects the GIF files found in every folder that holds images known to the MediaStore.
     */
    public ArrayList<CustomMediaModel> getFilePaths() {
        ArrayList<CustomMediaModel> albumList = new ArrayList<CustomMediaModel>();
        Uri uri;
        Cursor cursor;
        ArrayList<String> listOfAllImages = new ArrayList<String>();
        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // Only the file path column is read; each path is cut to its parent folder below.
        String[] projection = {MediaStore.MediaColumns.DATA};


        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        cursor = (uri != null) ? managedQuery(uri, projection, null, null, null) : null;


        // A TreeSet drops repeated folders and keeps them sorted. For example,
        // /sdcard/DCIM/Camera/a.jpg and /sdcard/DCIM/Camera/b.jpg give one entry,
        // /sdcard/DCIM/Camera.
        SortedSet<String> dirList = new TreeSet<String>();
        String[] directories = null;
        if (null != cursor && cursor.moveToFirst()) {

            do {
                String path = cursor.getString(0);
                path = path.substring(0, path.lastIndexOf("/"));

                try {
                    dirList.add(path);
                } catch (Exception e) {
                }

            } while (cursor.moveToNext());

            directories = new String[dirList.size()];
            dirList.toArray(directories);

        }

        // The bound is dirList.size(), which is 0 when the cursor was null or empty, so the
        // directories array, still null in that case, is never indexed.
        for (int i = 0; i < dirList.size(); i++) {
            File imageDir = new File(directories[i]);
            File[] imageList = imageDir.listFiles();
            // listFiles returns null for a folder that is gone or unreadable, and that folder is
            // skipped.
            if (imageList != null) {
                for (File imagePath : imageList) {
                    try {

                        if (imagePath.isDirectory()) {
                            imageList = imagePath.listFiles();
                        }

                        // The for-each walks the array it started with, so only direct children of
                        // each folder are matched. A match needs the name to contain .gif or .GIF.
                        if (imagePath.getName().contains(".gif") || imagePath.getName().contains(".GIF")) {
                            CustomMediaModel customMediaModel = new CustomMediaModel();
                            customMediaModel.setPath(imagePath.getAbsolutePath());
                            customMediaModel.setType("gif");
                            customMediaModel.setName(imagePath.getName());
                            albumList.add(customMediaModel);


                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        return albumList;
    }

    @OnClick(R.id.imageView_back_media)
    public void clickBack() {
        onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both lists are replaced on every start. An adapter created below in this call receives
        // the new alMedia.
        alMedia = new ArrayList<>();
        alMediaAll = new ArrayList<>();

        // Level 0 shows the folder grid and level 2 the GIF list. Any other value shows the media
        // grid, which the level 1 scan fills later.
        if (level == 0) {
            recyclerViewFolder.setVisibility(View.VISIBLE);
            recyclerViewMedia.setVisibility(View.GONE);
            // Each adapter is created once; later starts only call notifyDataSetChanged on it.
            if (mCustomMediaFolderAdapter == null) {
                mCustomMediaFolderAdapter = new CustomMediaFolderAdapter(getApplicationContext(), this, alMedia, dirFolder, dirIcon, this.level);
                recyclerViewFolder.setAdapter(mCustomMediaFolderAdapter);
            } else mCustomMediaFolderAdapter.notifyDataSetChanged();

        } else if (level == 2) {
            alMedia = getFilePaths();
            if (alMedia != null && alMedia.size() > 0) {
                recyclerViewFolder.setVisibility(View.GONE);
                recyclerViewMedia.setVisibility(View.VISIBLE);
                if (mCustomMediaAdapter == null) {
                    mCustomMediaAdapter = new CustomMediaAdapter(getApplicationContext(), this, alMedia, dirFolder, dirIcon, level, imageViewSendMedia, true);
                    recyclerViewMedia.setAdapter(mCustomMediaAdapter);
                } else mCustomMediaAdapter.notifyDataSetChanged();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonProgressDialog.dismissDialog();
                        llNoMedia.setVisibility(View.VISIBLE);
                        recyclerViewMedia.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            recyclerViewFolder.setVisibility(View.GONE);
            recyclerViewMedia.setVisibility(View.VISIBLE);
            // The adapter must exist before the level 1 scan starts below, because every update
            // the scan posts calls notifyDataSetChanged on mCustomMediaAdapter.
            if (mCustomMediaAdapter == null) {
                mCustomMediaAdapter = new CustomMediaAdapter(getApplicationContext(), this, alMedia, dirFolder, dirIcon, level, imageViewSendMedia, false);
                recyclerViewMedia.setAdapter(mCustomMediaAdapter);
            } else mCustomMediaAdapter.notifyDataSetChanged();
        }

        // Title: a string resource at level 0, Gif at level 2, otherwise the folder extra set by
        // handleFolder.
        if (level == 0) textViewTitleMedia.setText(R.string.select_folder);
        else if (level == 2) textViewTitleMedia.setText("Gif");
        else textViewTitleMedia.setText(folder);

        // The load-more button is hidden on every start.
        btnLoadMoreGallery.setVisibility(View.GONE);

        // The scan runs on a worker thread. The dialog shown here is dismissed by the first
        // runnable that the scan posts back to the main thread.
        if (level == 1) {
            CommonProgressDialog.showDialog(this, getString(R.string.fetching_media));
            new Thread(new Runnable() {
                @Override
                public void run() {

                    searchDir(position);

                }
            }).start();
        }
    }

    /**
     * Walks dirr recursively on the caller's thread and descends into every subfolder that is not
     * hidden. It posts one main-thread update for each jpeg, jpg, png or mp4 file. alMedia is
     * changed only inside runOnUiThread through addMediaSorted, so the worker thread never writes
     * the list itself. Every call, nested ones included, ends by posting a runnable that installs
     * a new adapter over alMedia once the list holds items.
     */
    public void searchDir(File dirr) {
        File dir = dirr;

        File files[] = dir.listFiles();
        if (files != null) {
            if (files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory() && !files[i].isHidden()) {
                        searchDir(files[i]);
                    } else {
                        // The extension test is case sensitive: photo.jpg is kept and photo.JPG is
                        // skipped.
                        if (files[i].getName().endsWith(".jpeg") || files[i].getName().endsWith(".jpg") || files[i].getName().endsWith(".png") || files[i].getName().endsWith(".mp4")) {
                            final CustomMediaModel customMediaModel = new CustomMediaModel();

                            customMediaModel.setName(files[i].getName());
                            customMediaModel.setPath(files[i].getAbsolutePath());
                            // lastModified is in milliseconds and stored as text; addMediaSorted
                            // orders the list by this string.
                            customMediaModel.setTimestamp(String.valueOf(files[i].lastModified()));

                            // The type comes from the name: a.png gives image and b.mp4 gives
                            // video.
                            if (files[i].getName().contains("jpg") || files[i].getName().contains("jpeg") || files[i].getName().contains("png")) {
                                customMediaModel.setType("image");
                            } else if (files[i].getName().contains("mp4")) {
                                customMediaModel.setType("video");
                            }
                            // The final model is captured by the runnable, which runs later on the
                            // main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addMediaSorted(customMediaModel);
                                    CommonProgressDialog.dismissDialog();
                                    mCustomMediaAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CommonProgressDialog.dismissDialog();
                                }
                            });
                        }
                    }
                }
            } else
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonProgressDialog.dismissDialog();
                    }
                });
        } else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reached when listFiles returned null, meaning dirr is not a readable folder;
                    // the empty view is shown.
                    CommonProgressDialog.dismissDialog();
                    llNoMedia.setVisibility(View.VISIBLE);
                    recyclerViewMedia.setVisibility(View.GONE);
                }
            });
        // Posted after this call's item updates, so it sees them in alMedia. Because every nested
        // call posts one too, the adapter can be recreated many times during a single scan.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alMedia.size() > 0) {
                    llNoMedia.setVisibility(View.GONE);
                    recyclerViewMedia.setVisibility(View.VISIBLE);
                    mCustomMediaAdapter = new CustomMediaAdapter(getApplicationContext(), CustomGalleryActivity.this, alMedia, dirFolder, dirIcon, level, imageViewSendMedia, false);
                    recyclerViewMedia.setAdapter(mCustomMediaAdapter);
                }
            }
        });

    }

    /**
     * Maps a folder index from the level 0 grid to a directory and scans its top level the way
     * searchDir(File) does, recursing into visible subfolders. It runs on the worker thread
     * started in onStart. Any value outside 0 to 4, such as 5 for the gif entry, only dismisses
     * the dialog and refreshes the adapter.
     */
    public void searchDir(int value) {

        int i = 0;

        File dir = null;

        switch (value) {
            case 0:
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                break;
            case 1:
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                break;
            case 2:
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                break;
            case 3:
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media");
                break;
            case 4:
                // When the Screenshots folder at the storage root is absent, getPath falls back to
                // Pictures/Screenshots and then DCIM/Screenshots.
                dir = getPath(Environment.getExternalStorageDirectory() + "/Screenshots");
                break;
            default:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonProgressDialog.dismissDialog();
                        mCustomMediaAdapter.notifyDataSetChanged();
                    }
                });
                return;
        }
        // Starts as an empty array. A missing folder for cases 0 to 3 therefore reaches the
        // files.length == 0 branch below and shows the empty view.
        File[] files = new File[0];
        if (null != dir) {

            if (dir.exists())
                files = dir.listFiles();
            else if (value == 4) {
                // For the Screenshots case only, DCIM/Screenshots is tried once more before giving
                // up with the empty view.
                File dir1 = getPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Screenshots");

                if (!dir1.exists()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonProgressDialog.dismissDialog();

                            llNoMedia.setVisibility(View.VISIBLE);
                            recyclerViewMedia.setVisibility(View.GONE);
                        }
                    });
                    return;
                } else
                    files = dir1.listFiles();
            }
        }


        if (files != null) {
            if (files.length > 0) {
                // The per-file handling matches searchDir(File); keep the accepted extensions and
                // type rules the same in both.
                for (i = 0; i < files.length; i++) {
                    if (files[i].isDirectory() && !files[i].isHidden()) {
                        searchDir(files[i]);
                    } else {
                        if (files[i].getName().endsWith(".jpeg") || files[i].getName().endsWith(".jpg") || files[i].getName().endsWith(".png") || files[i].getName().endsWith
                                (".mp4")) {
                            final CustomMediaModel customMediaModel = new CustomMediaModel();

                            customMediaModel.setName(files[i].getName());
                            customMediaModel.setPath(files[i].getAbsolutePath());
                            customMediaModel.setTimestamp(String.valueOf(files[i].lastModified()));

                            if (files[i].getName().contains("jpg") || files[i].getName().contains("jpeg") || files[i].getName().contains("png")) {
                                customMediaModel.setType("image");
                            } else if (files[i].getName().contains("mp4")) {
                                customMediaModel.setType("video");
                            }


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addMediaSorted(customMediaModel);
                                    CommonProgressDialog.dismissDialog();
                                    mCustomMediaAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CommonProgressDialog.dismissDialog();
                                }
                            });
                        }
                    }
                }
            } else {
                // A folder that exists but has no entries shows the empty view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonProgressDialog.dismissDialog();

                        llNoMedia.setVisibility(View.VISIBLE);
                        recyclerViewMedia.setVisibility(View.GONE);

                    }
                });
            }
        } else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reached when listFiles returned null for the chosen folder.
                    CommonProgressDialog.dismissDialog();

                    llNoMedia.setVisibility(View.VISIBLE);
                    recyclerViewMedia.setVisibility(View.GONE);
                }
            });

    }

    /**
     * Returns path if it exists. Otherwise it returns the first existing of Pictures/Screenshots
     * and DCIM/Screenshots, and failing those the original, nonexistent File. Callers must still
     * check exists() on the result.
     */
    private File getPath(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file;
        } else {
            if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Screenshots").exists()) {
                return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Screenshots");

            } else if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Screenshots").exists()) {
                return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Screenshots");
            } else {
                return file;
            }
        }
    }

    /**
     * Adds a scanned item to alMedia on the main thread, skipping a path already listed, and keeps
     * the list newest first.
     */
    private void addMediaSorted(CustomMediaModel model) {
        // A path already in the list makes this return without adding. Each add costs a linear
        // scan plus a full sort.
        for (CustomMediaModel m : alMedia) {
            if (m.getPath() != null && m.getPath().equals(model.getPath())) return;
        }
        alMedia.add(model);
        // Strings compare character by character, which matches numeric order while timestamps
        // have the same number of digits. Comparing rhs to lhs puts the newest first:
        // 1700000000000 sorts before 1600000000000.
        Collections.sort(alMedia, new Comparator<CustomMediaModel>() {
            @Override
            public int compare(CustomMediaModel lhs, CustomMediaModel rhs) {
                return rhs.getTimestamp().compareTo(lhs.getTimestamp());
            }
        });
    }

    /**
     * Moves up to 15 items from alMediaAll into alMedia, starting at index arrlen. For example,
     * arrlen 30 with 100 items in alMediaAll copies indexes 30 to 44. Nothing happens once arrlen
     * reaches the size of alMediaAll.
     */
    public void insertNext100(int arrlen) {
        if (arrlen < alMediaAll.size()) {

            for (int i = arrlen; i < alMediaAll.size(); i++) {
                if (i < (arrlen + 15)) {
                    alMedia.add(alMediaAll.get(i));
                    mCustomMediaAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @OnClick(R.id.btn_load_more_gallery)
    public void onClickLoadMore() {
        // The current size of alMedia is the resume point, so each click continues where the last
        // one stopped.
        insertNext100(alMedia.size());
    }

    /**
     * Opens a level 1 copy of this activity for the tapped folder and waits for its result under
     * SELECTED_FILE. The folder extra becomes the child's title. Position 3 gives Whatsapp, and
     * others give the last path segment: the Downloads entry gives Download and entry 5 gives gif.
     */
    @Override
    public void handleFolder(int position) {
        Intent mInt = new Intent(this, CustomGalleryActivity.class);
        mInt.putExtra("title", getString(R.string.select_media));
        mInt.putExtra("level", 1);
        mInt.putExtra("position", position);
        if (position == 3) {
            mInt.putExtra("folder", "Whatsapp");
        }
        else if (position == 6) {
            mInt.putExtra("folder", "gif");
        } else mInt.putExtra("folder", new File(dirFolder[position]).getName());

        startActivityForResult(mInt, SELECTED_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the child's url and type on to this activity's own caller and closes, so a choice
        // made at level 1 reaches the screen that opened level 0. A cancelled child, or a result
        // without extras, leaves this screen open.
        if (resultCode == RESULT_OK && requestCode == SELECTED_FILE) {
            Bundle extras = data.getExtras();
            if (extras != null) {

                Intent returnIntent = new Intent();
                returnIntent.putExtra("url", extras.getString("url"));
                returnIntent.putExtra("type", extras.getString("type"));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    /**
     * Copies the chosen file into app internal storage under a new name that keeps its extension,
     * then returns the copy's path. If creating or copying fails, the original path is returned
     * instead. The result is RESULT_OK either way, and the activity finishes.
     */
    @Override
    public void handleImage(String path, String type) {
        String extension = FilenameUtils.getExtension(path);

        File mFile = new File(FileUtils.getFullInternalPath(this, FileUtils.getFileName(extension)));
        try {
            // createNewFile only matters for a fresh name; copyFile then writes the source content
            // into the target.
            if (!mFile.exists()) {
                mFile.createNewFile();
            }
            org.apache.commons.io.FileUtils.copyFile(new File(path), mFile);


            Intent returnIntent = new Intent();
            returnIntent.putExtra("url", mFile.getAbsolutePath());
            returnIntent.putExtra("type", type);
            setResult(RESULT_OK, returnIntent);
        } catch (Exception e) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("url", path);
            returnIntent.putExtra("type", type);
            setResult(RESULT_OK, returnIntent);
        }

        finish();
    }

    @Override
    public void handleVideo(DBFile file, DBMessage message, int position) {
    }


    @Override
    protected void receiveImageFromCameraOrGallery(String path, String type, Bitmap bitmap) {

    }

    @Override
    protected void receiveVideoFormGallery(String path, String type, boolean fromGallery) {

    }
}
