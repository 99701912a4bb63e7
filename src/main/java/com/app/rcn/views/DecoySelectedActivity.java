/*
 * Confirms a chosen decoy and applies it in the background. onCreate reads the title and alias
 * from the intent and shows the title with the icon that Utils maps from the alias. The confirm
 * button runs IAmABackgroundTask, which opens a progress dialog on the UI thread and then runs
 * AppController.createFakeScreen with the alias off that thread. After that, the task starts
 * HomeActivity in a new, cleared task and passes on the "kill" flag. The progress dialog is
 * dismissed in onDestroy.
 */
package com.app.rcn.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Utils;

public class DecoySelectedActivity extends AppCompatActivity {
	@BindView(R.id.tvDecoyTitle)
	TextView tvDecoyTitle;
	@BindView(R.id.imgDecoyIcon)
	ImageView imgDecoyImage;
	@BindView(R.id.button_confirm_decoy)
	AppCompatButton buttonConfirmDecoy;

	/**
	 * Set from the intent in onCreate and read on the background thread in doInBackground.
	 */
	private String decoyAlias;
	private boolean kill = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_decoy_selected);
		ButterKnife.bind(this);
		Intent intent = getIntent();
		String title = intent.getStringExtra("decoy_title");
		decoyAlias = intent.getStringExtra("decoy_alias");

		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("kill"))
			kill = getIntent().getExtras().getBoolean("kill");

		// Either extra being missing ends the activity.
		if(title == null ||decoyAlias == null) {
			finish();
		}

		tvDecoyTitle.setText(title);
		imgDecoyImage.setImageResource(Utils.getMipmapFromAlias(decoyAlias));
	}

	private void moveToHomeActivity(Intent intent) {
		startActivity(intent);
	}

	@OnClick(R.id.button_confirm_decoy)
	public void confirmClicked() {
		new IAmABackgroundTask().execute();
	}

	/**
	 * Public with a View parameter so it can serve as a click handler; it only closes the screen.
	 */
	public void cancelClicked(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CommonProgressDialog.dismissDialog();
	}

	class IAmABackgroundTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			CommonProgressDialog.showDialog(DecoySelectedActivity.this, DecoySelectedActivity.this.getResources().getString(R.string.decoy_progress));
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Intent intent = new Intent(DecoySelectedActivity.this, HomeActivity.class);
			intent.putExtra("kill", DecoySelectedActivity.this.kill);
			// CLEAR_TASK with NEW_TASK finishes every activity in the current task, this one
			// included, so back cannot return here; EXCLUDE_FROM_RECENTS keeps the new task out of
			// the recent apps list.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			moveToHomeActivity(intent);
		}

		@Override
		protected Boolean doInBackground(String... x) {
			AppController.getInstance().createFakeScreen(DecoySelectedActivity.this, decoyAlias);
			// onPostExecute starts HomeActivity without reading this value.
			return true;
		}
	}
}
