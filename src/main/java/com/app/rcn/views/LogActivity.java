/*
 * Shows the log layout and binds its logs text view; nothing in this class writes to that view.
 */
package com.app.rcn.views;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.rcn.R;

public class LogActivity extends BaseActivity {
    @BindView(R.id.logs)
    TextView logs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        ButterKnife.bind(this);
    }
}
