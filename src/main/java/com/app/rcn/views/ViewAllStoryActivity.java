/*
 * Shows a full-screen, swipeable gallery of stories, either for one contact passed in the "user"
 * extra or, with no contact, for the stories of the last six days. onCreate loads the messages
 * from DBMessage, sorts them newest first with CustomComparator and binds them to a Gallery
 * through AllStoryAdapter. In contact mode it also marks that contact's stories viewed and seen,
 * broadcasts the change and enables the reply bar and the segmented progress bar. Selecting a
 * gallery item updates the position counter and, in contact mode, the story that reply acts on.
 * Reply pauses the progress bar until ReplyMsgActivity returns RESULT_OK for request code 1111,
 * and onDestroy empties and removes the decrypted-file cache directory.
 */
package com.app.rcn.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.adapter.AllStoryAdapter;
import com.muneikh.SegmentedProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ViewAllStoryActivity extends BaseActivity {


    @BindView(R.id.galleryStoryImages)
    Gallery galleryStoryImages;
    @BindView(R.id.progress_bar1)
    SegmentedProgressBar segmentProgressBar;
    @BindView(R.id.progressRl)
    RelativeLayout progressRl;
    @BindView(R.id.tvCaption)
    TextView tvCaption;
    @BindView(R.id.tvCount)
    TextView tvCount;
    @BindView(R.id.ivCircular)
    ImageView ivCircular;
    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.tvTimeago)
    TextView tvTimeago;
    @BindView(R.id.edittext_message)
    EditText editTextMessage;
    @BindView(R.id.button_reply)
    Button button_reply;
    @BindView(R.id.relativeLayout4)
    RelativeLayout relativeLayout4;




    /**
     * Stories in display order; after the sort in onCreate the adapter and the selection listener
     * both index into this same list.
     */
    ArrayList<DBMessage> alMessage;
    int i = 0;
    int dur = 0;
    /**
     * Set to true while the reply screen is open and back to false when it returns RESULT_OK.
     */
    boolean progressPaused = false;
    DBRavnUser user;
    /**
     * Story currently selected in contact mode. It stays null until the first selection, and
     * onReplyClick does nothing while it is null.
     */
    private DBMessage message;
    private boolean isViewed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag is added before setContentView so the first layout pass already has
        // no status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_view_alll_story);
        ButterKnife.bind(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("user")) {
                user = (DBRavnUser) extras.getSerializable("user");
            }
            if (extras.containsKey("isViewed"))
                isViewed = extras.getBoolean("isViewed");
        }
        alMessage = new ArrayList<>();
        if (user != null) {
            // Stories are looked up by the lowercased phone number, and the same contact becomes
            // the active user before the viewed and seen flags are updated.
            alMessage.addAll(DBMessage.getAllStoryMessage(user.getPhoneNumber().toLowerCase()));
            AppController.getInstance().setActiveUser(user.getPhoneNumber());
            DBMessage.updateViewedStory(user.getPhoneNumber());
            DBMessage.updateSeenStory(user.getPhoneNumber());
            // The broadcast is limited to this app's package. On API 16 and later the foreground
            // flag lets receivers run at foreground priority.
            Intent intent = new Intent("rcn.xmpp.viewednewstory");
            intent.setPackage(getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            sendBroadcast(intent);
        } else {
            // With no contact, the cutoff is six days before now, passed as epoch milliseconds in
            // string form. Opened on the 10th at 09:00, the cutoff is the 4th at 09:00.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_YEAR, -6);
            cal.getTime();
            List<DBMessage> msgs = DBMessage.lastWeekStories(cal.getTimeInMillis() + "");
            if (msgs != null) {
                alMessage.addAll(msgs);
                AppController.getInstance().setActiveUser(AppController.getInstance().getMyUserId());
            } else {
                // A null query result closes the screen as cancelled.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }

        }
        // An empty list also closes the screen as cancelled, which covers a contact with no
        // stories.
        if (alMessage.size() == 0) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
        // Sorts before the adapter is created, so gallery position 0 is the newest story.
        Collections.sort(alMessage, new CustomComparator());


        this.galleryStoryImages = (Gallery) findViewById(R.id.galleryStoryImages);
        AllStoryAdapter storyAdapter = new AllStoryAdapter(getApplicationContext(), alMessage);
        galleryStoryImages.setAdapter(storyAdapter);
        // Selection callbacks fire only once a fling settles, so the counter does not step through
        // every item passed on the way.
        galleryStoryImages.setCallbackDuringFling(false);

        // Contact mode shows the reply bar with the contact's name and photo. Own-stories mode
        // hides it and fetches the user's own name asynchronously.
        if (user != null) {
            relativeLayout4.setVisibility(View.VISIBLE);
            tvTitle.setText(user.getName());
            setupProfileImage(ivCircular, user.getPhoneNumber(), false);

        } else {
            relativeLayout4.setVisibility(View.GONE);
            setGetUserDetail(AppController.getInstance().getMyUserId(), tvTitle);
            setupProfileImage(ivCircular, AppController.getInstance().getMyUserId(), true);
        }

        if (user != null) {
            button_reply.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onReplyClick(view);
                }
            });
            // The progress bar is set up only in contact mode; own-stories mode never configures
            // or resumes it.
            setupSegmentedProgressBar(segmentProgressBar);
        }


        this.galleryStoryImages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (user != null) {
                    dur = 0;
                    message = alMessage.get(position);
                }

                // The counter is 1-based: the third of five stories shows "3/5".
                tvCount.setText((position + 1) + "/" + alMessage.size());
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    private void setupSegmentedProgressBar(SegmentedProgressBar segmentProgressBar) {
        // Each segment fills automatically over 5000 ms, and segments are separated by 10-pixel
        // black dividers.
        segmentProgressBar.enableAutoProgressView(5000L);
        segmentProgressBar.setDividerColor(Color.BLACK);
        segmentProgressBar.setDividerEnabled(true);
        segmentProgressBar.setDividerWidth(10);
        segmentProgressBar.setCornerRadius(getResources().getDimension(R.dimen.progress_bar_corner_radius));

        // Three equal colour stops give every segment a flat fill.
        segmentProgressBar.setShader(new int[]{
                getResources().getColor(R.color.background_segmented_progessbar_filled),
                getResources().getColor(R.color.background_segmented_progessbar_filled),
                getResources().getColor(R.color.background_segmented_progessbar_filled)
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 1111 matches the request code used in onReplyClick. The reply button hidden there is
            // shown again and the progress bar resumes only on RESULT_OK.
            if (requestCode == 1111 && user != null) {
                button_reply.setVisibility(View.VISIBLE);
                progressPaused = false;
                segmentProgressBar.resume();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes auto-progress on every return to the foreground, including after the reply
        // screen closes.
        if (user != null) {
            segmentProgressBar.resume();
        }

    }

    public void setGetUserDetail(String userJId, final TextView tvUserName) {
        // The name arrives asynchronously. success expects a String name and failure expects a
        // String error message, which is shown as a toast.
        APIHandler.shared().getFriendDetails(getApplicationContext(), userJId, new APIListener() {

            @Override
            public void success(Object object) {

                String friendName = (String) object;
                tvUserName.setText(friendName);
            }

            @Override
            public void failure(Object object) {

                final String errorMessage = (String) object;
                if (ViewAllStoryActivity.this.getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Looks up the user by id and, if none exists, saves a new user with the id as both
     * constructor values. With no stored image it draws a gray circle holding the first letter of
     * the name in upper case ("alex" gives "A") with a purple border; otherwise ImageUtils loads
     * the stored image.
     */
    private void setupProfileImage(ImageView imageView, String jpuserId, boolean isMyImage) {

        if (jpuserId != null) {

            DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(jpuserId);
            if (ravnUser == null) {
                ravnUser = new DBRavnUser(jpuserId, jpuserId);
                ravnUser.save();
            }

            ravnUser.setIsCurrentUser(true);

            if (DBRavnUser.ravnUserOfUserName(jpuserId).isEmptyProfileImageData()) {

                String name = DBRavnUser.ravnUserOfUserName(jpuserId).getName().substring(0, 1).toUpperCase();
                Bitmap profilePicture = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50.0F, name);
                ivCircular.setImageBitmap(Utils.addBorderToCircularBitmap(profilePicture, 2, Color.parseColor("#6A23A8")));
            } else {
                ImageUtils.setProfileImage(this, ivCircular, DBRavnUser.ravnUserOfUserName(jpuserId));
            }
        }
    }

    /**
     * Closing reports RESULT_OK to the caller, as the back button does.
     */
    @OnClick(R.id.closeStory)
    void onClickCloseStory() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Pauses progress and hides the reply button before opening the reply screen; onActivityResult
     * undoes both. The story's file id, message id and message body (sent as "url") identify what
     * is being replied to.
     */
    private void onReplyClick(View view) {
        if (user == null || message == null) {
            return;
        }
        segmentProgressBar.pause();
        progressPaused = true;
        view.setVisibility(View.GONE);
        Intent replyIntent = new Intent(this, ReplyMsgActivity.class);
        replyIntent.putExtra("user", user.getPhoneNumber());
        replyIntent.putExtra("fileId", message.getFileId());
        replyIntent.putExtra("msgId", message.getMessageId());
        replyIntent.putExtra("url", message.getMsg());
        startActivityForResult(replyIntent, 1111);
        this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    // Newest stories first
    public class CustomComparator implements Comparator<DBMessage> {


        @Override
        public int compare(DBMessage o1, DBMessage o2) {

            // The arguments are compared in reverse, so a story dated later sorts before an
            // earlier one.
            return o2.getDate().compareTo(o1.getDate());
        }


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Deletes each entry of the decrypted-file cache directory and then the directory itself,
        // so decrypted story media does not outlive the screen.
        File file = new File(CacheHelper.getRavnDecrpted());

        if (file.isDirectory()) {
            String[] children = file.list();

            if (children != null && children.length > 0)
                for (int i = 0; i < children.length; i++) {
                    new File(file, children[i]).delete();
                }
        }


        // The directory is now empty so delete it
        if (file.exists())
            file.delete();
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK, the same result as the close button.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
