/*
 * Lists updates passed in as a parcelable list under the data extra. With a non-empty list, the
 * RecyclerView shows them through RavnUpdatesAdapter and the empty-state text is hidden; otherwise
 * only the no-updates text shows. The back image returns to the previous screen.
 */
package com.app.rcn.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.views.adapter.RavnUpdatesAdapter;
import com.app.rcn.views.models.RavnUpdatesModel;

import java.util.List;

public class RavnUpdates extends AppCompatActivity {

    @BindView(R.id.recyclerView_updates)
    RecyclerView recyclerViewUpdates;
    @BindView(R.id.textView_no_updates)
    TextView textViewNoUpdates;
    List<RavnUpdatesModel> alRavnUpdates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ravn_updates);
        ButterKnife.bind(this);

        // Missing extras or a missing data key leave alRavnUpdates null, which the check below
        // treats the same as an empty list.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("data")) {
                alRavnUpdates = getIntent().getExtras().getParcelableArrayList("data");
            }
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(RavnUpdates.this);
        recyclerViewUpdates.setLayoutManager(linearLayoutManager);

        if (alRavnUpdates != null && alRavnUpdates.size() > 0) {
            textViewNoUpdates.setVisibility(View.GONE);
            recyclerViewUpdates.setVisibility(View.VISIBLE);

            recyclerViewUpdates.setAdapter(new RavnUpdatesAdapter(RavnUpdates.this, alRavnUpdates));
        } else {
            textViewNoUpdates.setVisibility(View.VISIBLE);
            recyclerViewUpdates.setVisibility(View.GONE);
        }

    }

    /**
     * Called by the generated binding when img_back is clicked, and hands off to the superclass
     * back handling.
     */
    @OnClick(R.id.img_back)
    void back() {
        super.onBackPressed();
    }
}
