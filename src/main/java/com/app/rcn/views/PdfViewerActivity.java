/*
 * Binds the layout's PDF view, sets the title and back arrow, then loads the file named by the
 * intent, or only logs when no path came.
 */
package com.app.rcn.views;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.rcn.R;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

/**
 * Shows a local PDF file, given as the "path" extra; "name" is shown as the title.
 */
public class PdfViewerActivity extends BaseActivity {

    private static final String TAG = "PdfViewerActivity";

    @BindView(R.id.pdfview)
    PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        // Binding must follow setContentView so that pdfView is found in the inflated layout.
        ButterKnife.bind(this);

        String path = getIntent().getStringExtra("path");
        String name = getIntent().getStringExtra("name");

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
        // The title falls back to the file's last name part (for example, /sdcard/a/report.pdf
        // gives report.pdf), and to an empty string when neither extra is set.
        tvTitle.setText(name != null ? name : (path != null ? new File(path).getName() : ""));
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (path != null) {
            Log.d(TAG, "showing " + path);
            pdfView.fromFile(new File(path)).load();
        } else {
            // Without a path the view stays empty and the screen stays open.
            Log.e(TAG, "no \"path\" extra");
        }
    }
}
