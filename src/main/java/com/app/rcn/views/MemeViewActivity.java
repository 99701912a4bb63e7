/*
 * Hosts a MemeView, returns the selected meme to the caller as a result and then finishes. A
 * selection copies the file into internal storage under a new name that keeps the original
 * extension. If the copy fails, the original location is returned instead. The back button
 * finishes without setting a result.
 */
package com.app.rcn.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.app.rcn.R;
import com.app.rcn.meme.MemeSelectedCallback;
import com.app.rcn.meme.MemeView;
import com.app.rcn.utils.FileUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Meme picker. The result carries "url" and "type" = "meme", which ImageManagerBaseActivity
 * handles under PICK_MEME_ACTIVITY_REQUEST_CODE.
 */
public class MemeViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meme_view);

        ImageView imageView = (ImageView)findViewById(R.id.image);
        MemeView memeView = (MemeView)findViewById(R.id.meme);
        ImageView backImageView = (ImageView)findViewById(R.id.imageView_back_media);

        // Runs on each selection and ends the activity every time, whether or not the copy
        // succeeds.
        memeView.setSelectedCallback(new MemeSelectedCallback() {
            @Override
            public void onMemeSelected(String imageUri) {
                Log.v("Giphy", "image uri: " + imageUri);

                // imageUri is used as a local file path, and only its extension is kept, so
                // "x/a.gif" becomes a new name built from "gif".
                String gifFileName = FileUtils.getFileName(FilenameUtils.getExtension(imageUri));
                String gifImageFilePath = FileUtils.getFullInternalPath(MemeViewActivity.this, gifFileName);
                File tempGIFFile = new File(gifImageFilePath);
                try {
                    if (!tempGIFFile.exists()) {
                        tempGIFFile.createNewFile();
                    }
                    org.apache.commons.io.FileUtils.copyFile(new File(imageUri), tempGIFFile);

                    Intent intent = new Intent();
                    intent.putExtra("url", tempGIFFile.getAbsolutePath());
                    intent.putExtra("type", "meme");
                    setResult(RESULT_OK, intent);
                } catch (Exception e) {
                    Intent intent = new Intent();
                    intent.putExtra("url", imageUri);
                    intent.putExtra("type", "meme");
                    setResult(RESULT_OK, intent);
                }

                finish();
            }


        });

        memeView.initializeView("YOUR_MEME_API_KEY", 5 * 1024 * 1024);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without setResult, so the caller gets RESULT_CANCELED and
                // ImageManagerBaseActivity ignores it.
                onBackPressed();
            }
        });
    }


}
