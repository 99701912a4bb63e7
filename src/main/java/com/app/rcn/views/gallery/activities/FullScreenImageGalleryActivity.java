/*
 * Pages through the "jpg" files of one album in a ViewPager, shows "n of total" in the header and
 * offers delete and email share for the current page. onCreate reads "position" and "album", then
 * AlbumTask queries the DB off the main thread and its onPostExecute builds the adapter and jumps
 * to the starting page. deleteAction removes the current row, then either closes the screen or
 * runs AlbumTask again, which rebuilds the adapter from a fresh query.
 */
package com.app.rcn.views.gallery.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.app.rcn.R;
import com.app.rcn.database.DBFile;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.customview.HeaderTextView;
import com.app.rcn.views.gallery.adapters.FullScreenImageGalleryAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FullScreenImageGalleryActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private Toolbar toolbar;
    private String album;
    private int currentFilePosition;
    private ViewPager viewPager;
    private List<DBFile> files;
    FullScreenImageGalleryAdapter fullScreenImageGalleryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.loadPrefereedLanguage(this);
        setContentView(R.layout.activity_full_screen_image_gallery);
        bindViews();

        setSupportActionBar(toolbar);
        Intent intent = getIntent();

        // Defaults to the first page. AlbumTask only runs when the intent has extras, so without
        // them the pager stays empty.
        currentFilePosition = 0;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                currentFilePosition = bundle.getInt("position");
                album = bundle.getString("album");
                new AlbumTask().execute();
            }
        }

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
        // Removes the listener that setImageGallery registered.
        viewPager.removeOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Keeps the header in step with the page the user swiped to.
     */
    @Override
    public void onPageSelected(int position) {
        if (viewPager != null) {
            viewPager.setCurrentItem(position);
            setTitle(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.vp);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * Creates a new adapter from files on each call, so a reload after delete replaces the old
     * pages.
     */
    private void setImageGallery() {
        fullScreenImageGalleryAdapter = new FullScreenImageGalleryAdapter(files, Constants.PALETTE_COLOR_TYPE);
        viewPager.setAdapter(fullScreenImageGalleryAdapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(currentFilePosition);
        setTitle(currentFilePosition);
    }

    /**
     * Counts pages from the adapter, so position 2 of 10 pages shows "3 of 10".
     */
    @Override
    public void setTitle(int position) {
        if (viewPager != null) {
            if (files.size() >= 1) {
                int total = viewPager.getAdapter().getCount();
                HeaderTextView headerTextView = findViewById(R.id.tv_my_avg);
                headerTextView.setText(String.format("%d of %d", position + 1, total));
            }
        }
    }

    /**
     * The target is the previous page: deleting page 0 gives -1 and closes the screen, while
     * deleting page 3 reloads the album and reopens at page 2.
     */
    public void deleteAction(View view) {
        currentFilePosition = viewPager.getCurrentItem() - 1;
        files.get(viewPager.getCurrentItem()).delete();
        fullScreenImageGalleryAdapter.notifyDataSetChanged();
        if (currentFilePosition <= -1) {
            finish();
        } else {
            new AlbumTask().execute();
        }
    }

    public void rotateLeftAction(View view) {
    }

    public void rotateRightAction(View view) {
    }

    /**
     * Prefers unencrypted bytes over stored image bytes, writes them as a PNG into the cache dir
     * under the file's last path segment and sends it through ACTION_SEND with a read grant on the
     * FileProvider URI.
     */
    public void shareAction(View view) {
        DBFile file = files.get(viewPager.getCurrentItem());
        String name = file.getName();

        File imagePath = getCacheDir();
        File newFile = new File(imagePath, new File(name).getName());
        byte[] data = file.getUnencryptedData() != null ? file.getUnencryptedData() : file.getImageData();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        try {
            FileOutputStream outStream = new FileOutputStream(newFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            Utils.reportException(e);
        }

        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", newFile);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, getResources().getString(R.string.gallery_sender_email_address));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.gallery_message));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.gallery_subject));
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(emailIntent);

    }

    /**
     * Queries on a background thread; onPostExecute runs on the main thread, where touching the
     * views is allowed.
     */
    class AlbumTask extends AsyncTask<Void, Void, List<DBFile>> {

        @Override
        protected List<DBFile> doInBackground(Void... voids) {
            return DBFile.find(DBFile.class, "folder = ? AND mime_type = ?", album, "jpg");
        }

        @Override
        protected void onPostExecute(List<DBFile> files) {
            super.onPostExecute(files);
            // The qualified name is needed because the parameter has the same name as the field.
            FullScreenImageGalleryActivity.this.files = new ArrayList<>(files);
            setImageGallery();
        }
    }
}
