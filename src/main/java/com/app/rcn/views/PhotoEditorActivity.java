package com.app.rcn.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.Utils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Preview step between picking or shooting a picture and sending it. The picture
 * ("selectedImagePath", or the drawable in "background") is written to "path"/"name" and handed
 * on: back to the caller with "imagePath", "IMAGE_FILE_NAME", "IMAGE_FILE_PATH" and "from" for
 * chat, and on to ChooseStoryMemberActivity with the same extras for a story.
 */
public class PhotoEditorActivity extends BaseActivity {

    private static final String TAG = "PhotoEditorActivity";

    private String from;
    private String fromScreen;
    private String selectedImagePath;
    private int background;
    private File outputFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        Intent intent = getIntent();
        from = intent.getStringExtra("from");
        fromScreen = intent.getStringExtra("fromScreen");
        selectedImagePath = intent.getStringExtra("selectedImagePath");
        background = intent.getIntExtra("background", 0);
        String path = intent.getStringExtra("path");
        String name = intent.getStringExtra("name");
        if (TextUtils.isEmpty(path)) {
            path = FileUtils.getFullPathOnly(this);
        }
        if (TextUtils.isEmpty(name)) {
            name = FileUtils.getImageFileName("jpg");
        }
        // "path" is a folder, except when a caller hands over the picture file itself.
        if (path.contains(".jpg") || path.contains(".jpeg") || path.contains(".png")) {
            outputFile = new File(path);
        } else {
            outputFile = new File(path, name);
        }

        ImageView imageView = (ImageView) findViewById(R.id.photo_editor_image);
        if (background != 0) {
            imageView.setImageResource(background);
        } else {
            File source = getSourceFile();
            RavnGlide.with(this)
                    .load(source)
                    .placeholder(R.drawable.korrax_place_holder)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(imageView);
        }

        findViewById(R.id.imageView_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.tvNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    /**
     * The picked picture, or the output file itself when the picture is already there (camera
     * shots, and a story opened again from ChooseStoryMemberActivity).
     */
    private File getSourceFile() {
        if (!TextUtils.isEmpty(selectedImagePath) && new File(selectedImagePath).exists()) {
            return new File(selectedImagePath);
        }
        return outputFile;
    }

    private boolean saveOutput() {
        try {
            File parent = outputFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (background != 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), background);
                FileOutputStream out = new FileOutputStream(outputFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
            } else {
                File source = getSourceFile();
                if (!source.getCanonicalPath().equals(outputFile.getCanonicalPath())) {
                    org.apache.commons.io.FileUtils.copyFile(source, outputFile);
                }
            }
            return outputFile.exists();
        } catch (Exception e) {
            Utils.reportException(e);
            return false;
        }
    }

    private void next() {
        if (!saveOutput()) {
            Log.e(TAG, "could not write " + outputFile);
            Toast.makeText(this, R.string.some_problem_occured, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TAG, "picture ready at " + outputFile.getAbsolutePath() + " for " + fromScreen);

        Intent result = new Intent();
        result.putExtra("imagePath", outputFile.getAbsolutePath());
        result.putExtra("IMAGE_FILE_NAME", outputFile.getName());
        result.putExtra("IMAGE_FILE_PATH", outputFile.getParent());
        if (from != null) {
            result.putExtra("from", from);
        }

        // Only chat takes the picture back; every other caller is a story, picked by the friends
        // and lists on the next screen.
        if (!"chat".equalsIgnoreCase(fromScreen)) {
            Intent chooseMembers = new Intent(this, ChooseStoryMemberActivity.class);
            chooseMembers.putExtras(result);
            startActivity(chooseMembers);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
