/*
 * Shows a three-column grid of built-in background drawables, with this activity acting as the
 * adapter's selection handler. A tap on position p opens PhotoEditorActivity with bgDrawables[p],
 * from set to default_bg, and fromScreen copied from this activity's own extras. When the editor
 * returns RESULT_OK for request 1000, this activity returns RESULT_OK to its caller and finishes,
 * so a completed edit closes both screens.
 */
package com.app.rcn.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.app.rcn.R;
import com.app.rcn.handler.HandleSelectedImage;
import com.app.rcn.views.adapter.DefaultBgAdapter;

public class RavnDefaultBGActivity extends AppCompatActivity implements HandleSelectedImage {
    @BindView(R.id.imageView_back_default_bg)
    ImageView imageViewBackDefaultBg;
    AmazonS3Client s3Client;
    AWSCredentials awsCredentials;
    @BindView(R.id.recyclerViewBg)
    RecyclerView recyclerViewBg;

    /**
     * handleImage indexes this array by the selected position, so positions must stay within 0 to
     * 6 for these seven entries.
     */
    int bgDrawables[] = new int[]{R.drawable.colored_leaves_bg,R.drawable.black_bg,R.drawable.herbs_bg,R.drawable.pattern_bg
            ,R.drawable.polygonal_bg_reddish_purple,R.drawable.seemless_bg,R.drawable.splash_bg};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ravn_default_bg);
        ButterKnife.bind(this);

        DefaultBgAdapter imageAdapter = new DefaultBgAdapter(RavnDefaultBGActivity.this, this, bgDrawables);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(RavnDefaultBGActivity.this, 3);
        recyclerViewBg.setLayoutManager(gridLayoutManager);
        recyclerViewBg.setAdapter(imageAdapter);

        imageViewBackDefaultBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void handleImage(int position) {
        Intent photoIntent = new Intent(RavnDefaultBGActivity.this, PhotoEditorActivity.class);
        photoIntent.putExtra("from", "default_bg");
        // The launching intent must carry extras. A missing fromScreen key only passes null along,
        // but an intent with no extras at all throws here.
        photoIntent.putExtra("fromScreen", getIntent().getExtras().getString("fromScreen"));
        photoIntent.putExtra("background",bgDrawables[position]);
        startActivityForResult(photoIntent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or other result leaves this grid open so another background can be chosen.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }

    }
}
