/*
 * Shows one story: reads the user, message id and flags from intent extras, marks the message
 * viewed, fills in name, relative time and avatar, and loads the story image from one of several
 * stored sources. A Handler runnable ticks once a second and closes the screen after about five
 * seconds, while a segmented progress bar auto-advances over the same 5000 ms. Touching the image
 * pauses both and lifting resumes them; reply pauses them and opens ReplyMsgActivity for request
 * code 1111, and only a RESULT_OK return restarts playback. getStringExtras must run before
 * initView, which does nothing unless both user and message were found.
 */
package com.app.rcn.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.muneikh.SegmentedProgressBar;

import java.io.File;

import org.ocpsoft.prettytime.PrettyTime;

public class ViewStoryActivity extends BaseActivity {

    @BindView(R.id.progress_bar1)
    SegmentedProgressBar segmentProgressBar;
    @BindView(R.id.storyImage)
    ImageView storyImage;
    @BindView(R.id.tvCaption)
    TextView tvCaption;

    @BindView(R.id.ivCircular)
    ImageView ivCircular;

    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.tvTimeago)
    TextView tvTimeago;
    ViewGroup.LayoutParams params;

    @BindView(R.id.relativeLayout4)

    RelativeLayout relativeLayout4;

    @BindView(R.id.edittext_message)
    EditText editTextMessage;
    @BindView(R.id.button_reply)
    Button button_reply;
    private boolean isViewed = true;
    private DBRavnUser user;
    private DBMessage message;
    private Handler handler;
    int i = 0;
    /**
     * Count of timer ticks; it is never reset, so a pause keeps the count and playback continues
     * from it.
     */
    int dur = 0;
    /**
     * Shared by the image touch listener, the reply flow, onActivityResult and onResume to know
     * whether playback was stopped by the user.
     */
    boolean progressPaused = false;

    private String TAG = "ViewStoryActivity";
    private int x_init_cord, y_init_cord;
    private boolean isReply = false;
    private long messageId;

    // Ticks once a second and closes the story on the sixth tick.
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Rescheduling happens before the check, so the runnable keeps posting itself after
            // closing until onDestroy removes it.
            handler.postDelayed(this, 1000L);
            dur++;
            // The first post runs at once, so dur goes 1 at 0 s, 2 at 1 s, up to 6 at 5 s; the
            // equality test closes the screen on that tick only.
            if (dur == 6) {
                onBackPressed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_view_story);
        ButterKnife.bind(this);
        getStringExtras();
        initView();
    }

    /**
     * getExtras must be non-null, so the activity needs at least one extra; without "messageId"
     * the lookup uses 0.
     */
    void getStringExtras() {
        if (getIntent().getExtras().containsKey("user"))
            user = DBRavnUser.ravnUserOfUserName(getIntent().getExtras().getString("user"));
        if (getIntent().getExtras().containsKey("isViewed"))
            isViewed = getIntent().getExtras().getBoolean("isViewed");
        if (getIntent().getExtras().containsKey("isReply"))
            isReply = getIntent().getExtras().getBoolean("isReply");
        if (getIntent().getExtras().containsKey("messageId"))
            messageId = getIntent().getExtras().getLong("messageId");
        message = DBMessage.getMessageFromId(messageId);
        // The message is marked viewed and saved before anything is shown, even if initView later
        // finishes the screen.
        if (message != null) {
            message.setIsViewed(true);
            message.save();
        }
    }

    @OnClick(R.id.closeStory)
    void onClickCloseStory() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        new Intent();
        // Every close path (timer, close button, back key) reports RESULT_OK to the caller.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        // Without both a user and a message, no views are filled and the timer never starts, so
        // the screen stays open until closed manually.
        if (user != null && message != null) {

            if (isReply) {
                relativeLayout4.setVisibility(View.VISIBLE);
            } else {
                relativeLayout4.setVisibility(View.GONE);
            }

            tvTitle.setText(user.getName());
            PrettyTime time = new PrettyTime();
            time.format(message.getDate());
            // A timestamp slightly in the future formats with "moments from now", which is shown
            // as "Just now"; any other date shows PrettyTime's phrase.
            if (time.format(message.getDate()).equals("moments from now") || time.format(message.getDate()).contains("moments from now")) {
                tvTimeago.setText("Just now");
            } else
                tvTimeago.setText(time.format(message.getDate()));

            if (user.isEmptyProfileImageData()) {
                // The placeholder avatar draws the first character of the phone number, so the
                // number must be non-empty here.
                String randomLetters = user.getPhoneNumber().substring(0, 1).toUpperCase();
                Bitmap bitmap1 = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50f, randomLetters);
                Bitmap bitmap = Utils.addBorderToCircularBitmap(bitmap1, 2, Color.parseColor("#6A23A8"));
                ivCircular.setImageBitmap(bitmap);

            }

            // Called in both cases, so it can replace the generated placeholder bitmap.
            ImageUtils.setProfileImage(this, ivCircular, user);

            DBFile dbFile = DBFile.findById(DBFile.class, Long.valueOf(message.getFileId()));
            DBFileEncrypt dbFileEncrypt = null;
            // Encrypted record lookup: by the DBFile id when a file row exists, else by a
            // thumbnail path derived from the message text.
            if (dbFile != null) {
                dbFileEncrypt = DBFileEncrypt.findFileById(String.valueOf(dbFile.getId()));
            } else if (message.getMsg() != null && message.getMsg().contains("@@@@@")) {
                // For a message like "cap@@@@@/a/b/pic.jpg", element 1 is "/a/b/pic.jpg" and the
                // lookup path becomes "<thumbDir>/pic.jpg.enc"; text must follow the separator for
                // element 1 to exist.
                String[] encryptUrl = message.getMsg().split("@@@@@");
                File targetFileNew = new File(encryptUrl[1]);
                File file = new File(CacheHelper.getThumbDir() + "/" + targetFileNew.getName() + ".enc");
                dbFileEncrypt = DBFileEncrypt.findFileByThumb(String.valueOf(file.getAbsolutePath()));
            }
            // Source priority: encrypted file, then a DBFile name under /data, then stored image
            // bytes, then unencrypted bytes, then the name as a Glide URL.
            if (dbFileEncrypt != null)
                setUpEncryptImage(this.storyImage, dbFileEncrypt.getEncryptedFilePath());
            else if (dbFile != null) {

                if (dbFile.getName() != null && !dbFile.getName().isEmpty() && dbFile.getName().startsWith("/data")) {
                    setUpImage(storyImage, dbFile.getName());
                } else if (!dbFile.isImageDataEmpty() && dbFile.getImageData().length > 0)
                    setUpImage(storyImage, dbFile.getImageData());
                else if (dbFile.getUnencryptedData() != null && dbFile.getUnencryptedData().length > 0)
                    setUpImage(storyImage, dbFile.getUnencryptedData());
                else {
                    setUpImage(storyImage, dbFile.getName());
                }
            } else {
                // finish only schedules closing; the rest of initView still runs on the same
                // message.
                finish();
            }

            // The caption text is stored but the view is hidden in both branches.
            if (message.getMsg() != null && !message.getMsg().isEmpty()) {
                tvCaption.setVisibility(View.GONE);
                tvCaption.setText(message.getMsg());
            } else
                tvCaption.setVisibility(View.GONE);


            // Consuming DOWN, MOVE, CANCEL and OUTSIDE lets the button deliver reply on ACTION_UP
            // through this listener.
            button_reply.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int action = MotionEventCompat.getActionMasked(event);
                    switch (action) {
                        case (MotionEvent.ACTION_DOWN):
                            return true;
                        case (MotionEvent.ACTION_MOVE):
                            return true;
                        case (MotionEvent.ACTION_UP):
                            onReplyClick(button_reply);
                            return true;
                        case (MotionEvent.ACTION_CANCEL):
                            return true;
                        case (MotionEvent.ACTION_OUTSIDE):
                            return true;
                        default:
                            return false;
                    }
                }
            });

            setupSegmentedProgressBar(segmentProgressBar);
            // Both the bar's 5000 ms and the runnable's six ticks give about five seconds of
            // display.
            createHandler(5 * 1000);

            storyImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true for every event keeps the image receiving the ACTION_UP that
                    // resumes playback.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        segmentProgressBar.pause();
                        handler.removeCallbacks(runnable);
                        progressPaused = true;

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Resuming posts the runnable at once, so a tick counts immediately:
                        // paused at dur 3, lifting makes it 4.
                        if (progressPaused) {
                            progressPaused = false;
                            segmentProgressBar.resume();
                            handler.post(runnable);
                        }
                    }
                    return true;

                }
            });

            // Because the touch listener consumes touches, this listener serves clicks made
            // without touch, such as performClick.
            button_reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onReplyClick(view);
                }
            });
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void setUpEncryptImage(ImageView imageView, String encryptUrl) {
        if (!TextUtils.isEmpty(encryptUrl)) {
            // The decrypted file name is the encrypted name without ".crypt", e.g. "x.jpg.crypt"
            // becomes "x.jpg" in the decrypted directory.
            File targetFileNew = new File(encryptUrl.replace(".crypt", ""));
            File file = CacheHelper.getDecryptedDir(targetFileNew.getName());
            // Decryption runs synchronously on the UI thread, and the path it returns is what
            // Glide loads.
            String url = DecryptFiles.decrypt(encryptUrl, getResources().getString(R.string.kms_cmk_id), file.getAbsolutePath());

            // getMaxHeight exists only from API 16, hence the version check before raising the
            // minimum height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setMinimumHeight(imageView.getMaxHeight());
            }
            RavnGlide.with(imageView.getContext())
                    .asBitmap()
                    .load(url)
                    .placeholder(R.drawable.korrax_place_holder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        } else {
            // An empty path clears the image instead of leaving an old one.
            imageView.setImageDrawable(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result leaves the reply button hidden and playback paused.
        if (resultCode == RESULT_OK && requestCode == 1111) {
            button_reply.setVisibility(View.VISIBLE);
            progressPaused = false;
            segmentProgressBar.resume();
            handler.post(runnable);
        }
    }

    private void onReplyClick(View view) {
        // Playback is paused and the button hidden before launching, and onActivityResult restores
        // both.
        segmentProgressBar.pause();
        handler.removeCallbacks(runnable);
        progressPaused = true;

        view.setVisibility(View.GONE);
        Intent intent = new Intent(this, ReplyMsgActivity.class);
        intent.putExtra("user", user.getPhoneNumber());
        intent.putExtra("fileId", message.getFileId());
        intent.putExtra("url", message.getMsg());
        // The reply screen receives the phone number, file id, raw message text and message id as
        // extras.
        intent.putExtra("msgId", message.getMessageId());
        startActivityForResult(intent, 1111);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    // Starts the story timer; the duration argument is not used.
    public void createHandler(int durationMillis) {
        // A new Handler replaces any earlier one, and the first post runs the tick without delay.
        handler = new Handler();
        handler.post(runnable);
    }

    private boolean keyboardShown(View rootView) {
        final int softKeyboardHeight = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        // The gap between the root's bottom and the visible frame's bottom is the covered height;
        // at density 2.0 the 100 dp limit is 200 px, so a 600 px gap returns true.
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    private void setUpImage(ImageView imageView, String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setMinimumHeight(imageView.getMaxHeight());
            }
            RavnGlide.with(imageView.getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .centerCrop()
                    .placeholder(R.drawable.korrax_place_holder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        } else {
            imageView.setImageDrawable(null);

        }
    }

    private void setUpImage(ImageView imageView, byte[] imageBytes) {
        if (imageBytes == null)
            return;
        // decodeByteArray returns null for undecodable bytes, which leaves the view empty.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        imageView.setImageBitmap(bitmap);
        return;
    }

    private void setupSegmentedProgressBar(SegmentedProgressBar progressBar) {
        SegmentedProgressBar segmentedProgressBar = progressBar;
        // Auto progress advances each segment over 5000 ms, matching the runnable's timeout.
        segmentedProgressBar.enableAutoProgressView(5000L);
        segmentedProgressBar.setDividerColor(Color.BLACK);
        segmentedProgressBar.setDividerEnabled(true);
        segmentedProgressBar.setDividerWidth(10F);
        float radius = getResources().getDimension(R.dimen.progress_bar_corner_radius);
        segmentedProgressBar.setCornerRadius(radius);
        // All three shader colors are the same resource, giving a single solid fill.
        int[] shader = new int[]{getResources().getColor(R.color.background_segmented_progessbar_filled), getResources().getColor(R.color.background_segmented_progessbar_filled), getResources().getColor(R.color.background_segmented_progessbar_filled)};
        segmentedProgressBar.setShader(shader);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the bar is resumed here; the runnable is not reposted.
        if (!progressPaused)
            segmentProgressBar.resume();
    }

    /**
     * These take a View so they fit the android:onClick handler signature.
     */
    public void addDivider(View view) {
        segmentProgressBar.addDivider();
    }

    public void pause(View view) {
        segmentProgressBar.pause();
    }

    public void resume(View view) {
        segmentProgressBar.resume();
    }

    public void reset(View view) {
        segmentProgressBar.reset();
    }

    @Override
    protected void onDestroy() {
        // Needed because the runnable reschedules itself indefinitely and would keep referencing
        // the activity.
        if (handler != null)
            handler.removeCallbacks(runnable);
        super.onDestroy();
    }
}
