/*
 * Hosts a GIF picker view. When a GIF is chosen, it copies the file into internal storage and
 * returns that path with type "gif" as RESULT_OK. If the copy fails, it returns the original URI
 * instead. The back icon goes through onBackPressed.
 */
package com.app.rcn.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.app.rcn.R;
import com.app.rcn.giphy.GifSelectedCallback;
import com.app.rcn.giphy.GiphyView;
import com.app.rcn.utils.FileUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class GiphyViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giphy_view);
        ImageView image = (ImageView) findViewById(R.id.image);
        GiphyView giphyView = (GiphyView) findViewById(R.id.giphy);
        ImageView imageView_back_media = (ImageView) findViewById(R.id.imageView_back_media);

        giphyView.setSelectedCallback(new GifSelectedCallback() {
            @Override
            public void onGifSelected(String uri) {
                Log.v("Giphy", "image uri: " + uri);

                //copying gif file to internal storage and sending its path back

                String ext = FilenameUtils.getExtension(uri);
                // The destination name is built only from the source extension, through
                // FileUtils.getFileName.
                File gifFile = new File(FileUtils.getFullInternalPath(GiphyViewActivity.this, FileUtils.getFileName(ext)));

                try {
                    if (!gifFile.exists())
                        gifFile.createNewFile();
                    // The uri is read as a local file path, and copyFile writes over the empty
                    // file created just above.
                    org.apache.commons.io.FileUtils.copyFile(new File(uri), gifFile);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("url", gifFile.getAbsolutePath());
                    returnIntent.putExtra("type", "gif");
                    setResult(Activity.RESULT_OK, returnIntent);
                } catch (Exception e) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("url", uri);
                    returnIntent.putExtra("type", "gif");
                    setResult(Activity.RESULT_OK, returnIntent);
                }
                // This runs after both branches, so the activity closes once either result has
                // been set.
                finish();
            }
        });

        giphyView.initializeView("YOUR_GIPHY_API_KEY", 1024 * 1024 * 5);

        imageView_back_media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }
}
