/*
 * Shows a grid of decoy choices and hands the selected one to DecoySelectedActivity. Two resource
 * string arrays run in parallel: one holds alias values and the other holds display titles at the
 * same index. Both arrays feed the adapter and the click listener. Picking the alias already
 * stored under "fakescreen_value" shows an alert instead of moving on. Any other pick starts the
 * next screen with the title, the alias and the "kill" flag this activity received.
 */
package com.app.rcn.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.rcn.R;
import com.app.rcn.views.adapter.DecoyOptionAdapter;

public class DecoyOptionActivity extends BaseActivity {
	@BindView(R.id.toolbar)
	Toolbar mToolbar;
	@BindView(R.id.image_view_group_more)
	ImageView image_view_group_more;
	@BindView(R.id.tvTitle)
	TextView tvTitle;
	@BindView(R.id.backArrow)
	TextView backArrow;
	@BindView(R.id.gridView)
	GridView gridView;

	private String[] aliasArray;
	private String[] aliasTitleArray;
	/**
	 * Passed through unchanged from the incoming intent to DecoySelectedActivity; it stays false
	 * when the extra is absent.
	 */
	private boolean kill = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_decoy_option);
		ButterKnife.bind(this);

		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("kill"))
			kill = getIntent().getExtras().getBoolean("kill");

		// Re-reads mToolbar and tvTitle with findViewById, replacing the bound values; tvTitle is
		// now searched only inside the toolbar.
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		tvTitle = (TextView) mToolbar.findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.select_decoy_header));
		image_view_group_more.setVisibility(View.GONE);
		backArrow.setText(getString(R.string.back));
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DecoyOptionActivity.this.finish();
			}
		});

		// The two arrays are indexed together, so they must share length and order: grid item i is
		// aliasArray[i], titled aliasTitleArray[i].
		aliasArray  = getResources().getStringArray(R.array.fake_screen_values);
		aliasTitleArray  = getResources().getStringArray(R.array.fake_screen_list);
		DecoyOptionAdapter adapter = new DecoyOptionAdapter(this, aliasArray, aliasTitleArray);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new DecoyOptionOnItemClickListener());
	}

	/**
	 * Modal dialog with a single OK button that only dismisses it.
	 */
	public void showAlert(String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.alert));
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
		alertDialog.show();
	}

	private class DecoyOptionOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DecoyOptionActivity.this);
			// When nothing has been saved yet, the default alias counts as current, so choosing
			// that entry triggers the alert.
			String preferredAlias = preferences.getString("fakescreen_value", "com.app.rcn.alias.rcn");
			// position indexes the arrays directly because the adapter was built from them in the
			// same order.
			String selectedAlias = aliasArray[position];
			if (preferredAlias.equals(selectedAlias)) {
				showAlert("You are currently using this app.\nPlease select some other decoy app.");
			} else {
				Intent intent = new Intent(DecoyOptionActivity.this, DecoySelectedActivity.class);
				intent.putExtra("kill", kill);
				intent.putExtra("decoy_title", aliasTitleArray[position]);
				intent.putExtra("decoy_alias", aliasArray[position]);
				startActivity(intent);
			}
		}
	}
}
