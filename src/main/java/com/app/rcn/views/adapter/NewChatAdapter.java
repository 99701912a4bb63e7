package com.app.rcn.views.adapter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.app.rcn.R;
import com.app.rcn.database.DBMessage;
import com.app.rcn.handler.ChatItemClickHandler;
import com.app.rcn.handler.HandleDeleteImage;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.TextViewClickMovement;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.ChatActivity;
import com.app.rcn.views.UserInfo;
import com.app.rcn.views.customViewHolders.AudioCallViewHolder;
import com.app.rcn.views.customViewHolders.AudioViewHolder;
import com.app.rcn.views.customViewHolders.BanViewHolder;
import com.app.rcn.views.customViewHolders.BlankViewHolder;
import com.app.rcn.views.customViewHolders.CommentStoryViewHolder;
import com.app.rcn.views.customViewHolders.DocViewHolder;
import com.app.rcn.views.customViewHolders.ForwardViewHolder;
import com.app.rcn.views.customViewHolders.GBoardViewHolder;
import com.app.rcn.views.customViewHolders.GifViewHolder;
import com.app.rcn.views.customViewHolders.ImageViewHolder;
import com.app.rcn.views.customViewHolders.LocationViewHolder;
import com.app.rcn.views.customViewHolders.MoneyViewHolder;
import com.app.rcn.views.customViewHolders.QuoteMsgViewHolder;
import com.app.rcn.views.customViewHolders.TextViewHolder;
import com.app.rcn.views.customViewHolders.VideoCallViewHolder;
import com.app.rcn.views.customViewHolders.VideoViewHolder;
import com.app.rcn.views.customViewHolders.WelcomeViewHolder;
import com.app.rcn.xmpp.xep22.SendDisplayedStatus;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Binds the DBMessage list to one view holder per message type. It also holds the state of the
 * single audio clip playing at a time: player, seek bar, time label and last pressed play button.
 */
public class NewChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Constants, TextViewClickMovement.OnTextViewClickMovementListener {
    private static final int BASE_FONT_SIZE = 12;
    public final List<DBMessage> messages;
    private final ArrayList<Integer> alIndexDelete = new ArrayList<>();
    /**
     * 12-hour clock with an am/pm marker, in the device's default locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    private final Runnable updateSeekBarTime = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick, so once mediaPlayer is cleared the next run does nothing and
            // is not rescheduled.
            if (mediaPlayer != null) {
                //get current position
                timeElapsed = mediaPlayer.getCurrentPosition();
                //set seekbar progress
                seekBar.setProgress(timeElapsed);
                //set time remaining
                finalTime = mediaPlayer.getDuration();
                // Remaining time in ms, split into whole minutes and leftover seconds. For
                // example, 95500 ms gives 1 minute and 95 - 60 = 35 seconds, so the label shows
                // "01:35". Fractions of a second are dropped by the long casts.
                double timeRemaining = finalTime - timeElapsed;
                long mn = TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining);
                long sec = TimeUnit.MILLISECONDS.toSeconds((long) timeRemaining)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining));
                // Two digits each for minutes and seconds; 100 minutes or more simply widens the
                // minutes field.
                totalDuration.setText(String.format(Locale.getDefault(), "%02d:%02d", mn, sec));
                // Re-posts itself every 100 ms for as long as mediaPlayer is non-null. Setting
                // mediaPlayer to null is the only thing in this class that ends the loop. seekBar
                // and totalDuration must point at the row being played before this is first
                // posted.
                durationHandler.postDelayed(this, 100);
            }
        }
    };
    private final String currentSizeText;
    String TAG = "NewChatAdapter AWS";
    int msgCount = 0;
    public ChatActivity activity;
    private final LruCache<Long, Bitmap> mBitmapCache;
    private boolean firstUnread = false;
    private HandleDeleteImage iHandleDeleteImage;
    private ChatItemClickHandler iChatItemClickHandler;
    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private ImageButton lastBtnPlayPressed;
    private AWSCredentialsProvider sMobileClient;
    private TransferUtility sTransferUtility;
    private AmazonS3Client sS3Client;
    private AWSCredentials awsCredentials;
    private int duration = 0;
    private TextView totalDuration;
    private int finalTime = 0;
    private int timeElapsed = 0;
    private int countUnread = 0;
    /**
     * Created without a looper argument, so it uses the looper of the thread that builds the
     * adapter; the seek bar updates run on that thread.
     */
    private final Handler durationHandler = new Handler();
    private boolean group;
    private String groupName;
    private View selectedView = null;
    private List<String> groupMembers = new ArrayList<>();
    private UserInfo userInfo;

    public NewChatAdapter(ChatActivity activity, List<DBMessage> data) {
        // Keeps the caller's list itself, so changes made through either reference are seen by
        // both. The adapter still has to be notified of them.
        messages = data;
        this.activity = activity;
        // maxMemory() is in bytes; dividing by 1024 gives KB, the unit sizeOf below must also use.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // The cache gets one eighth of the heap limit. For example, a 256 MB heap gives 262144 KB,
        // so a 32768 KB cache.
        final int cacheSize = maxMemory / 8;
        mBitmapCache = new LruCache<Long, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Long key, Bitmap bitmap) {
                // Reports each bitmap's cost in KB to match cacheSize. Returning a count of
                // entries instead would make the limit mean entries, not KB.
                return bitmap.getByteCount() / 1024;
            }
        };
        // Read once here; later changes to the chat size setting are not picked up by this adapter
        // instance.
        currentSizeText = Utils.getCurrentChatSize(activity);
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setiHandleDeleteImage(HandleDeleteImage iHandleDeleteImage) {
        this.iHandleDeleteImage = iHandleDeleteImage;
    }

    public HandleDeleteImage getiHandleDeleteImage() {
        return iHandleDeleteImage;
    }

    public ChatItemClickHandler getiChatItemClickHandler() {
        return iChatItemClickHandler;
    }

    public void setiChatItemClickHandler(ChatItemClickHandler iChatItemClickHandler) {
        this.iChatItemClickHandler = iChatItemClickHandler;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<String> getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(List<String> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public int getCount() {
        return messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh;
        View view;
        // The view type number alone picks the layout and holder. Types 12 and 13 share one row
        // layout, as do 14 and 15 and also 19 and 20. Type 18 and any other unlisted number fall
        // through to the blank view.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.left_text_msg_view, viewGroup, false);
                vh = new TextViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.left_image_msg_view, viewGroup, false);
                vh = new ImageViewHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.left_video_msg_view, viewGroup, false);
                vh = new VideoViewHolder(view);
                break;
            case 3:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.left_audio_msg_view, viewGroup, false);
                vh = new AudioViewHolder(view);
                break;
            case 4:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.left_doc_msg_view, viewGroup, false);
                vh = new DocViewHolder(view);
                break;
            case 5:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.right_text_msg_view, viewGroup, false);
                vh = new TextViewHolder(view);
                break;
            case 6:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.right_image_msg_view, viewGroup, false);
                vh = new ImageViewHolder(view);
                break;
            case 7:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.right_video_msg_view, viewGroup, false);
                vh = new VideoViewHolder(view);
                break;
            case 8:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.right_audio_msg_view, viewGroup, false);
                vh = new AudioViewHolder(view);
                break;
            case 9:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.right_doc_msg_view, viewGroup, false);
                vh = new DocViewHolder(view);
                break;
            case 10:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.left_story_comment_msg_view, viewGroup, false);
                vh = new CommentStoryViewHolder(view);
                break;
            case 11:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.right_story_comment_msg_view, viewGroup, false);
                vh = new CommentStoryViewHolder(view);
                break;
            case 12:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.call_list_row, viewGroup, false);
                vh = new VideoCallViewHolder(view);
                break;
            case 13:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.call_list_row, viewGroup, false);
                vh = new AudioCallViewHolder(view);
                break;
            case 14:
            case 15:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.quote_msg_view, viewGroup, false);
                vh = new QuoteMsgViewHolder(view);
                break;
            case 16:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.right_gboard_msg_view, viewGroup, false);
                vh = new GBoardViewHolder(view);
                break;
            case 17:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.left_gboard_msg_view, viewGroup, false);
                vh = new GBoardViewHolder(view);
                break;
            case 19:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.right_loc_msg_view, viewGroup, false);
                // The same layout serves both location types; only the boolean passed to the
                // holder tells them apart.
                vh = new LocationViewHolder(view, true);
                break;
            case 20:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.right_loc_msg_view, viewGroup, false);
                vh = new LocationViewHolder(view, false);
                break;
            case 21:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.welcome_text_msg_view, viewGroup, false);
                vh = new WelcomeViewHolder(view);
                break;
            case 22:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.right_gif_msg_view, viewGroup, false);
                vh = new GifViewHolder(view);
                break;
            case 23:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.left_gif_msg_view, viewGroup, false);
                vh = new GifViewHolder(view);
                break;
            case 24:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.left_forward_msg_view, viewGroup, false);
                vh = new ForwardViewHolder(view);
                break;
            case 25:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.right_forward_msg_view, viewGroup, false);
                vh = new ForwardViewHolder(view);
                break;
            case 26:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ban_text_msg_view, viewGroup, false);
                vh = new BanViewHolder(view);
                break;
            case 27:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.receive_money_view, viewGroup, false);
                vh = new MoneyViewHolder(view);
                break;
            case 28:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.send_money_view, viewGroup, false);
                vh = new MoneyViewHolder(view);
                break;
            // use as default blank view
            default:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.blank_view, viewGroup, false);
                vh = new BlankViewHolder(view);
                break;
        }
        return vh;
    }

    private void notifyReceiverMessageStatus(boolean seen, DBMessage message) {
        // When seen, the flag is stored locally. Otherwise a 'displayed' status goes to the
        // sender, addressed by the sender's id joined with a fixed domain part.
        if (seen) {
            message.setSeen(true);
            DBMessage.updateSeenStatus(message.getMessageId());
        } else {
            //send 'displayed' status via a message
            new SendDisplayedStatus(message.getMessageId(), message.getFromId() + "@203.0.113.10").start();
        }
        // Runs in both branches, so a seen broadcast goes out whether or not the message was
        // already marked seen.
        sendSeenBroadcast(message.getNumber());
    }

    /**
     * Maps the delivery state of an own message to its status icon. A null state and every state
     * except Sent show the pending icon.
     */
    private void setMyMessageStatusView(ImageView statusImage, DBMessage message) {
        statusImage.setVisibility(View.VISIBLE);

        MessageDeliveryStatus sent = message.getSent();
        if (sent == null) {
            statusImage.setImageResource(R.mipmap.ic_chats_status_pending);
            return;
        }

        if (sent == MessageDeliveryStatus.NotSent) {
            statusImage.setImageResource(R.mipmap.ic_chats_status_pending);
        } else if (sent == MessageDeliveryStatus.Sending) {
            statusImage.setImageResource(R.mipmap.ic_chats_status_pending);
        } else if (sent == MessageDeliveryStatus.Sent) {
            // The single tick is set first and only replaced below for one-to-one chats. Group
            // messages therefore never show more than one tick.
            statusImage.setImageResource(R.mipmap.ic_chats_single_tick);

            if (!message.isGroup()) {

                // Seen is checked before delivered, so a message that is both shows the purple
                // double tick.
                if (message.isSeen()) {       // Seen
                    statusImage.setImageResource(R.mipmap.ic_chats_double_tick_purple);
                } else if (message.isDelivered()) { // Delivered
                    statusImage.setImageResource(R.mipmap.ic_chats_double_tick);
                }
            }

        } else {                                                                // Pending
            statusImage.setImageResource(R.mipmap.ic_chats_status_pending);
        }
    }

}
