/*
 * Binds a chat's DBMessage list to RecyclerView rows. getItemViewType turns each message into a
 * number from its mime type and its file record, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills the holder with text, media, money, quote, call or location content.
 * Binding has side effects. Unseen incoming messages are marked seen or answered with a displayed
 * receipt. Stalled downloads are restarted through DownloadS3ImageService, and own NotSent files
 * are pushed through fileUploaded. Shared adapter fields hold the row selection, the new-messages
 * divider and one MediaPlayer, and the activity should call setGroup, setGroupMembers, setUserInfo
 * and the two handler setters before rows are bound or tapped.
 */
package com.app.rcn.views.adapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBFileThumb;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBPageMetaData;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.events.FileUploadEvent;
import com.app.rcn.handler.ChatItemClickHandler;
import com.app.rcn.handler.DownloadS3ImageService;
import com.app.rcn.handler.DownloadService;
import com.app.rcn.handler.HandleDeleteImage;
import com.app.rcn.io.FileUploadOnS3Service;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.TransactionModes;
import com.app.rcn.utils.DBFileLatestInstance;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.GetWebpageMetadataTask;
import com.app.rcn.utils.StringUtils;
import com.app.rcn.utils.TextViewClickMovement;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.ValidationUtilities;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.ChatActivity;
import com.app.rcn.views.GroupChatActivity;
import com.app.rcn.views.LinkView;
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
import com.app.rcn.xmpp.SmackConnection;
import com.app.rcn.xmpp.xep22.SendDisplayedStatus;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.squareup.picasso.Picasso;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import tgio.rncryptor.RNCryptorNative;

/*===================================== Chat Adapter =============================================*/
/**
 * Binds the DBMessage list to one view holder per message type. It also holds the state of the
 * single audio clip playing at a time: player, seek bar, time label and last pressed play button.
 *
 * Adapter over the chat's message list, with one view type per kind of message. One MediaPlayer is
 * shared by all rows, so only one audio clip plays at a time, and the last four fields track the
 * row that owns it.
 *
 * Adapter for chat rows: binds text, link previews, images, GIFs, videos and documents, and keeps
 * a single long-pressed row selection in alIndexDelete.
 */
public class NewChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Constants, TextViewClickMovement.OnTextViewClickMovementListener {
    /**
     * Smallest bubble text size in sp. Binding adds 3 sp per step of the saved chat size option:
     * option index 2 gives 12 + 2 * 3 = 18 sp. If currentSizeText is not in the chat_size_options
     * array, indexOf returns -1 and the size becomes 12 - 3 = 9 sp.
     */
    private static final int BASE_FONT_SIZE = 12;
    /**
     * The constructor keeps the caller's list itself, not a copy. add, remove, updateData and
     * moreData change it in place, and getList and getItem read it directly, so the activity and
     * the adapter always see the same contents.
     */
    public final List<DBMessage> messages;
    /**
     * Adapter positions of selected rows. Every add in the long-press listeners and the quote tap
     * handler follows a clear or an empty check, so it holds at most one position. During binding,
     * a row whose current adapter position is in the list gets the selected tint.
     */
    private final ArrayList<Integer> alIndexDelete = new ArrayList<>();
    /**
     * 12-hour clock with an am/pm marker, in the device's default locale.
     * Bubble times in the device locale, 12-hour with marker, e.g. 15:07 shows as "03:07 PM".
     * SimpleDateFormat is not thread-safe, so this instance is only used from binding on the main
     * thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    /**
     * Polls the clip that is playing. On each run it copies the player position into the shared
     * seekBar and writes the remaining time into the shared totalDuration label as mm:ss.
     * audioPlayer schedules the first run one second after start. The loop ends once mediaPlayer
     * is null, which btnPlayAction does when it stops playback.
     */
    private final Runnable updateSeekBarTime = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                //get current position
                timeElapsed = mediaPlayer.getCurrentPosition();
                //set seekbar progress
                seekBar.setProgress(timeElapsed);
                //set time remaining
                finalTime = mediaPlayer.getDuration();
                // Remaining milliseconds. For example, a duration of 125000 ms and a position of
                // 5000 ms leave 120000 ms, which shows as 02:00.
                double timeRemaining = finalTime - timeElapsed;
                long mn = TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining);
                // Seconds past the whole minutes. For 95000 ms, toSeconds gives 95 and the whole
                // minute is 60 s, so sec is 35 and the label reads 01:35.
                long sec = TimeUnit.MILLISECONDS.toSeconds((long) timeRemaining)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining));
                totalDuration.setText(String.format(Locale.getDefault(), "%02d:%02d", mn, sec));
                // Reposting itself every 100 ms keeps the label and the bar moving. The null check
                // above is the only exit from the loop.
                durationHandler.postDelayed(this, 100);
            }
        }
    };
    /**
     * Chat text size option read once in the constructor. Rows bound later keep this value until a
     * new adapter is made, even if the setting changes meanwhile.
     */
    private final String currentSizeText;
    String TAG = "NewChatAdapter AWS";
    /**
     * Adapter position of the row that turned the new-messages divider on. add() calls
     * notifyItemChanged on it after an insert so that row is bound again. It stays 0 until a
     * divider is placed, and document rows never update it.
     */
    int msgCount = 0;
    /**
     * Owning screen. Binding casts it to GroupChatActivity to fetch member names for tagged group
     * messages, and play buttons read its isAudioPlay flag before starting playback.
     */
    public ChatActivity activity;
    /**
     * Decoded bitmaps keyed by DBFile id. The limit is one eighth of the heap in KB, and sizeOf
     * weighs each entry in the same unit. Only image and GIF rows with no encrypted record and
     * non-empty imageData put entries here.
     */
    private final LruCache<Long, Bitmap> mBitmapCache;
    /**
     * Set when a row first turns on the new-messages divider. Nothing in this class resets it, so
     * later rows of this adapter instance never turn the divider on again.
     */
    private boolean firstUnread = false;
    private HandleDeleteImage iHandleDeleteImage;
    private ChatItemClickHandler iChatItemClickHandler;
    /**
     * Null when nothing is loaded. btnPlayAction nulls it when it stops a clip, and audioPlayer
     * releases it and replaces it when a new clip starts. getMediaPlayer hands it to callers.
     */
    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private ImageButton lastBtnPlayPressed;
    private AWSCredentialsProvider sMobileClient;
    private TransferUtility sTransferUtility;
    private AmazonS3Client sS3Client;
    private AWSCredentials awsCredentials;
    /**
     * Length of the current clip in ms, set in audioPlayer and used as the seek bar maximum.
     */
    private int duration = 0;
    /**
     * Label of the row that owns the player, written by updateSeekBarTime every 100 ms.
     * btnPlayAction points it at the pressed row's label before starting.
     */
    private TextView totalDuration;
    /**
     * finalTime and timeElapsed are shared scratch values. The seek-bar loop overwrites both, and
     * so does every setAudioDuration call made while binding audio rows.
     */
    private int finalTime = 0;
    private int timeElapsed = 0;
    /**
     * Unread count given by moreDataUnread. A positive value turns on the divider logic in
     * binding, and the value is also the number shown in the divider label.
     */
    private int countUnread = 0;
    /**
     * A Handler made with no looper argument binds to the constructing thread's looper. Here that
     * is the UI thread, so updateSeekBarTime may touch views.
     */
    private final Handler durationHandler = new Handler();
    /**
     * Chat-level group flag set by setGroup. It controls whether sender names are shown. Delivery
     * ticks and seen reporting read the message's own isGroup instead.
     */
    private boolean group;
    private String groupName;
    /**
     * The view last tinted by a long press. The next long press turns it transparent before
     * tinting the new one.
     */
    private View selectedView = null;
    /**
     * Member names used by getTags for mention links. When it is empty while a tagged group
     * message is bound, it is filled from GroupChatActivity.getGroupMemberNames.
     */
    private List<String> groupMembers = new ArrayList<>();
    /**
     * Receives mention taps, both from addClickablePart spans and from onLinkClicked when the link
     * type is NONE. Both call showUserInfo on it directly, so it must be set before such text can
     * be tapped.
     */
    private UserInfo userInfo;


    /**
     * Keeps the given list, sizes the bitmap cache from the heap limit, and reads the chat size
     * setting once.
     */
    public NewChatAdapter(ChatActivity activity, List<DBMessage> data) {
        messages = data;
        this.activity = activity;
        // maxMemory is in bytes, and dividing by 1024 gives KB, the same unit that sizeOf returns.
        // For a 256 MB heap limit: 262144 KB / 8 = 32768 KB of cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mBitmapCache = new LruCache<Long, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Long key, Bitmap bitmap) {
                // Entry weight in KB. A 1000x800 ARGB_8888 bitmap holds 3,200,000 bytes, so it
                // weighs 3125 KB here.
                return bitmap.getByteCount() / 1024;
            }
        };
        // Read here once and reused for every row's font size; see currentSizeText.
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

    /**
     * Returns the live list held by the adapter, so changes made by the caller show in the next
     * getTags call.
     */
    public List<String> getGroupMembers() {
        return groupMembers;
    }

    /**
     * Replaces the member list. A non-empty list stops binding from fetching names from
     * GroupChatActivity.
     */
    public void setGroupMembers(List<String> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Same value as getItemCount.
     */
    public int getCount() {
        return messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh;
        View view;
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
                // true is passed for own-message type 19 and false for incoming type 20. The
                // layout is the same for both.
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
                // getItemViewType returns 18 when a file record's mime type matches none of its
                // cases, so such rows end up here as blank views.
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.blank_view, viewGroup, false);
                vh = new BlankViewHolder(view);
                break;
        }
        return vh;
    }

    /**
     * Called while binding an unseen incoming message, with the message's group flag passed as
     * seen. A group message is marked seen on the object and through DBMessage.updateSeenStatus. A
     * one-to-one message instead sends a displayed receipt to the sender. Both paths then
     * broadcast that the chat was seen.
     */
    private void notifyReceiverMessageStatus(boolean seen, DBMessage message) {
        if (seen) {
            message.setSeen(true);
            DBMessage.updateSeenStatus(message.getMessageId());
        } else {
            //send 'displayed' status via a message
            new SendDisplayedStatus(message.getMessageId(), message.getFromId() + "@203.0.113.10").start();
        }
        // Sent on both paths, keyed by the chat's number.
        sendSeenBroadcast(message.getNumber());
    }

    /**
     * Picks the delivery icon for an own message. Null, NotSent, Sending and every state other
     * than Sent show pending, and Sent shows a single tick. In one-to-one chats Sent upgrades to
     * the purple double tick when seen, or to the plain double tick when delivered, with seen
     * checked first. Group messages stay at the single tick.
     */
    private void setMyMessageStatusView(ImageView statusImage, DBMessage message) {
        // Made visible first because incoming rows hide this view and holders are recycled between
        // incoming and own messages.
        statusImage.setVisibility(View.VISIBLE);

        MessageDeliveryStatus sent = message.getSent();
        // A message with no delivery state counts as pending.
        if (sent == null) {
            statusImage.setImageResource(R.mipmap.ic_chats_status_pending);
            return;
        }

        if (sent == MessageDeliveryStatus.NotSent) {
            statusImage.setImageResource(R.mipmap.ic_chats_status_pending);
        } else if (sent == MessageDeliveryStatus.Sending) {
            statusImage.setImageResource(R.mipmap.ic_chats_status_pending);
        } else if (sent == MessageDeliveryStatus.Sent) {
            statusImage.setImageResource(R.mipmap.ic_chats_single_tick);

            if (!message.isGroup()) {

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

    /**
     * Fills one recycled holder. The branch is chosen by instanceof in the order written, so if a
     * holder class extends another listed class, the earlier branch binds it. Most branches repeat
     * the same steps: time label, date header, selection tint, sender name, new-messages divider,
     * delivery icon and seen reporting. Binding is not side-effect free: it can write the
     * database, start services and send receipts, and each rebind can repeat those effects.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The message is read by the bind-time position. Listeners below re-read the list with
        // getAdapterPosition when clicked, so they follow a row that moved after binding.
        DBMessage message = messages.get(position);
        if (holder instanceof WelcomeViewHolder) {
            WelcomeViewHolder welcomeHolder = (WelcomeViewHolder) holder;
            String[] chatSizeArray = activity.getResources().getStringArray(R.array.chat_size_options);
            // Index of the saved option in chat_size_options times 3, plus BASE_FONT_SIZE. Index 1
            // gives 15 sp.
            float fontSize = new ArrayList<>(Arrays.asList(chatSizeArray)).indexOf(currentSizeText) * 3 + BASE_FONT_SIZE;
            welcomeHolder.textViewWelcome.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            // createFromAsset loads the font file again on every bind of this holder kind.
            welcomeHolder.textViewWelcome.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/SF-Pro-Text-Light.otf"));
            welcomeHolder.textViewWelcome.setText(message.getMsg());
        } else if (holder instanceof BanViewHolder) {
            // Ban notices use the same size and font as welcome notices and show the stored text
            // unchanged, with no decoding.
            BanViewHolder banHolder = (BanViewHolder) holder;
            String[] chatSizeArray = activity.getResources().getStringArray(R.array.chat_size_options);
            float fontSize = new ArrayList<>(Arrays.asList(chatSizeArray)).indexOf(currentSizeText) * 3 + BASE_FONT_SIZE;
            banHolder.textViewBan.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            banHolder.textViewBan.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/SF-Pro-Text-Light.otf"));
            banHolder.textViewBan.setText(message.getMsg());
        } else if (holder instanceof TextViewHolder) {
            TextViewHolder textHolder = (TextViewHolder) holder;
            String[] chatSizeArray = activity.getResources().getStringArray(R.array.chat_size_options);
            float fontSize = new ArrayList<>(Arrays.asList(chatSizeArray)).indexOf(currentSizeText) * 3 + BASE_FONT_SIZE;
            textHolder.message_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            // Shared 12-hour formatter, so 21:05 shows as 09:05 PM in an English locale.
            textHolder.tvTime.setText(timeFormat.format(message.getDate()));
            textHolder.message_text.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/SF-Pro-Text-Light.otf"));
            // The first row passes 0, which forces a date header. Later rows pass the previous
            // message's time so dateHeaderVisibility can compare days.
            long previousTime = position > 0 ? messages.get(position - 1).getDate().getTime() : 0;
            long time = message.getDate().getTime();
            dateHeaderVisibility(time, previousTime, textHolder.textViewHeader);
            // Sender label hidden in one-to-one chats; setVisibility maps 2 to GONE.
            if (!isGroup()) {
                setVisibility(textHolder.fromId, 2);
            } else {
                setVisibility(textHolder.fromId, View.VISIBLE);
            }
            // Tints the bubble when this holder's current position is the selected one. Otherwise
            // it is reset to transparent, which also clears a tint left from the holder's previous
            // row.
            if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                textHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
            } else {
                textHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
            }
            // Long press selects this row. Any earlier selection is dropped and its view turned
            // transparent, the current position is stored, the pressed view is tinted, and
            // HandleDeleteImage is told. Only one row is selected at a time.
            textHolder.rl_bubble_layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (alIndexDelete.size() > 0) {
                        alIndexDelete.clear();
                        if (selectedView != null) selectedView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                        alIndexDelete.add(holder.getAdapterPosition());
                    } else {
                        alIndexDelete.add(holder.getAdapterPosition());
                    }
                    selectedView = v;
                    // The handler gets the message at the row's present position, not the
                    // bind-time one.
                    iHandleDeleteImage.handleLongPress(messages.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                    v.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                    return true;
                }
            });

            // Long presses on the text view and on relativeMsg are forwarded to the bubble, so all
            // three give the same selection.
            textHolder.message_text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    textHolder.rl_bubble_layout.performLongClick();
                    return true;
                }
            });

            textHolder.relativeMsg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    textHolder.rl_bubble_layout.performLongClick();
                    return true;
                }
            });

            // Only non-empty text is handled here. Incoming messages also get the sender name and
            // the unread-divider logic.
            if (!TextUtils.isEmpty(message.getMsg())) {
                if (!message.isMyMsg()) {
                    if (textHolder.fromId != null) {
                        textHolder.fromId.setVisibility(View.VISIBLE);
                        setUsernameForMessage(textHolder.fromId,message);
                    }
                    // Text containing an S3 address skips this block and is left to the link logic
                    // below. Text equal to the file_deleted string, ignoring case, hides both the
                    // text and the time. Any other text is passed through
                    // Base64Utils.decodeMessage for display, and the link preview is hidden.
                    if (!message.getMsg().contains("s3.amazonaws")) {
                        if (message.getMsg().equalsIgnoreCase(activity.getString(R.string.file_deleted))) {
                            textHolder.message_text.setVisibility(View.GONE);
                            textHolder.tvTime.setVisibility(View.GONE);
                        } else {
                            textHolder.message_text.setVisibility(View.VISIBLE);
                            textHolder.message_text.setText(Base64Utils.decodeMessage(message.getMsg()));
                            textHolder.linkContainer.setVisibility(View.GONE);
                        }
                    }
                    // Label reads "<count> <new_msg>". For example, countUnread 3 shows "3 "
                    // followed by the new_msg string.
                    if (countUnread == 1) {
                        textHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                    } else {
                        textHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                    }
                    // Divider rule when there are unread messages. The divider goes on the first
                    // bound row whose message is unseen while the previous one is seen. Position
                    // 0, or a list of at most one message, qualifies without that test.
                    // firstUnread stops later rows, and msgCount records the chosen position.
                    if (countUnread > 0) {
                        if (messages.size() > 1 && holder.getAdapterPosition() > 0) {
                            if (!messages.get(holder.getAdapterPosition()).isSeen() && messages.get(holder.getAdapterPosition() - 1).isSeen()) {
                                if (!firstUnread) {
                                    firstUnread = true;
                                    textHolder.rlNewMsg.setVisibility(View.VISIBLE);
                                    msgCount = holder.getAdapterPosition();
                                }
                            } else {
                                // A row that is not the seen/unseen boundary hides the divider, so
                                // a recycled holder does not keep one.
                                textHolder.rlNewMsg.setVisibility(View.GONE);
                            }
                        } else if (!firstUnread) {
                            firstUnread = true;
                            textHolder.rlNewMsg.setVisibility(View.VISIBLE);
                            msgCount = holder.getAdapterPosition();
                        }
                    }
                } else {
                    // Own text follows the same S3 and file_deleted tests. A deleted-file text is
                    // also set as HTML through getSpannedText while staying hidden.
                    if (!message.getMsg().contains("s3.amazonaws")) {
                        if (message.getMsg().equalsIgnoreCase(activity.getString(R.string.file_deleted))) {
                            textHolder.message_text.setVisibility(View.GONE);
                            textHolder.tvTime.setVisibility(View.GONE);
                            textHolder.message_text.setText(getSpannedText(message.getMsg()));
                        } else {
                            textHolder.linkContainer.setVisibility(View.GONE);
                            textHolder.message_text.setVisibility(View.VISIBLE);
                            textHolder.message_text.setText(Base64Utils.decodeMessage(message.getMsg()));
                        }
                    }
                }
            }
            // Empty text hides the view. Non-empty text that is a URL, and not an encrypted-file
            // address, is shown as a link preview in place of the plain text.
            if (TextUtils.isEmpty(message.getMsg())) {
                textHolder.message_text.setVisibility(View.GONE);
            } else {
                // Text containing "ravnencryptfiles" never gets a preview. Other texts that
                // Utils.isValidUrl accepts hide the plain text and go to a LinkView.
                if (!message.getMsg().contains("ravnencryptfiles") && Utils.isValidUrl(message.getMsg())) {
                    textHolder.message_text.setVisibility(View.GONE);
                    // If StringUtils.isValidLink rejects the text, the whole message is used as
                    // the link. Otherwise the first link that Utils.pullLinks pulls out is used.
                    // If pulling fails, for instance because an empty result makes get(0) throw,
                    // the raw text is shown instead of a preview.
                    if (!StringUtils.isValidLink(message.getMsg())) {
                        textHolder.linkContainer.setVisibility(View.GONE);
                        textHolder.message_text.setVisibility(View.GONE);
                        // A fresh LinkView replaces the container's children, so a recycled holder
                        // does not keep the previous row's preview.
                        final LinkView linkView = new LinkView(textHolder.linkContainer.getContext());
                        linkView.hide();
                        textHolder.linkContainer.removeAllViews();
                        textHolder.linkContainer.addView(linkView);
                        bind(linkView, message.getMsg(), holder, textHolder.linkContainer, textHolder.message_text);
                    } else {
                        try {
                            String linkUrl = Utils.pullLinks(message.getMsg()).get(0).toString();
                            textHolder.linkContainer.setVisibility(View.GONE);
                            textHolder.message_text.setVisibility(View.GONE);
                            final LinkView linkView = new LinkView(textHolder.linkContainer.getContext());
                            linkView.hide();
                            textHolder.linkContainer.removeAllViews();
                            textHolder.linkContainer.addView(linkView);
                            bind(linkView, linkUrl, holder, textHolder.linkContainer, textHolder.message_text);
                        } catch (Exception e) {
                            String msg = message.getMsg();
                            textHolder.message_text.setVisibility(View.VISIBLE);
                            textHolder.linkContainer.setVisibility(View.GONE);
                            textHolder.message_text.setText(msg);
                        }
                    }
                    // Routes taps on links inside the text view to onLinkClicked.
                    textHolder.message_text.setMovementMethod(new TextViewClickMovement(this, activity));
                }
            }
            if (message.isMyMsg()) {
                setMyMessageStatusView(textHolder.tvStatus, message);
            } else {
                textHolder.tvDeliveredStatus.setText("");
                textHolder.tvStatus.setVisibility(View.GONE);
                textHolder.tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);
                // Reports the seen state while the row is bound; see notifyReceiverMessageStatus
                // for the group and one-to-one paths.
                if (!message.isSeen()) {
                    notifyReceiverMessageStatus(message.isGroup(), message);
                }
            }
            // Special Handling for tagged messages of Group Chat
            if (message.isGroup() && message.getMimeType() == null && message.getMsg().contains("@")) {
                // Member names are fetched from the activity on the first tagged message while the
                // list is empty. The cast expects the adapter to belong to a GroupChatActivity
                // whenever a group message is bound.
                if (groupMembers.size() == 0) {
                    groupMembers = ((GroupChatActivity)activity).getGroupMemberNames();
                }

                TextView tv = textHolder.message_text;

                tv.setMovementMethod(LinkMovementMethod.getInstance()); // without LinkMovementMethod, link can not click
                // The trailing space gives a mention at the very end of the text a closing space
                // for addClickablePart to find.
                String txt = tv.getText().toString() + " ";
                // Spans are built on the text already shown, that is the decoded message, and
                // setting SPANNABLE text replaces it.
                tv.setText(addClickablePart(txt), TextView.BufferType.SPANNABLE);
            }
        } else if (holder instanceof MoneyViewHolder) {
            // Money rows share the time, date header, selection and unread-divider steps with text
            // rows. The body is JSON holding a "wallet" object.
            MoneyViewHolder moneyHolder = (MoneyViewHolder) holder;
            String[] chatSizeArray = activity.getResources().getStringArray(R.array.chat_size_options);
            float fontSize = new ArrayList<>(Arrays.asList(chatSizeArray)).indexOf(currentSizeText) * 3 + BASE_FONT_SIZE;
            moneyHolder.tvTime.setText(timeFormat.format(message.getDate()));
            long previousTime = position > 0 ? messages.get(position - 1).getDate().getTime() : 0;
            long time = message.getDate().getTime();
            dateHeaderVisibility(time, previousTime, moneyHolder.textViewHeader);
            if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                moneyHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
            } else {
                moneyHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
            }
            // The divider logic runs only for incoming money messages with non-empty text.
            if (!TextUtils.isEmpty(message.getMsg()) && !message.isMyMsg()) {
                if (countUnread == 1) {
                    moneyHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                } else {
                    moneyHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                }
                if (countUnread > 0) {
                    if (messages.size() > 1 && holder.getAdapterPosition() > 0) {
                        if (!messages.get(holder.getAdapterPosition()).isSeen() && messages.get(holder.getAdapterPosition() - 1).isSeen()) {
                            if (!firstUnread) {
                                firstUnread = true;
                                moneyHolder.rlNewMsg.setVisibility(View.VISIBLE);
                                msgCount = holder.getAdapterPosition();
                            }
                        } else {
                            moneyHolder.rlNewMsg.setVisibility(View.GONE);
                        }
                    } else if (!firstUnread) {
                        firstUnread = true;
                        moneyHolder.rlNewMsg.setVisibility(View.VISIBLE);
                        msgCount = holder.getAdapterPosition();
                    }
                }
            }
            // Each wallet field is shown only when present. Text that does not parse, or has no
            // "wallet" object, throws JSONException, which is printed, and then nothing below in
            // the try runs, including the button listeners.
            try {
                JSONObject objectMsg = new JSONObject(message.getMsg());
                JSONObject wallet = objectMsg.getJSONObject("wallet");
                String transaction_type = "";
                if (wallet.has("transaction_type")) {
                    transaction_type = wallet.getString("transaction_type");
                }
                if (wallet.has("amount")) {
                    moneyHolder.textView_amount.setText(wallet.getString("amount") + " KRX");
                }
                if (wallet.has("remarks")) {
                    moneyHolder.textView_remarks.setText(wallet.getString("remarks"));
                }
                if (wallet.has("transaction_id")) {
                    moneyHolder.textView_transactionid.setText("Transaction Id: " + wallet.getString("transaction_id"));
                }
                // transaction_type holds an enum ordinal as text, compared with
                // String.valueOf(TransactionModes.X.ordinal()), so "0" matches the first constant.
                // Reordering TransactionModes changes the titles of stored messages. Request types
                // show the pay/decline options, and finished, cancelled or declined ones hide
                // them. An unknown value leaves the title and options as they were.
                if (!TextUtils.isEmpty(transaction_type) && transaction_type.equals(String.valueOf(TransactionModes.SEND_MONEY.ordinal()))) {
                    moneyHolder.text_title.setText(R.string.money_sent);
                    moneyHolder.linearLayout_payment_option.setVisibility(View.GONE);
                } else if (!TextUtils.isEmpty(transaction_type) && transaction_type.equals(String.valueOf(TransactionModes.REQUEST_MONEY.ordinal()))) {
                    moneyHolder.text_title.setText(R.string.requested);
                    moneyHolder.linearLayout_payment_option.setVisibility(View.VISIBLE);
                } else if (!TextUtils.isEmpty(transaction_type) && transaction_type.equals(String.valueOf(TransactionModes.REQUESTED.ordinal()))) {
                    moneyHolder.text_title.setText(R.string.request_received);
                    moneyHolder.linearLayout_payment_option.setVisibility(View.VISIBLE);
                } else if (!TextUtils.isEmpty(transaction_type) && transaction_type.equals(String.valueOf(TransactionModes.RECEIVED_MONEY.ordinal()))) {
                    moneyHolder.text_title.setText(R.string.money_received);
                    moneyHolder.linearLayout_payment_option.setVisibility(View.GONE);
                } else if (!TextUtils.isEmpty(transaction_type) && transaction_type.equals(String.valueOf(TransactionModes.CANCELLED.ordinal()))) {
                    // Cancelled and declined titles differ by whether this device sent the
                    // message.
                    moneyHolder.text_title.setText(message.isMyMsg() ? R.string.cancelled_money : R.string.cancelled_money_);
                    moneyHolder.linearLayout_payment_option.setVisibility(View.GONE);
                } else if (!TextUtils.isEmpty(transaction_type) && transaction_type.equals(String.valueOf(TransactionModes.DECLINED.ordinal()))) {
                    moneyHolder.text_title.setText(message.isMyMsg() ? R.string.money_req_declined_ : R.string.money_req_declined);
                    moneyHolder.linearLayout_payment_option.setVisibility(View.GONE);
                }
                // Decline and pay disable the tapped view before calling the handler, which blocks
                // repeat taps on it. Cancel leaves its view enabled.
                moneyHolder.textView_decline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setEnabled(false);
                        iChatItemClickHandler.declineMoneyRequest(message.getMessageId(), "decline");
                    }
                });
                moneyHolder.textView_pay_now.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setEnabled(false);
                        // Pay sends the row's current adapter position along with the message id.
                        iChatItemClickHandler.payMoney(message.getMessageId(), holder.getAdapterPosition());
                    }
                });
                moneyHolder.textView_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        iChatItemClickHandler.cancelMoneyRequest(message.getMessageId(), "cancel");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (message.isMyMsg()) {
                setMyMessageStatusView(moneyHolder.tvStatus, message);
            } else {
                moneyHolder.tvDeliveredStatus.setText("");
                moneyHolder.tvStatus.setVisibility(View.GONE);
                moneyHolder.tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);
                if (!message.isSeen()) {
                    notifyReceiverMessageStatus(message.isGroup(), message);
                }
            }
        } else if (holder instanceof LocationViewHolder) {
            // bindData fills the map and text from the message and the group name. This branch
            // adds the sender name, divider, selection and delivery status.
            LocationViewHolder locationViewHolder = (LocationViewHolder) holder;
            locationViewHolder.bindData(message, groupName);
            if (!message.isMyMsg()) {
                if (locationViewHolder.textView_fromId_forImage != null) {
                    locationViewHolder.textView_fromId_forImage.setVisibility(View.VISIBLE);
                    setUsernameForMessage(locationViewHolder.textView_fromId_forImage,message);
                }
                if (countUnread == 1) {
                    locationViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                } else {
                    locationViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                }
                if (countUnread > 0) {
                    if (messages.size() > 1 && holder.getAdapterPosition() > 0) {
                        if (!messages.get(holder.getAdapterPosition()).isSeen() && messages.get(holder.getAdapterPosition() - 1).isSeen()) {
                            if (!firstUnread) {
                                firstUnread = true;
                                locationViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                                msgCount = holder.getAdapterPosition();
                            }
                        } else {
                            locationViewHolder.rlNewMsg.setVisibility(View.GONE);
                        }
                    } else if (!firstUnread) {
                        firstUnread = true;
                        locationViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                        msgCount = holder.getAdapterPosition();
                    }
                }
            }
            if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                locationViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
            } else {
                locationViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
            }
            locationViewHolder.rl_bubble_layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (alIndexDelete.size() > 0) {
                        alIndexDelete.clear();
                        if (selectedView != null)  selectedView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                        alIndexDelete.add(holder.getAdapterPosition());
                    } else {
                        alIndexDelete.add(holder.getAdapterPosition());
                    }
                    selectedView = v;
                    v.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                    iHandleDeleteImage.handleLongPress(messages.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                    return true;
                }
            });
            // A long press on the map image is forwarded to the bubble, so it gives the same
            // selection as the bubble.
            locationViewHolder.imgMapYou.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    locationViewHolder.rl_bubble_layout.performLongClick();
                    return true;
                }
            });
            if (message.isMyMsg()) {
                setMyMessageStatusView(locationViewHolder.tvStatus, message);
            } else {
                locationViewHolder.tvDeliveredStatus.setText("");
                locationViewHolder.tvStatus.setVisibility(View.GONE);
                locationViewHolder.tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);
                if (!message.isSeen()) {
                    notifyReceiverMessageStatus(message.isGroup(), message);
                }
            }
        } else if (holder instanceof ImageViewHolder) {
            // Looks up the file record by the message's fileId, then its encrypted record by the
            // DBFile id. The encrypted record's path field also carries a state: "Downloading",
            // "Paused" and "Failed" mark transfers, and any other non-empty value is treated as a
            // file path. The branches below test those values.
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            final DBFile fileDTO = DBFile.findById(DBFile.class, Long.valueOf(message.getFileId()));
            final DBFileEncrypt encryptedFileDTO = DBFileEncrypt.findFileById(String.valueOf(fileDTO.getId()));
            // llimage is shown first. The incoming no-media case below may hide it again.
            imageViewHolder.llimage.setVisibility(View.VISIBLE);
            imageViewHolder.imgMessage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageViewHolder.tvTime.setText(timeFormat.format(message.getDate()));
            if (!isGroup()) {
                if (imageViewHolder.textView_fromId_forImage != null) {
                    setVisibility(imageViewHolder.textView_fromId_forImage, 2);
                }
            } else {
                if (imageViewHolder.textView_fromId_forImage != null) {
                    setVisibility(imageViewHolder.textView_fromId_forImage, View.VISIBLE);
                }
            }
            if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                imageViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
            } else {
                imageViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
            }
            // Incoming images start from the placeholder, so a recycled holder does not show the
            // previous row's picture while this one loads.
            if (!message.isMyMsg()) {
                imageViewHolder.imgMessage.setImageResource(R.drawable.korrax_place_holder);
                if (imageViewHolder.textView_fromId_forImage != null) {
                    imageViewHolder.textView_fromId_forImage.setVisibility(View.VISIBLE);
                    setUsernameForMessage(imageViewHolder.textView_fromId_forImage,message);
                }
                // A deleted-file notice hides only the time; the image area stays.
                if (!message.getMsg().contains("s3.amazonaws")) {
                    if (message.getMsg().equalsIgnoreCase(activity.getString(R.string.file_deleted))) {
                        imageViewHolder.tvTime.setVisibility(View.GONE);
                    }
                }
                if (countUnread == 1) {
                    imageViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                } else {
                    imageViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                }
                if (countUnread > 0) {
                    if (messages.size() > 1 && holder.getAdapterPosition() > 0) {
                        if (!messages.get(holder.getAdapterPosition()).isSeen() && messages.get(holder.getAdapterPosition() - 1).isSeen()) {
                            if (!firstUnread) {
                                firstUnread = true;
                                imageViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                                msgCount = holder.getAdapterPosition();
                            }
                        } else {
                            imageViewHolder.rlNewMsg.setVisibility(View.GONE);
                        }
                    } else if (!firstUnread) {
                        firstUnread = true;
                        imageViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                        msgCount = holder.getAdapterPosition();
                    }
                }
            }
            if (!message.isMyMsg()) {
                if (imageViewHolder.textView_fromId_forImage != null)
                    setUsernameForMessage(imageViewHolder.textView_fromId_forImage,message);
            }
            // Own images: when the encrypted path is a real, existing file, the decrypted picture
            // is shown. The delivery state then sets the upload controls.
            if (message.isMyMsg()) {
                if (encryptedFileDTO != null) {
                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")
                            && new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                        if (imageViewHolder.rl_dwnld_img != null) imageViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                        imageViewHolder.progressbar_upload.setVisibility(View.GONE);
                        imageViewHolder.progressbar_upload.bringToFront();
                        // The second argument is the path without ".crypt". This overload uses it
                        // only when the first argument is empty and the type is pdf.
                        setUpEncryptImage(imageViewHolder.imgMessage, encryptedFileDTO.getEncryptedFilePath(),
                                encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""), encryptedFileDTO.getFileType());
                    }
                }
                // Uploading with a network connection shows progress. Without a connection the
                // resend button appears instead.
                if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.Uploading)) {
                    if (Utils.haveNetworkConnection(activity)) {
                        imageViewHolder.progressbar_upload.setVisibility(View.VISIBLE);
                        if (imageViewHolder.rl_dwnld_img != null) {
                            imageViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                        }
                        imageViewHolder.progressbar_upload.bringToFront();
                    } else {
                        imageViewHolder.progressbar_upload.setVisibility(View.GONE);
                        imageViewHolder.btnResendImage.setVisibility(View.VISIBLE);
                    }
                } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.UploadingFailed)) {
                    // UploadingFailed and Retry both show the resend button. Its listener below
                    // decides what each one does.
                    imageViewHolder.progressbar_upload.setVisibility(View.GONE);
                    imageViewHolder.btnResendImage.setVisibility(View.VISIBLE);
                } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.Retry)) {
                    imageViewHolder.progressbar_upload.setVisibility(View.GONE);
                    imageViewHolder.btnResendImage.setVisibility(View.VISIBLE);
                } else if (message.getSent() != null && (message.getSent().equals(MessageDeliveryStatus.Uploaded) || message.getSent().equals(MessageDeliveryStatus.Sent))) {
                    // Uploaded or Sent: the controls are hidden, and a tap stores the file in
                    // DBFileLatestInstance and opens it through imgMessageAction.
                    imageViewHolder.progressbar_upload.setVisibility(View.GONE);
                    imageViewHolder.btnResendImage.setVisibility(View.GONE);
                    if (imageViewHolder.rl_dwnld_img != null) imageViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                    imageViewHolder.imgMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DBFileLatestInstance.getInstance().setDBFile(fileDTO);
                            imgMessageAction(fileDTO, message, holder.getAdapterPosition());
                        }
                    });
                } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.NotSent)) {
                    // NotSent runs fileUploaded during binding, which marks the message Uploaded,
                    // posts the upload event and sends the chat message. The token passed as mime
                    // is nextInt(20000) + 10000 turned to text, a value from 10000 to 29999; a
                    // draw of 1234 gives "11234". The message text goes in as both url and
                    // waveForm, and name is the clip length for 3gp files, otherwise empty.
                    fileUploaded(message, new Random(System.currentTimeMillis()).nextInt(20000) + 10000 + "",
                            fileDTO, fileDTO.getMimeType(), message.getMsg(), message.getMsg(),
                            fileDTO.getMimeType() != null && fileDTO.getMimeType().equals("3gp") ? getDuration(fileDTO.getName()) : "");
                }
                // Resend needs a network connection. Retry (uploaded, not sent) sends the uploaded
                // address again through resendMessage. For UploadingFailed, the upload
                // service is restarted with the stored file record. Group chats get a jid in the
                // muclight form and one-to-one chats the number@host form. If no record exists for
                // the file id, nothing is started. Any other state runs fileUploaded again with a
                // new random id.
                imageViewHolder.btnResendImage.setOnClickListener(view -> {
                    if (Utils.haveNetworkConnection(activity)) {
                        if (message.getSent().equals(MessageDeliveryStatus.Retry)) {
                            iChatItemClickHandler.resendMessage(message.getMessageId());
                        } else if (message.getSent().equals(MessageDeliveryStatus.UploadingFailed)) {
                            imageViewHolder.progressbar_upload.setVisibility(View.VISIBLE);
                            imageViewHolder.btnResendImage.setVisibility(View.GONE);
                            DBFile dataByFileId = DBFile.getDataByFileId(message.getFileId());
                            if (dataByFileId != null) {
                                FileUploadOnS3Service uploadOnS3Service = new FileUploadOnS3Service();
                                Intent intentService = new Intent(activity, uploadOnS3Service.getClass());
                                intentService.putExtra("jid", message.isGroup() ? message.getNumber() + "@muclight." + "203.0.113.10" : message.getNumber() + "@" + "203.0.113.10");
                                intentService.putExtra("isGroup", isGroup());
                                intentService.putExtra("isPdf", false);
                                intentService.putExtra("msg", message);
                                intentService.putExtra("id", message.getId());
                                // The record travels as a Serializable extra, so the cast needs
                                // DBFile to implement Serializable.
                                intentService.putExtra("fildto", (Serializable) dataByFileId);
                                // dfile is built from the stored name, which this branch uses as a
                                // local file path.
                                intentService.putExtra("dfile", new File(dataByFileId.getName()));
                                activity.startService(intentService);
                            }
                        } else {
                            fileUploaded(message, new Random(System.currentTimeMillis()).nextInt(20000) + 10000 + "",
                                    fileDTO, fileDTO.getMimeType(), message.getMsg(), message.getMsg(),
                                    fileDTO.getMimeType() != null && fileDTO.getMimeType().equals("3gp") ? getDuration(fileDTO.getName()) : "");
                        }
                    } else {
                        Utils.showToast(activity, activity.getString(R.string.no_internet_connection));
                    }
                });
            } else {
                // Incoming image with an encrypted record. A real path whose file is missing shows
                // the no-media box. In all other cases the path state decides: an existing file is
                // decrypted and shown, Downloading shows progress, and Paused or Failed show the
                // download button.
                if (encryptedFileDTO != null) {
                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")
                            && !new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                        // llimage is hidden so only the no-media box shows.
                        imageViewHolder.ll_no_media.setVisibility(View.VISIBLE);
                        imageViewHolder.llimage.setVisibility(View.GONE);
                    } else {
                        // Re-tests the path: a real file path is shown only if the file still
                        // exists.
                        if ((!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed"))) {

                            if (new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                                if (imageViewHolder.rl_dwnld_img != null) imageViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                                imageViewHolder.progressbar_upload.setVisibility(View.GONE);
                                imageViewHolder.progressbar_upload.bringToFront();
                                setUpEncryptImage(imageViewHolder.imgMessage, encryptedFileDTO.getEncryptedFilePath(),
                                        encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""), encryptedFileDTO.getFileType());
                            }
                        } else if ((!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading"))) {
                            if (imageViewHolder.rl_dwnld_img != null) imageViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                            imageViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                            imageViewHolder.progressbar_upload.setVisibility(View.VISIBLE);
                            imageViewHolder.progressbar_upload.bringToFront();
                        } else if ((!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                && (encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused") || encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")))) {
                            if (imageViewHolder.rl_dwnld_img != null) imageViewHolder.rl_dwnld_img.setVisibility(View.VISIBLE);
                            imageViewHolder.progressbar_upload.setVisibility(View.GONE);
                            imageViewHolder.progressbar_upload.bringToFront();
                        }
                        if (imageViewHolder.rl_dwnld_img != null) {
                            // Download tap. It marks the encrypted path Downloading, then starts
                            // DownloadService with the thumb name (when one is found), the file
                            // name after the last '/' of the message text, and the message's row
                            // id. A message text ending in /abc.jpg sends the filename abc.jpg.
                            imageViewHolder.rl_dwnld_img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    imageViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                                    imageViewHolder.progressbar_upload.setVisibility(View.VISIBLE);
                                    imageViewHolder.progressbar_upload.bringToFront();
                                    DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Downloading");
                                    Intent intentService = new Intent(AppController.getInstance(), DownloadService.class);
                                    String thumbStr = DBFileThumb.getThumbFromFileId(String.valueOf(message.getFileId()));
                                    // The thumb text is dropped when empty or when it contains
                                    // "null" in any case, so a stored literal "null" is never
                                    // sent.
                                    if (!TextUtils.isEmpty(thumbStr) && !thumbStr.toLowerCase().contains("null"))
                                        intentService.putExtra("thumb", thumbStr.substring(thumbStr.lastIndexOf("/") + 1));
                                    intentService.putExtra("filename", message.getMsg().substring(message.getMsg().lastIndexOf("/") + 1));
                                    intentService.putExtra("message_id", message.getId());
                                    intentService.putExtra("isStory", false);
                                    intentService.putExtra("isGroup", false);
                                    activity.startService(intentService);
                                }
                            });
                        }
                    }
                } else {
                    // No encrypted record: shows bytes stored on the DBFile. When imageData is
                    // empty, unencrypted bytes are used first, then the name read as a local file.
                    // With no name, the String setUpImage clears the view. When imageData exists,
                    // a cached bitmap is reused or a newly decoded one is cached.
                    if (fileDTO.isImageDataEmpty() || fileDTO.getImageData().length <= 0) {
                        if (fileDTO.getUnencryptedData() != null && fileDTO.getUnencryptedData().length > 0) {
                            setUpImage(imageViewHolder.imgMessage, fileDTO.getUnencryptedData());
                        } else {
                            if (fileDTO.getName() != null && !fileDTO.getName().isEmpty())
                                setUpImageFromStorage(imageViewHolder.imgMessage, fileDTO.getName());
                            else
                                setUpImage(imageViewHolder.imgMessage, fileDTO.getName());
                        }
                    } else {
                        // A cache hit skips decoding. On a miss, unencrypted bytes are preferred
                        // over imageData, and a failed decode is not cached.
                        if (mBitmapCache.get(fileDTO.getId()) != null) {
                            imageViewHolder.imgMessage.setImageBitmap(mBitmapCache.get(fileDTO.getId()));
                        } else {
                            Bitmap bitmap;
                            if (fileDTO.getUnencryptedData() != null && fileDTO.getUnencryptedData().length > 0) {
                                bitmap = setUpImage(imageViewHolder.imgMessage, fileDTO.getUnencryptedData());
                            } else {
                                bitmap = setUpImage(imageViewHolder.imgMessage, fileDTO.getImageData());
                            }
                            if (bitmap != null) mBitmapCache.put(fileDTO.getId(), bitmap);
                        }
                    }
                }

                // For incoming images a tap opens the viewer in every state, including while a
                // download is running.
                imageViewHolder.imgMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DBFileLatestInstance.getInstance().setDBFile(fileDTO);
                        imgMessageAction(fileDTO, message, holder.getAdapterPosition());
                    }
                });
            }
            if (message.isMyMsg()) {
                setMyMessageStatusView(imageViewHolder.tvStatus, message);
            } else {
                imageViewHolder.tvDeliveredStatus.setText("");
                imageViewHolder.tvStatus.setVisibility(View.GONE);
                imageViewHolder.tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);
                if (!message.isSeen()) {
                    notifyReceiverMessageStatus(message.isGroup(), message);
                }
            }

            // Long press on the picture is forwarded to the bubble's selection listener.
            imageViewHolder.imgMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    imageViewHolder.rl_bubble_layout.performLongClick();
                    return true;
                }
            });

            // Same single-selection logic as text bubbles: the old tint is cleared, then the
            // position is stored and the handler told.
            imageViewHolder.rl_bubble_layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (alIndexDelete.size() > 0) {
                        alIndexDelete.clear();
                        if (selectedView != null) selectedView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                        alIndexDelete.add(holder.getAdapterPosition());
                    } else {
                        alIndexDelete.add(holder.getAdapterPosition());
                    }
                    selectedView = v;
                    v.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                    iHandleDeleteImage.handleLongPress(messages.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                    return true;
                }
            });
        } else if (holder instanceof GifViewHolder) {
            // GIF rows follow image rows, but some states start a download during binding. A
            // Paused or Failed record is switched to Downloading and DownloadS3ImageService is
            // started without a tap.
            GifViewHolder gifViewHolder = (GifViewHolder) holder;
            final DBFile fileDTO = DBFile.findById(DBFile.class, Long.valueOf(message.getFileId()));
            final DBFileEncrypt encryptedFileDTO = DBFileEncrypt.findFileById(String.valueOf(fileDTO.getId()));
            gifViewHolder.llimage.setVisibility(View.VISIBLE);
            gifViewHolder.imgMessage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            gifViewHolder.tvTime.setText(timeFormat.format(message.getDate()));
            if (!isGroup()) {
                if (gifViewHolder.textView_fromId_forImage != null) {
                    setVisibility(gifViewHolder.textView_fromId_forImage, 2);
                }
            } else {
                if (gifViewHolder.textView_fromId_forImage != null) {
                    setVisibility(gifViewHolder.textView_fromId_forImage, View.VISIBLE);
                }
            }
            if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                gifViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
            } else {
                gifViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
            }
            if (!message.isMyMsg()) {
                gifViewHolder.imgMessage.setImageResource(R.drawable.korrax_place_holder);
                if (gifViewHolder.textView_fromId_forImage != null) {
                    gifViewHolder.textView_fromId_forImage.setVisibility(View.VISIBLE);
                    setUsernameForMessage(gifViewHolder.textView_fromId_forImage,message);
                }
                if (!message.getMsg().contains("s3.amazonaws")) {
                    if (message.getMsg().equalsIgnoreCase(activity.getString(R.string.file_deleted))) {
                        gifViewHolder.tvTime.setVisibility(View.GONE);
                    }
                }
                if (countUnread == 1) {
                    gifViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                } else {
                    gifViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                }
                if (countUnread > 0) {
                    if (messages.size() > 1 && holder.getAdapterPosition() > 0) {
                        if (!messages.get(holder.getAdapterPosition()).isSeen() && messages.get(holder.getAdapterPosition() - 1).isSeen()) {
                            if (!firstUnread) {
                                firstUnread = true;
                                gifViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                                msgCount = holder.getAdapterPosition();
                            }
                        } else {
                            gifViewHolder.rlNewMsg.setVisibility(View.GONE);
                        }
                    } else if (!firstUnread) {
                        firstUnread = true;
                        gifViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                        msgCount = holder.getAdapterPosition();
                    }
                }
            }
            if (!message.isMyMsg()) {
                if (gifViewHolder.textView_fromId_forImage != null)
                    setUsernameForMessage(gifViewHolder.textView_fromId_forImage,message);
            }
            if (encryptedFileDTO != null) {
                // The "NotExist" marker shows the download button over a hidden image. The
                // exists() test in this condition checks a relative file of that name.
                if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("NotExist")
                        && !new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                    gifViewHolder.rl_dwnld_img.setVisibility(View.VISIBLE);
                    gifViewHolder.rl_dwnld_img.bringToFront();
                    gifViewHolder.imgMessage.setVisibility(View.INVISIBLE);
                } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")
                        && !new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                    // A real path with no file shows the no-media box in place of the image.
                    gifViewHolder.ll_no_media.setVisibility(View.VISIBLE);
                    gifViewHolder.llimage.setVisibility(View.GONE);
                } else if ((!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed"))) {

                    // A real, existing path is decrypted and shown. For such a path the inner
                    // state checks fall through to the last else, which hides the progress bar.
                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) && new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                        setUpEncryptImage(gifViewHolder.imgMessage, encryptedFileDTO.getEncryptedFilePath(),
                                encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""), encryptedFileDTO.getFileType());
                    }
                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())) {
                        if (encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                            gifViewHolder.progressbar_upload.setVisibility(View.GONE);
                            gifViewHolder.progressbar_upload.bringToFront();
                        } else if (encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused") || encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                            DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Downloading");
                            Intent intentService = new Intent(activity, DownloadS3ImageService.class);
                            intentService.putExtra("filename", new File(fileDTO.getName()).getName());
                            intentService.putExtra("message_id", message.getId());
                            intentService.putExtra("jid", message.getId());
                            intentService.putExtra("isGroup", false);
                            intentService.putExtra("isStory", false);
                            intentService.putExtra("isProfileImage", false);
                            intentService.putExtra("encryptFileExists", false);
                            intentService.putExtra("thumbFileExists", true);
                            activity.startService(intentService);
                        } else {
                            gifViewHolder.progressbar_upload.setVisibility(View.GONE);
                        }
                    }
                } else if ((!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading"))) {
                    // Downloading: progress shown and the download button hidden.
                    if (gifViewHolder.rl_dwnld_img != null) {
                        gifViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                    }
                    gifViewHolder.progressbar_upload.setVisibility(View.VISIBLE);
                    gifViewHolder.progressbar_upload.bringToFront();
                } else if ((!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed"))) {
                    if (gifViewHolder.rl_dwnld_img != null) {
                        gifViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                    }
                    gifViewHolder.progressbar_upload.setVisibility(View.GONE);
                    if (new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                        setUpEncryptImage(gifViewHolder.imgMessage, encryptedFileDTO.getEncryptedFilePath(),
                                encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""), encryptedFileDTO.getFileType());
                    } else if (new File(encryptedFileDTO.getThumbPath()).exists()) {
                        setUpEncryptImage(gifViewHolder.imgMessage, encryptedFileDTO.getThumbPath(),
                                encryptedFileDTO.getThumbPath().replace(".enc", ""), encryptedFileDTO.getFileType());
                    }
                } else if ((!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && (encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused") || encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")))) {
                    // Paused or Failed: both the thumb and the file path are set to Downloading,
                    // then the service is started with thumbFileExists false. The extras name the
                    // file by the last part of the DBFile name and pass the message's row id as
                    // both message_id and jid.
                    if (gifViewHolder.rl_dwnld_img != null) {
                        gifViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                    }
                    gifViewHolder.progressbar_upload.setVisibility(View.VISIBLE);
                    gifViewHolder.progressbar_upload.bringToFront();
                    DBFileEncrypt.updateThumbPath(String.valueOf(message.getMessageId()), "Downloading");
                    DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Downloading");
                    Intent intentService = new Intent(activity, DownloadS3ImageService.class);
                    intentService.putExtra("filename", new File(fileDTO.getName()).getName());
                    intentService.putExtra("message_id", message.getId());
                    intentService.putExtra("jid", message.getId());
                    intentService.putExtra("isGroup", false);
                    intentService.putExtra("isStory", false);
                    intentService.putExtra("isProfileImage", false);
                    intentService.putExtra("encryptFileExists", false);
                    intentService.putExtra("thumbFileExists", false);
                    activity.startService(intentService);
                } else if ((!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed"))) {
                    gifViewHolder.progressbar_upload.setVisibility(View.GONE);
                    if (new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                        setUpEncryptImage(gifViewHolder.imgMessage, encryptedFileDTO.getEncryptedFilePath(),
                                encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""), encryptedFileDTO.getFileType());
                    }
                } else if ((!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed"))) {
                    gifViewHolder.progressbar_upload.setVisibility(View.GONE);
                    if (new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                        setUpEncryptImage(gifViewHolder.imgMessage, encryptedFileDTO.getEncryptedFilePath(),
                                encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""), encryptedFileDTO.getFileType());
                    }
                } else if ((!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) && (encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused") || encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")))) {
                    gifViewHolder.progressbar_upload.setVisibility(View.VISIBLE);
                    gifViewHolder.progressbar_upload.bringToFront();
                    if (gifViewHolder.rl_dwnld_img != null) {
                        gifViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                    }
                    DBFileEncrypt.updateThumbPath(String.valueOf(message.getMessageId()), "Downloading");
                    DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Downloading");
                    Intent intentService = new Intent(activity, DownloadS3ImageService.class);
                    intentService.putExtra("filename", new File(fileDTO.getName()).getName());
                    intentService.putExtra("message_id", message.getId());
                    intentService.putExtra("jid", message.getId());
                    intentService.putExtra("isGroup", false);
                    intentService.putExtra("isStory", false);
                    intentService.putExtra("isProfileImage", false);
                    intentService.putExtra("encryptFileExists", false);
                    intentService.putExtra("thumbFileExists", true);
                    activity.startService(intentService);
                }
            } else {
                // No encrypted record: the same byte, path and cache fallback as image rows.
                if (fileDTO.isImageDataEmpty() || fileDTO.getImageData().length <= 0) {
                    if (fileDTO.getUnencryptedData() != null && fileDTO.getUnencryptedData().length > 0) {
                        setUpImage(gifViewHolder.imgMessage, fileDTO.getUnencryptedData());
                    } else {
                        if (fileDTO.getName() != null && !fileDTO.getName().isEmpty())
                            setUpImageFromStorage(gifViewHolder.imgMessage, fileDTO.getName());
                        else
                            setUpImage(gifViewHolder.imgMessage, fileDTO.getName());
                    }
                } else {
                    if (mBitmapCache.get(fileDTO.getId()) != null) {
                        gifViewHolder.imgMessage.setImageBitmap(mBitmapCache.get(fileDTO.getId()));
                    } else {
                        Bitmap bitmap;
                        if (fileDTO.getUnencryptedData() != null && fileDTO.getUnencryptedData().length > 0) {
                            bitmap = setUpImage(gifViewHolder.imgMessage, fileDTO.getUnencryptedData());
                        } else {
                            bitmap = setUpImage(gifViewHolder.imgMessage, fileDTO.getImageData());
                        }
                        if (bitmap != null) mBitmapCache.put(fileDTO.getId(), bitmap);
                    }
                }
            }
            if (message.isMyMsg()) {
                // Own GIFs: the delivery state sets the upload controls. NotSent goes through
                // fileUploaded during binding, just as for images.
                if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.Uploading)) {
                    gifViewHolder.progressbar_upload.setVisibility(View.VISIBLE);
                    if (gifViewHolder.rl_dwnld_img != null) gifViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                    gifViewHolder.progressbar_upload.bringToFront();
                } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.NotSent)) {
                    fileUploaded(message, new Random(System.currentTimeMillis()).nextInt(20000) + 10000 + "",
                            fileDTO, fileDTO.getMimeType(), message.getMsg(), message.getMsg(),
                            fileDTO.getMimeType() != null && fileDTO.getMimeType().equals("3gp") ? getDuration(fileDTO.getName()) : "");
                } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.Retry)) {

                    gifViewHolder.progressbar_upload.setVisibility(View.GONE);
                    gifViewHolder.btnResendImage.setVisibility(View.VISIBLE);
                } else if (message.getSent() != null && (message.getSent().equals(MessageDeliveryStatus.Uploaded) || message.getSent().equals(MessageDeliveryStatus.Sent))) {
                    gifViewHolder.progressbar_upload.setVisibility(View.GONE);
                    if (gifViewHolder.rl_dwnld_img != null) gifViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                    gifViewHolder.imgMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DBFileLatestInstance.getInstance().setDBFile(fileDTO);
                            imgMessageAction(fileDTO, message, holder.getAdapterPosition());
                        }
                    });
                }
                gifViewHolder.btnResendImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Resend on GIFs always calls resendMessage. Image rows instead branch on
                        // the state and the network connection.
                        iChatItemClickHandler.resendMessage(message.getMessageId());
                    }
                });
            } else {
                // Incoming GIF taps open the viewer with the stored file record.
                gifViewHolder.imgMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DBFileLatestInstance.getInstance().setDBFile(fileDTO);
                        imgMessageAction(fileDTO, message, holder.getAdapterPosition());
                    }
                });
            }
            if (message.isMyMsg()) {
                setMyMessageStatusView(gifViewHolder.tvStatus, message);
            } else {
                gifViewHolder.tvDeliveredStatus.setText("");
                gifViewHolder.tvStatus.setVisibility(View.GONE);
                gifViewHolder.tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);
                if (!message.isSeen()) {
                    notifyReceiverMessageStatus(message.isGroup(), message);
                }
            }

            gifViewHolder.imgMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    gifViewHolder.rl_bubble_layout.performLongClick();
                    return true;
                }
            });

            gifViewHolder.rl_bubble_layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (alIndexDelete.size() > 0) {
                        alIndexDelete.clear();
                        if (selectedView != null) selectedView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                        alIndexDelete.add(holder.getAdapterPosition());
                    } else {
                        alIndexDelete.add(holder.getAdapterPosition());
                    }
                    selectedView = v;
                    v.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                    iHandleDeleteImage.handleLongPress(messages.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                    return true;
                }
            });
        } else if (holder instanceof VideoViewHolder) {
            // Video rows show a thumbnail with a play area. With an encrypted record, the thumb
            // path state is checked first and the file path state inside each case. Both fields
            // use the same Downloading, Paused and Failed markers.
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            final DBFile fileDTO = DBFile.findById(DBFile.class, Long.valueOf(message.getFileId()));
            final DBFileEncrypt encryptedFileDTO = DBFileEncrypt.findFileById(String.valueOf(fileDTO.getId()));
            videoViewHolder.videoMessage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            videoViewHolder.tvTime.setText(timeFormat.format(message.getDate()));
            if (!isGroup()) {
                if (videoViewHolder.textViewFromIdForVideo != null) {
                    setVisibility(videoViewHolder.textViewFromIdForVideo, 2);
                }
            } else {
                if (videoViewHolder.textViewFromIdForVideo != null) {
                    setVisibility(videoViewHolder.textViewFromIdForVideo, View.VISIBLE);
                }
            }
            if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                videoViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
            } else {
                videoViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
            }
            if (!message.isMyMsg()) {
                if (videoViewHolder.textViewFromIdForVideo != null) {
                    videoViewHolder.textViewFromIdForVideo.setVisibility(View.VISIBLE);
                    setUsernameForMessage(videoViewHolder.textViewFromIdForVideo,message);
                }
                if (!message.getMsg().contains("s3.amazonaws")) {
                    if (message.getMsg().equalsIgnoreCase(activity.getString(R.string.file_deleted))) {
                        videoViewHolder.tvTime.setVisibility(View.GONE);
                    }
                }
                if (countUnread == 1) {
                    videoViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                } else {
                    videoViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                }
                if (countUnread > 0) {
                    if (messages.size() > 1 && holder.getAdapterPosition() > 0) {
                        if (!messages.get(holder.getAdapterPosition()).isSeen() && messages.get(holder.getAdapterPosition() - 1).isSeen()) {
                            if (!firstUnread) {
                                firstUnread = true;
                                videoViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                                msgCount = holder.getAdapterPosition();
                            }
                        } else {
                            videoViewHolder.rlNewMsg.setVisibility(View.GONE);
                        }
                    } else if (!firstUnread) {
                        firstUnread = true;
                        videoViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                        msgCount = holder.getAdapterPosition();
                    }
                }
            }

            // All video content, listeners and the delivery icon are set only when the holder has
            // rlVideo.
            if (videoViewHolder.rlVideo != null) {
                videoViewHolder.rlVideo.setVisibility(View.VISIBLE);
                if (!message.isMyMsg()) {
                    if (videoViewHolder.textViewFromIdForVideo != null)
                        setUsernameForMessage(videoViewHolder.textViewFromIdForVideo,message);
                }
                if (encryptedFileDTO != null) {
                    // A real file path whose file is missing shows the no-media box and hides the
                    // play area.
                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")
                            && !new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                        videoViewHolder.llNoMedia.setVisibility(View.VISIBLE);
                        videoViewHolder.llPlayVideo.setVisibility(View.GONE);
                    } else if (!TextUtils.isEmpty(encryptedFileDTO.getThumbPath())
                            && !encryptedFileDTO.getThumbPath().equalsIgnoreCase("Downloading")
                            && !encryptedFileDTO.getThumbPath().equalsIgnoreCase("Paused")
                            && !encryptedFileDTO.getThumbPath().equalsIgnoreCase("Failed")) {

                        // Real thumb path: setUpThumbImage decrypts and shows it. If that yields
                        // no bitmap and the file path is real, a frame from the decrypted video is
                        // shown instead. The file path state then sets the controls: Downloading
                        // shows progress, Paused or Failed restart the download during binding,
                        // and anything else shows the play area.
                        boolean fileExists = setUpThumbImage(videoViewHolder.videoMessage, encryptedFileDTO.getThumbPath());
                        if (!fileExists && !TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {

                            setUpEncryptImage(videoViewHolder.videoMessage, encryptedFileDTO.getEncryptedFilePath(),
                                    encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""), encryptedFileDTO.getFileType());
                        }
                        if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                            videoViewHolder.progressbar_upload_video.setVisibility(View.VISIBLE);
                            videoViewHolder.progressbar_upload_video.bringToFront();
                            videoViewHolder.llPlayVideo.setVisibility(View.GONE);
                            if (videoViewHolder.rl_dwnld_vid != null) videoViewHolder.rl_dwnld_vid.setVisibility(View.GONE);
                        } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                && (encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused") || encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed"))) {
                            DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Downloading");
                            Intent intentService = new Intent(activity, DownloadS3ImageService.class);
                            intentService.putExtra("filename", new File(fileDTO.getName()).getName());
                            intentService.putExtra("message_id", message.getId());
                            intentService.putExtra("jid", message.getId());
                            intentService.putExtra("isGroup", false);
                            intentService.putExtra("isStory", false);
                            intentService.putExtra("isProfileImage", false);
                            intentService.putExtra("encryptFileExists", false);
                            intentService.putExtra("thumbFileExists", true);
                            activity.startService(intentService);
                        } else {
                            videoViewHolder.progressbar_upload_video.setVisibility(View.GONE);
                            videoViewHolder.llPlayVideo.setVisibility(View.VISIBLE);
                            if (videoViewHolder.rl_dwnld_vid != null) {
                                videoViewHolder.rl_dwnld_vid.setVisibility(View.GONE);
                            }
                        }
                    } else if (!TextUtils.isEmpty(encryptedFileDTO.getThumbPath())
                            && encryptedFileDTO.getThumbPath().equalsIgnoreCase("Downloading")) {
                        // The thumb is still downloading. If the file is too, progress is shown;
                        // if the file path is real, a frame from it is shown. llPlayVideo is
                        // changed only when the holder has rl_dwnld_vid.
                        if (encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                            if (videoViewHolder.rl_dwnld_vid != null) videoViewHolder.llPlayVideo.setVisibility(View.GONE);
                            videoViewHolder.progressbar_upload_video.setVisibility(View.VISIBLE);
                            videoViewHolder.progressbar_upload_video.bringToFront();
                        } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                            if (videoViewHolder.rl_dwnld_vid != null) videoViewHolder.llPlayVideo.setVisibility(View.VISIBLE);
                            setUpEncryptImage(videoViewHolder.videoMessage, encryptedFileDTO.getEncryptedFilePath(),
                                    encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""), encryptedFileDTO.getFileType());
                        }
                    } else if (!TextUtils.isEmpty(encryptedFileDTO.getThumbPath())
                            && encryptedFileDTO.getThumbPath().equalsIgnoreCase("Paused")) {
                        // Paused thumb. When the file is Paused, Failed or Downloading and the
                        // holder has rl_dwnld_vid, both paths are set to Downloading and the
                        // service restarts with thumbFileExists false. A real file path shows a
                        // video frame.
                        if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                && (encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused") || encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed"))) {
                            videoViewHolder.progressbar_upload_video.setVisibility(View.GONE);
                            videoViewHolder.llPlayVideo.setVisibility(View.GONE);
                            if (videoViewHolder.rl_dwnld_vid != null) {
                                videoViewHolder.rl_dwnld_vid.setVisibility(View.GONE);
                                videoViewHolder.progressbar_upload_video.setVisibility(View.VISIBLE);
                                videoViewHolder.progressbar_upload_video.bringToFront();
                                DBFileEncrypt.updateThumbPath(String.valueOf(message.getMessageId()), "Downloading");
                                DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Downloading");
                                Intent intentService = new Intent(activity, DownloadS3ImageService.class);
                                intentService.putExtra("filename", new File(fileDTO.getName()).getName());
                                intentService.putExtra("message_id", message.getId());
                                intentService.putExtra("jid", message.getId());
                                intentService.putExtra("isGroup", false);
                                intentService.putExtra("isStory", false);
                                intentService.putExtra("isProfileImage", false);
                                intentService.putExtra("encryptFileExists", false);
                                intentService.putExtra("thumbFileExists", false);
                                activity.startService(intentService);
                            }
                        } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                            videoViewHolder.progressbar_upload_video.setVisibility(View.GONE);
                            videoViewHolder.llPlayVideo.setVisibility(View.GONE);
                            if (videoViewHolder.rl_dwnld_vid != null) {
                                videoViewHolder.rl_dwnld_vid.setVisibility(View.GONE);
                                videoViewHolder.progressbar_upload_video.setVisibility(View.VISIBLE);
                                videoViewHolder.progressbar_upload_video.bringToFront();
                                DBFileEncrypt.updateThumbPath(String.valueOf(message.getMessageId()), "Downloading");
                                DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Downloading");
                                Intent intentService = new Intent(activity, DownloadS3ImageService.class);
                                intentService.putExtra("filename", new File(fileDTO.getName()).getName());
                                intentService.putExtra("message_id", message.getId());
                                intentService.putExtra("jid", message.getId());
                                intentService.putExtra("isGroup", false);
                                intentService.putExtra("isStory", false);
                                intentService.putExtra("isProfileImage", false);
                                intentService.putExtra("encryptFileExists", false);
                                intentService.putExtra("thumbFileExists", false);
                                activity.startService(intentService);
                            }
                        } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                            setUpEncryptImage(videoViewHolder.videoMessage, encryptedFileDTO.getEncryptedFilePath(),
                                    encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""), encryptedFileDTO.getFileType());
                        }
                    } else if ((!TextUtils.isEmpty(encryptedFileDTO.getThumbPath())
                            && encryptedFileDTO.getThumbPath().equalsIgnoreCase("Failed"))) {

                        // Failed thumb. A real file path shows a video frame. A Paused or Failed
                        // file restarts the download with thumbFileExists true.
                        if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {

                            setUpEncryptImage(videoViewHolder.videoMessage, encryptedFileDTO.getEncryptedFilePath(),
                                    encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""), encryptedFileDTO.getFileType());
                        } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) && (encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused") || encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed"))) {
                            videoViewHolder.progressbar_upload_video.setVisibility(View.VISIBLE);
                            videoViewHolder.progressbar_upload_video.bringToFront();
                            videoViewHolder.llPlayVideo.setVisibility(View.GONE);
                            if (videoViewHolder.rl_dwnld_vid != null) {
                                videoViewHolder.rl_dwnld_vid.setVisibility(View.GONE);
                            }
                            DBFileEncrypt.updateThumbPath(String.valueOf(message.getMessageId()), "Downloading");
                            DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Downloading");
                            Intent intentService = new Intent(activity, DownloadS3ImageService.class);
                            intentService.putExtra("filename", new File(fileDTO.getName()).getName());
                            intentService.putExtra("message_id", message.getId());
                            intentService.putExtra("jid", message.getId());
                            intentService.putExtra("isGroup", false);
                            intentService.putExtra("isStory", false);
                            intentService.putExtra("isProfileImage", false);
                            intentService.putExtra("encryptFileExists", false);
                            intentService.putExtra("thumbFileExists", true);
                            activity.startService(intentService);
                        }
                    }
                } else {
                    // No record: setUpVideoView hands the DBFile name to Glide as the thumbnail
                    // source.
                    setUpVideoView(videoViewHolder.rlVideo, videoViewHolder.videoMessage, fileDTO.getName());
                }
                // Same single-selection long-press logic as the other bubbles.
                videoViewHolder.rl_bubble_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (alIndexDelete.size() > 0) {
                            alIndexDelete.clear();
                            if (selectedView != null) selectedView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                            alIndexDelete.add(holder.getAdapterPosition());
                        } else {
                            alIndexDelete.add(holder.getAdapterPosition());
                        }
                        selectedView = v;
                        v.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                        iHandleDeleteImage.handleLongPress(messages.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                        return true;
                    }
                });
                // Own videos: Uploading or NotSent show progress with the play area still visible.
                if (message.isMyMsg()) {
                    if (message.getSent() != null && (message.getSent().equals(MessageDeliveryStatus.Uploading) || message.getSent().equals(MessageDeliveryStatus.NotSent))) {
                        videoViewHolder.progressbar_upload_video.setVisibility(View.VISIBLE);
                        if (videoViewHolder.rl_dwnld_vid != null) videoViewHolder.rl_dwnld_vid.setVisibility(View.GONE);
                        videoViewHolder.llPlayVideo.setVisibility(View.VISIBLE);
                        videoViewHolder.progressbar_upload_video.bringToFront();
                    } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.NotSent)) {
                        fileUploaded(message, new Random(System.currentTimeMillis()).nextInt(20000) + 10000 + "",
                                fileDTO, fileDTO.getMimeType(), message.getMsg(), message.getMsg(),
                                fileDTO.getMimeType() != null && fileDTO.getMimeType().equals("3gp") ? getDuration(fileDTO.getName()) : "");
                    } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.Retry)) {
                        // Retry: progress hidden and the resend button shown; its listener resends
                        // by message id.
                        videoViewHolder.progressbar_upload_video.setVisibility(View.GONE);
                        videoViewHolder.btnResendVideo.setVisibility(View.VISIBLE);
                    } else if (message.getSent() != null && (message.getSent().equals(MessageDeliveryStatus.Uploaded) || message.getSent().equals(MessageDeliveryStatus.Sent))) {
                        // Uploaded or Sent: a tap plays through videoDownloadAction, and a long
                        // press is forwarded to the bubble.
                        videoViewHolder.progressbar_upload_video.setVisibility(View.GONE);
                        if (videoViewHolder.rl_dwnld_vid != null) videoViewHolder.rl_dwnld_vid.setVisibility(View.GONE);
                        videoViewHolder.llPlayVideo.setVisibility(View.VISIBLE);
                        videoViewHolder.llPlayVideo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                videoDownloadAction(fileDTO, encryptedFileDTO);
                            }
                        });
                        videoViewHolder.llPlayVideo.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                videoViewHolder.rl_bubble_layout.performLongClick();
                                return true;
                            }
                        });
                    }
                    videoViewHolder.btnResendVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            iChatItemClickHandler.resendMessage(message.getMessageId());
                        }
                    });
                } else {
                    // Incoming videos can be tapped to play in any state; videoDownloadAction
                    // decides between the cached copy and decryption.
                    videoViewHolder.llPlayVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videoDownloadAction(fileDTO, encryptedFileDTO);
                        }
                    });
                    videoViewHolder.llPlayVideo.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            videoViewHolder.rl_bubble_layout.performLongClick();
                            return true;
                        }
                    });
                }
                if (message.isMyMsg()) {
                    setMyMessageStatusView(videoViewHolder.tvStatus, message);
                } else {
                    videoViewHolder.tvDeliveredStatus.setText("");
                    videoViewHolder.tvStatus.setVisibility(View.GONE);
                    videoViewHolder.tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);
                    if (!message.isSeen()) {
                        notifyReceiverMessageStatus(message.isGroup(), message);
                    }
                }
            }
        } else if (holder instanceof AudioViewHolder) {
            // Audio rows read the clip length at bind time for playable rows and play through
            // btnPlayAction and the shared player.
            AudioViewHolder audioViewHolder = (AudioViewHolder) holder;
            final DBFile fileDTO = DBFile.findById(DBFile.class, Long.valueOf(message.getFileId()));
            final DBFileEncrypt encryptedFileDTO = DBFileEncrypt.findFileById(String.valueOf(fileDTO.getId()));
            audioViewHolder.tvTime.setText(timeFormat.format(message.getDate()));
            if (!isGroup()) {
                if (audioViewHolder.textViewFromIdForAudio != null) {
                    setVisibility(audioViewHolder.textViewFromIdForAudio, 2);
                }
            } else {
                if (audioViewHolder.textViewFromIdForAudio != null) {
                    setVisibility(audioViewHolder.textViewFromIdForAudio, View.VISIBLE);
                }
            }
            if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                audioViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
            } else {
                audioViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
            }
            if (!message.isMyMsg()) {
                if (audioViewHolder.textViewFromIdForAudio != null) {
                    audioViewHolder.textViewFromIdForAudio.setVisibility(View.VISIBLE);
                    setUsernameForMessage(audioViewHolder.textViewFromIdForAudio,message);
                }
                if (!message.getMsg().contains("s3.amazonaws")) {
                    if (message.getMsg().equalsIgnoreCase(activity.getString(R.string.file_deleted))) {
                        audioViewHolder.tvTime.setVisibility(View.GONE);
                    }
                }
                if (countUnread == 1) {
                    audioViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                } else {
                    audioViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                }
                if (countUnread > 0) {
                    if (messages.size() > 1 && holder.getAdapterPosition() > 0) {
                        if (!messages.get(holder.getAdapterPosition()).isSeen() && messages.get(holder.getAdapterPosition() - 1).isSeen()) {
                            if (!firstUnread) {
                                firstUnread = true;
                                audioViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                                msgCount = holder.getAdapterPosition();
                            }
                        } else {
                            audioViewHolder.rlNewMsg.setVisibility(View.GONE);
                        }
                    } else if (!firstUnread) {
                        firstUnread = true;
                        audioViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                        msgCount = holder.getAdapterPosition();
                    }
                }
            }
            if (encryptedFileDTO != null) {
                if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")
                        && !new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                    // A real path whose file is missing shows the no-media box and hides the
                    // player.
                    audioViewHolder.llNoMedia.setVisibility(View.VISIBLE);
                    audioViewHolder.llAudio.setVisibility(View.GONE);
                } else if (encryptedFileDTO.getEncryptedFilePath() != null && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                    // Downloading: progress shown over the row.
                    audioViewHolder.progressbar_upload_audio.setVisibility(View.VISIBLE);
                    audioViewHolder.progressbar_upload_audio.bringToFront();
                } else if (encryptedFileDTO.getEncryptedFilePath() != null
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {

                    // Any other non-null path that is not Paused or Failed counts as ready: the
                    // play button is shown and resend hidden.
                    audioViewHolder.btnPlay.setVisibility(View.VISIBLE);
                    audioViewHolder.btnResendAudio.setVisibility(View.GONE);
                    audioViewHolder.progressbar_upload_audio.setVisibility(View.GONE);
                } else if (!message.isMyMsg()) {
                    // Incoming row with a Paused, Failed or null path. The thumb path is set to
                    // Failed and the file path to Downloading, then DownloadS3ImageService starts
                    // during binding while the play button is hidden.
                    audioViewHolder.btnPlay.setVisibility(View.INVISIBLE);
                    audioViewHolder.btnResendAudio.setVisibility(View.GONE);
                    DBFileEncrypt.updateThumbPath(String.valueOf(message.getMessageId()), "Failed");
                    DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Downloading");
                    audioViewHolder.progressbar_upload_audio.setVisibility(View.VISIBLE);
                    audioViewHolder.progressbar_upload_audio.bringToFront();
                    Intent intentService = new Intent(activity, DownloadS3ImageService.class);
                    intentService.putExtra("filename", new File(fileDTO.getName()).getName());
                    intentService.putExtra("message_id", message.getId());
                    intentService.putExtra("jid", message.getId());
                    intentService.putExtra("isGroup", false);
                    intentService.putExtra("isStory", false);
                    intentService.putExtra("isProfileImage", false);
                    intentService.putExtra("encryptFileExists", false);
                    intentService.putExtra("thumbFileExists", true);
                    activity.startService(intentService);
                }
                // The selection long press is attached only when an encrypted record exists.
                audioViewHolder.rl_bubble_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (alIndexDelete.size() > 0) {
                            alIndexDelete.clear();
                            if (selectedView != null) selectedView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                            alIndexDelete.add(holder.getAdapterPosition());
                        } else {
                            alIndexDelete.add(holder.getAdapterPosition());
                        }
                        selectedView = v;
                        v.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                        iHandleDeleteImage.handleLongPress(messages.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                        return true;
                    }
                });
            }
            if (message.isMyMsg()) {
                // Own audio: Uploading or NotSent show progress. Retry shows resend, and Uploaded
                // or Sent make the row playable.
                if (message.getSent() != null && (message.getSent().equals(MessageDeliveryStatus.Uploading) || message.getSent().equals(MessageDeliveryStatus.NotSent))) {
                    audioViewHolder.progressbar_upload_audio.setVisibility(View.VISIBLE);
                    audioViewHolder.btnResendAudio.setVisibility(View.GONE);
                    audioViewHolder.progressbar_upload_audio.bringToFront();
                } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.Retry)) {

                    audioViewHolder.progressbar_upload_audio.setVisibility(View.GONE);
                    audioViewHolder.btnResendAudio.setVisibility(View.VISIBLE);
                } else if (message.getSent() != null && (message.getSent().equals(MessageDeliveryStatus.Uploaded) || message.getSent().equals(MessageDeliveryStatus.Sent))) {
                    audioViewHolder.progressbar_upload_audio.setVisibility(View.GONE);
                    audioViewHolder.btnResendAudio.setVisibility(View.GONE);
                    // setAudioDuration prepares the file on the calling thread while binding,
                    // running it through getDecryptPath first when a record exists.
                    setAudioDuration(audioViewHolder.totalDuration, encryptedFileDTO, fileDTO);
                    // Consuming every touch keeps the seek bar from being dragged, so it only
                    // reflects playback.
                    audioViewHolder.seekBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    audioViewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Nothing starts while the activity's isAudioPlay flag is set.
                            if (!activity.isAudioPlay) {
                                btnPlayAction(audioViewHolder.btnPlay, fileDTO, encryptedFileDTO, audioViewHolder.totalDuration, audioViewHolder.seekBar);
                            }
                        }
                    });
                    audioViewHolder.btnPlay.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            audioViewHolder.rl_bubble_layout.performLongClick();
                            return true;
                        }
                    });
                }
                audioViewHolder.btnResendAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        iChatItemClickHandler.resendMessage(message.getMessageId());
                    }
                });
            } else {
                // Incoming audio is made playable in every record state, using the same duration
                // read and listeners as sent clips.
                setAudioDuration(audioViewHolder.totalDuration, encryptedFileDTO, fileDTO);
                audioViewHolder.seekBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                audioViewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!activity.isAudioPlay) {
                            btnPlayAction(audioViewHolder.btnPlay, fileDTO, encryptedFileDTO, audioViewHolder.totalDuration, audioViewHolder.seekBar);
                        }
                    }
                });
                audioViewHolder.btnPlay.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        audioViewHolder.rl_bubble_layout.performLongClick();
                        return true;
                    }
                });
            }
            if (message.isMyMsg()) {
                setMyMessageStatusView(audioViewHolder.tvStatus, message);
            } else {
                audioViewHolder.tvDeliveredStatus.setText("");
                audioViewHolder.tvStatus.setVisibility(View.GONE);
                audioViewHolder.tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);
                if (!message.isSeen()) {
                    notifyReceiverMessageStatus(message.isGroup(), message);
                }
            }
        } else if (holder instanceof DocViewHolder) {
            DocViewHolder docViewHolder = (DocViewHolder) holder;
            final DBFile fileDTO = DBFile.findById(DBFile.class, Long.valueOf(message.getFileId()));
            final DBFileEncrypt encryptedFileDTO = DBFileEncrypt.findFileById(String.valueOf(fileDTO.getId()));
            docViewHolder.tvTime.setText(timeFormat.format(message.getDate()));
            if (!isGroup()) {
                if (docViewHolder.textView_fromId_forFile != null) {
                    setVisibility(docViewHolder.textView_fromId_forFile, 2);
                }
            } else {
                if (docViewHolder.textView_fromId_forFile != null) {
                    setVisibility(docViewHolder.textView_fromId_forFile, View.VISIBLE);
                }
            }
            if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                docViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
            } else {
                docViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
            }
            if (docViewHolder.rl_bubble_layout.getTag() != null) {
                docViewHolder.rl_bubble_layout.getTag();
                holder.getAdapterPosition();
            }
            if (!message.isMyMsg()) {
                if (docViewHolder.textView_fromId_forFile != null) {
                    docViewHolder.textView_fromId_forFile.setVisibility(View.VISIBLE);
                    setUsernameForMessage(docViewHolder.textView_fromId_forFile,message);
                }
                if (!message.getMsg().contains("s3.amazonaws")) {
                    if (message.getMsg().equalsIgnoreCase(activity.getString(R.string.file_deleted))) {
                        docViewHolder.tvTime.setVisibility(View.GONE);
                    }
                }
                // Document rows show the divider like the others but do not set msgCount.
                if (countUnread == 1) {
                    docViewHolder.txtview_unread_msg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                } else {
                    docViewHolder.txtview_unread_msg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                }
                if (countUnread > 0) {
                    if (messages.size() > 1 && holder.getAdapterPosition() > 0) {
                        if (!messages.get(holder.getAdapterPosition()).isSeen() && messages.get(holder.getAdapterPosition() - 1).isSeen()) {
                            if (!firstUnread) {
                                firstUnread = true;
                                docViewHolder.rl_new_msg.setVisibility(View.VISIBLE);
                            }
                        } else {
                            docViewHolder.rl_new_msg.setVisibility(View.GONE);
                        }
                    } else if (!firstUnread) {
                        firstUnread = true;
                        docViewHolder.rl_new_msg.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (!message.isMyMsg()) {
                setUsernameForMessage(docViewHolder.textView_fromId_forFile,message);
            }
            // The encrypted record's path state decides the row: a missing real file shows
            // no-media, Downloading shows progress, and other usable paths show the icon.
            if (encryptedFileDTO != null) {
                if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")
                        && !new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                    // The file container is hidden so only the no-media box shows.
                    docViewHolder.ll_no_media.setVisibility(View.VISIBLE);
                    docViewHolder.fileContainer.setVisibility(View.GONE);
                } else if (encryptedFileDTO != null && encryptedFileDTO.getEncryptedFilePath() != null && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                    docViewHolder.progressbar_upload_doc.setVisibility(View.VISIBLE);
                    docViewHolder.progressbar_upload_doc.bringToFront();
                } else if (Objects.requireNonNull(encryptedFileDTO).getEncryptedFilePath() != null
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {

                    // Any other non-null path that is not Paused or Failed is treated as ready:
                    // the icon is shown and progress hidden.
                    docViewHolder.imgDocumentIcon.setVisibility(View.VISIBLE);
                    docViewHolder.btnResendDoc.setVisibility(View.GONE);
                    docViewHolder.progressbar_upload_doc.setVisibility(View.GONE);
                } else if (!message.isMyMsg()) {
                    // Incoming row with a Paused, Failed or null path. Both stored paths are set
                    // to Downloading in one call, and the service is started without a
                    // thumbFileExists extra.
                    docViewHolder.progressbar_upload_doc.setVisibility(View.GONE);
                    docViewHolder.imgDocumentIcon.setVisibility(View.GONE);
                    docViewHolder.btnResendDoc.setVisibility(View.GONE);
                    DBFileEncrypt.updateImagePaths(String.valueOf(message.getMessageId()), "Downloading", "Downloading");
                    docViewHolder.progressbar_upload_doc.setVisibility(View.VISIBLE);
                    docViewHolder.progressbar_upload_doc.bringToFront();
                    Intent intentService = new Intent(activity, DownloadS3ImageService.class);
                    intentService.putExtra("filename", new File(fileDTO.getName()).getName());
                    intentService.putExtra("message_id", message.getId());
                    intentService.putExtra("jid", message.getId());
                    intentService.putExtra("isGroup", false);
                    intentService.putExtra("isStory", false);
                    intentService.putExtra("isProfileImage", false);
                    intentService.putExtra("encryptFileExists", false);
                    activity.startService(intentService);
                }
            }

            // Own documents: Uploading or NotSent show progress, Retry shows resend, and Uploaded
            // or Sent make the file openable.
            if (message.isMyMsg()) {
                if (message.getSent() != null && (message.getSent().equals(MessageDeliveryStatus.Uploading) || message.getSent().equals(MessageDeliveryStatus.NotSent))) {
                    docViewHolder.progressbar_upload_doc.setVisibility(View.VISIBLE);
                    docViewHolder.btnResendDoc.setVisibility(View.GONE);
                    docViewHolder.progressbar_upload_doc.bringToFront();
                } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.Retry)) {
                    docViewHolder.progressbar_upload_doc.setVisibility(View.GONE);
                    docViewHolder.btnResendDoc.setVisibility(View.VISIBLE);
                } else if (message.getSent() != null && (message.getSent().equals(MessageDeliveryStatus.Uploaded) || message.getSent().equals(MessageDeliveryStatus.Sent))) {

                    docViewHolder.progressbar_upload_doc.setVisibility(View.GONE);
                    docViewHolder.btnResendDoc.setVisibility(View.GONE);
                    // Open: with a record, the file is decrypted into the cache and given to
                    // handleFile. Without one, a name holding an S3 address opens as a link.
                    // Otherwise the name is added to the s3_endpoint string under
                    // /ravnencryptfiles/ with spaces turned into '+', so "my file.pdf" becomes
                    // .../ravnencryptfiles/my+file.pdf.
                    docViewHolder.fileContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BaseActivity.setIsKeepAliveInBackground(true);
                            if (encryptedFileDTO != null) {
                                String path = getDecryptPath(encryptedFileDTO.getEncryptedFilePath());
                                File file = new File(path);
                                openFile(file);
                            } else {
                                if (fileDTO.getName().contains("s3.amazonaws")) {
                                    iChatItemClickHandler.handleLinks((String.valueOf(Uri.parse(fileDTO.getName()))));
                                } else {
                                    iChatItemClickHandler.handleLinks((String.valueOf(Uri.parse(activity.getString(R.string.s3_endpoint) + "/ravnencryptfiles/" + fileDTO.getName().replace(" ", "+")))));
                                }
                            }
                        }
                    });
                    docViewHolder.fileContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            docViewHolder.rl_bubble_layout.performLongClick();
                            return true;
                        }
                    });
                    docViewHolder.btnResendDoc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            iChatItemClickHandler.resendMessage(message.getMessageId());
                        }
                    });
                }
            } else {
                docViewHolder.fileContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.setIsKeepAliveInBackground(true);
                        // Incoming files need a non-empty decrypted path before opening; the
                        // own-file listener opens whatever path comes back.
                        if (encryptedFileDTO != null && encryptedFileDTO.getEncryptedFilePath() != null) {
                            String path = getDecryptPath(encryptedFileDTO.getEncryptedFilePath());
                            if (path != null && !TextUtils.isEmpty(path)) {
                                File file = new File(path);
                                openFile(file);
                            }
                        } else {
                            if (fileDTO.getName().contains("s3.amazonaws")) {
                                iChatItemClickHandler.handleLinks((String.valueOf(Uri.parse(fileDTO.getName()))));
                            } else {
                                iChatItemClickHandler.handleLinks((String.valueOf(Uri.parse(activity.getString(R.string.s3_endpoint) + "/ravnencryptfiles/" + fileDTO.getName().replace(" ", "+")))));
                            }
                        }
                    }
                });
                docViewHolder.fileContainer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        docViewHolder.rl_bubble_layout.performLongClick();
                        return true;
                    }
                });
            }
            docViewHolder.rl_bubble_layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (alIndexDelete.size() > 0) {
                        alIndexDelete.clear();
                        if (selectedView != null) selectedView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                        alIndexDelete.add(holder.getAdapterPosition());
                    } else {
                        alIndexDelete.add(holder.getAdapterPosition());
                    }
                    selectedView = v;
                    v.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                    iHandleDeleteImage.handleLongPress(messages.get(holder.getAdapterPosition()), docViewHolder.getAdapterPosition());
                    return true;
                }
            });
            // Name and icon come from the last part of the DBFile name, so /x/y/report.pdf shows
            // as report.pdf with the icon for that name.
            setUpPdfView(fileDTO, docViewHolder.txtFilename, docViewHolder.imgDocumentIcon);
            if (message.isMyMsg()) {
                setMyMessageStatusView(docViewHolder.tvStatus, message);
            } else {
                docViewHolder.tvDeliveredStatus.setText("");
                docViewHolder.tvStatus.setVisibility(View.GONE);
                docViewHolder.tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);
                if (!message.isSeen()) {
                    notifyReceiverMessageStatus(message.isGroup(), message);
                }
            }
        } else if (holder instanceof CommentStoryViewHolder) {
            CommentStoryViewHolder commentStoryViewHolder = (CommentStoryViewHolder) holder;
            commentStoryViewHolder.tvTime.setText(timeFormat.format(message.getDate()));
            if (!message.isMyMsg()) {
                if (commentStoryViewHolder.comment_on_storyView != null)
                    commentStoryViewHolder.comment_on_storyView.setVisibility(View.VISIBLE);
                File f = null;
                if (commentStoryViewHolder.story_reply_text != null) {
                    if (message.getMsg().contains("@@@@@")) {
                        // "<reply>@@@@@/x/s.jpg" splits into the reply part and /x/s.jpg, giving a
                        // thumb lookup of <thumb dir>/s.jpg.enc.
                        String[] parts = message.getMsg().split("@@@@@");
                        commentStoryViewHolder.story_reply_text.setText(Base64Utils.decodeMessage(parts[0]));
                        File file = new File(parts[1]);
                        f = new File(CacheHelper.getThumbDir() + "/" + file.getName() + ".enc");
                        if (f.exists()) {
                            boolean fileExists = setUpThumbImage(commentStoryViewHolder.image_photo_cam_reply, f.getAbsolutePath());
                            if (!fileExists) {
                                File cryptFile = new File(CacheHelper.getImageDir() + "/" + file.getName() + ".crypt");
                                setUpEncryptImage(commentStoryViewHolder.image_photo_cam_reply, cryptFile.getAbsolutePath(), "jpg");
                            }
                        }
                    } else {
                        commentStoryViewHolder.story_reply_text.setText(Base64Utils.decodeMessage(message.getMsg()));
                        // With no story attached, the reply image is tinted opaque white.
                        commentStoryViewHolder.image_photo_cam_reply.setColorFilter(Color.argb(255, 255, 255, 255)); // White Tint
                    }
                }

                if (commentStoryViewHolder.comment_on_storyView != null) {
                    final File finalF = f;
                    commentStoryViewHolder.comment_on_storyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opening the story needs the thumb file found at bind time. finalF
                            // carries that result into the click.
                            if (!message.isMyMsg() && finalF != null && finalF.exists()) {
                                iChatItemClickHandler.handleViewStory(message.getId());
                            }
                        }
                    });
                }

            } else {
                if (commentStoryViewHolder.comment_on_storyView != null) {
                    commentStoryViewHolder.comment_on_storyView.setVisibility(View.GONE);
                }
                if (commentStoryViewHolder.comment_on_storyView_me != null)
                    commentStoryViewHolder.comment_on_storyView_me.setVisibility(View.VISIBLE);
                // Own replies with the marker look up the encrypted record by the message's
                // fileId. They prefer the thumb, then the encrypted image, then the placeholder.
                // With no record, the whole text is decoded. Without the marker, this block sets
                // nothing.
                if (commentStoryViewHolder.story_reply_text_me != null && message.getMsg().contains("@@@@@")) {
                    String[] parts = message.getMsg().split("@@@@@");
                    commentStoryViewHolder.story_reply_text_me.setText(Base64Utils.decodeMessage(parts[0]));
                    DBFileEncrypt encryptedFileDTO = DBFileEncrypt.findFileById(String.valueOf(message.getFileId()));
                    if (encryptedFileDTO != null) {
                        if (!TextUtils.isEmpty(encryptedFileDTO.getThumbPath())) {
                            File file = new File(encryptedFileDTO.getThumbPath());
                            if (file.exists()) {
                                boolean fileExists = setUpThumbImage(commentStoryViewHolder.image_photo_cam_reply_me, file.getAbsolutePath());
                                if (!fileExists && !TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())) {
                                    File f = new File(encryptedFileDTO.getEncryptedFilePath());
                                    if (f.exists()) {
                                        setUpEncryptImage(commentStoryViewHolder.image_photo_cam_reply_me, f.getAbsolutePath(), "jpg");
                                    } else {
                                        commentStoryViewHolder.image_photo_cam_reply_me.setImageResource(R.drawable.korrax_place_holder);
                                    }
                                }
                            }
                        } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())) {
                            File file = new File(encryptedFileDTO.getEncryptedFilePath());
                            if (file.exists()) {
                                setUpEncryptImage(commentStoryViewHolder.image_photo_cam_reply_me, file.getAbsolutePath(), "jpg");
                            } else {
                                commentStoryViewHolder.image_photo_cam_reply_me.setImageResource(R.drawable.korrax_place_holder);
                            }
                        }
                    } else {
                        commentStoryViewHolder.story_reply_text_me.setText(Base64Utils.decodeMessage(message.getMsg()));
                    }
                }
                final File f = null;
                if (commentStoryViewHolder.comment_on_storyView_me != null) {
                    commentStoryViewHolder.comment_on_storyView_me.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (f != null && f.exists()) {
                                iChatItemClickHandler.handleViewStory(message.getId());
                            }
                        }
                    });
                }
            }
            if (message.isMyMsg()) {
                setMyMessageStatusView(commentStoryViewHolder.tvStatus, message);
            } else {
                commentStoryViewHolder.tvDeliveredStatus.setText("");
                commentStoryViewHolder.tvStatus.setVisibility(View.GONE);
                commentStoryViewHolder.tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);
                if (!message.isSeen()) {
                    notifyReceiverMessageStatus(message.isGroup(), message);
                }
            }
        } else if (holder instanceof QuoteMsgViewHolder) {
            // Quote rows hold JSON with quoteMsg, originalMsg and id. Incoming and own quotes use
            // separate view sets. originalMsg decides whether the quoted part shows a picture, a
            // GIF, a map or text.
            final QuoteMsgViewHolder quoteMsgViewHolder = (QuoteMsgViewHolder) holder;
            String quoteMsg = "";
            String originalMsg = "";
            String id = "";
            if (!message.isMyMsg()) {
                if (quoteMsgViewHolder.comment_on_storyView_me != null)
                    quoteMsgViewHolder.comment_on_storyView_me.setVisibility(View.GONE);
                if (quoteMsgViewHolder.comment_on_storyView != null)
                    quoteMsgViewHolder.comment_on_storyView.setVisibility(View.VISIBLE);
                // First set to the decoded raw text. Further down it is replaced by quoteMsg,
                // which is empty if parsing failed.
                quoteMsgViewHolder.story_reply_text.setText(Base64Utils.decodeMessage(message.getMsg()));
                quoteMsgViewHolder.image_photo_cam_reply.setVisibility(View.GONE);
                quoteMsgViewHolder.tvTime.setText(timeFormat.format(message.getDate()));
                quoteMsgViewHolder.tvTime.setVisibility(View.VISIBLE);
                quoteMsgViewHolder.tvTimeSender.setVisibility(View.GONE);

                // A parse failure is reported, and the three strings stay empty for the logic
                // below.
                try {
                    JSONObject completeObj = new JSONObject(message.getMsg());
                    quoteMsg = completeObj.getString("quoteMsg");
                    originalMsg = completeObj.getString("originalMsg");
                    id = completeObj.getString("id");
                } catch (JSONException e) {
                    Utils.reportException(e);
                }

                quoteMsgViewHolder.txt_comment_story_header.setText(activity.getString(R.string.commented_on));
                quoteMsgViewHolder.textView_original_msg.setVisibility(View.VISIBLE);

                if (message != null) {
                    if (message.isGroup()) {
                        quoteMsgViewHolder.txt_username.setVisibility(View.VISIBLE);
                        quoteMsgViewHolder.txt_username.setText(message.getFromId());
                    }
                } else {
                    quoteMsgViewHolder.txt_username.setVisibility(View.GONE);
                }

                // originalMsg is classified in this order: an S3 link by its file type, any other
                // link containing ".gif" through RavnGlide, JSON with "lat" and "lng" as a
                // location, and everything else as plain text. Only the first matching test
                // applies.
                if (StringUtils.isValidLink(originalMsg) && originalMsg.contains("s3.amazonaws")) {
                    quoteMsgViewHolder.image_photo_cam_reply.setVisibility(View.VISIBLE);
                    quoteMsgViewHolder.textView_original_msg.setVisibility(View.GONE);
                    // Utils.getFileType classifies by file name. Types 1 and 4 are handled with
                    // the images and videos folders and the "jpg"/"mp4" types, and 2 as a GIF.
                    // Other positive types show a file icon, and 0 or below shows the placeholder.
                    int fileType = Utils.getFileType(new File(originalMsg).getName());
                    if (fileType > 0) {
                        if (fileType == 1 || fileType == 4 || fileType == 2) {
                            // GIFs are read only from the fixed files folder as <name>.crypt; when
                            // that file is missing the view is left unchanged.
                            if (fileType == 2) {
                                // local gif
                                File f = new File("/storage/emulated/0/ravn/folder/files/" + new File(originalMsg).getName() + ".crypt");
                                if (f.exists()) {
                                    setUpEncryptImage(quoteMsgViewHolder.image_photo_cam_reply, "/storage/emulated/0/ravn/folder/files/" + new File(originalMsg).getName() + ".crypt", fileType == 2 ? "gif" : "");
                                }
                            } else {
                                String thumbImage = null;
                                String dir = "/storage/emulated/0/ravn/.thumbs/";
                                // Video thumbs are stored as .jpg, so clip.mp4 gives the thumb
                                // <thumbs dir>/clip.jpg.enc. Other types use the file name
                                // unchanged.
                                if (originalMsg.contains("mp4")) {
                                    File file = new File(originalMsg);
                                    if (file.getName().contains(".mp4")) {
                                        thumbImage = file.getName().replace(".mp4", ".jpg");
                                    }
                                } else {
                                    thumbImage = new File(originalMsg).getName();
                                }

                                File f = new File(dir + thumbImage + ".enc");
                                if (f.exists()) {
                                    // If the thumb exists but does not decode, the encrypted full
                                    // file in the type's folder is used, and then the placeholder.
                                    boolean fileExists = setUpThumbImage(quoteMsgViewHolder.image_photo_cam_reply, dir + thumbImage + ".enc");
                                    if (!fileExists) {
                                        if (fileType == 1) {
                                            dir = "/storage/emulated/0/ravn/folder/images/";
                                        } else if (fileType == 4) {
                                            dir = "/storage/emulated/0/ravn/folder/videos/";
                                        }

                                        File f2 = new File(dir + new File(originalMsg).getName() + ".crypt");
                                        if (f2.exists()) {
                                            setUpEncryptImage(quoteMsgViewHolder.image_photo_cam_reply, dir + new File(originalMsg).getName() + ".crypt", fileType == 1 ? "jpg" : "mp4");
                                        } else {
                                            quoteMsgViewHolder.image_photo_cam_reply.setImageResource(R.drawable.korrax_place_holder);
                                        }
                                    }
                                } else {
                                    if (fileType == 1) {
                                        dir = "/storage/emulated/0/ravn/folder/images/";
                                    } else if (fileType == 4) {
                                        dir = "/storage/emulated/0/ravn/folder/videos/";
                                    }

                                    File f2 = new File(dir + new File(originalMsg).getName() + ".crypt");
                                    if (f2.exists()) {
                                        setUpEncryptImage(quoteMsgViewHolder.image_photo_cam_reply, dir + new File(originalMsg).getName() + ".crypt", fileType == 1 ? "jpg" : "mp4");
                                    } else {
                                        quoteMsgViewHolder.image_photo_cam_reply.setImageResource(R.drawable.korrax_place_holder);
                                    }
                                }
                            }
                        } else {
                            quoteMsgViewHolder.image_photo_cam_reply.setImageResource(Utils.getFileIcon(new File(originalMsg).getName()));
                        }
                    } else {
                        quoteMsgViewHolder.image_photo_cam_reply.setImageResource(R.drawable.korrax_place_holder);
                    }
                } else if (StringUtils.isValidLink(originalMsg) && originalMsg.contains(".gif")) {
                    // Other .gif links load as animated GIFs, with the placeholder shown while
                    // loading and on error.
                    quoteMsgViewHolder.image_photo_cam_reply.setVisibility(View.VISIBLE);
                    quoteMsgViewHolder.textView_original_msg.setVisibility(View.GONE);
                    RavnGlide.with(activity).asGif()
                            .error(R.drawable.korrax_place_holder)
                            .placeholder(R.drawable.korrax_place_holder)
                            .load(originalMsg)
                            .into((quoteMsgViewHolder.image_photo_cam_reply));
                } else if (isLocationMessage(originalMsg)) {
                    // Both lat and lng must be present as text. A parse failure leaves them null
                    // and skips the map image.
                    String lat = null, lng = null;
                    try {
                        JSONObject location = new JSONObject(originalMsg);
                        lat = location.getString("lat");
                        lng = location.getString("lng");
                    } catch (JSONException e) {
                        Utils.reportException(e);
                    }

                    quoteMsgViewHolder.image_photo_cam_reply.setVisibility(View.VISIBLE);
                    quoteMsgViewHolder.textView_original_msg.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
                        double dLat = Double.parseDouble(lat);
                        double dLgt = Double.parseDouble(lng);
                        loadImage(dLat, dLgt, quoteMsgViewHolder.image_photo_cam_reply);
                    }
                } else {
                    quoteMsgViewHolder.image_photo_cam_reply.setVisibility(View.GONE);
                    quoteMsgViewHolder.textView_original_msg.setVisibility(View.VISIBLE);
                }

                if (quoteMsgViewHolder.comment_on_storyView != null) {
                    quoteMsgViewHolder.comment_on_storyView.setVisibility(View.VISIBLE);
                }
                if (quoteMsgViewHolder.story_reply_text != null) {
                    quoteMsgViewHolder.story_reply_text.setText(quoteMsg);
                }

                // Text of the quoted message is shown unless it is a GIF or a location. Links in
                // it are routed to onLinkClicked.
                if (quoteMsgViewHolder.textView_original_msg != null
                        && !originalMsg.contains(".gif") && !isLocationMessage(originalMsg)) {
                    quoteMsgViewHolder.textView_original_msg.setText(originalMsg);
                    quoteMsgViewHolder.textView_original_msg.setMovementMethod(new TextViewClickMovement(this, activity));
                }

                // Incoming quotes tint bubble_layout; own quotes tint comment_on_storyView_me
                // instead.
                if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                    quoteMsgViewHolder.bubble_layout.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                } else {
                    quoteMsgViewHolder.bubble_layout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                }
                quoteMsgViewHolder.bubble_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (alIndexDelete.size() > 0) {
                            alIndexDelete.clear();
                            if (selectedView != null) selectedView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                            alIndexDelete.add(holder.getAdapterPosition());
                        } else {
                            alIndexDelete.add(holder.getAdapterPosition());
                        }
                        selectedView = v;
                        v.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                        iHandleDeleteImage.handleLongPress(messages.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                        return true;
                    }
                });
            } else {
                if (quoteMsgViewHolder.comment_on_storyView != null)
                    quoteMsgViewHolder.comment_on_storyView.setVisibility(View.GONE);
                if (quoteMsgViewHolder.comment_on_storyView_me != null)
                    quoteMsgViewHolder.comment_on_storyView_me.setVisibility(View.VISIBLE);
                quoteMsgViewHolder.story_reply_text_me.setText(Base64Utils.decodeMessage(message.getMsg()));
                quoteMsgViewHolder.image_photo_cam_reply_me.setVisibility(View.GONE);
                quoteMsgViewHolder.tvTimeSender.setText(timeFormat.format(message.getDate()));
                quoteMsgViewHolder.tvTimeSender.setVisibility(View.VISIBLE);
                quoteMsgViewHolder.tvTime.setVisibility(View.GONE);

                if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                    quoteMsgViewHolder.comment_on_storyView_me.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                } else {
                    quoteMsgViewHolder.comment_on_storyView_me.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                }

                try {
                    JSONObject completeObj = new JSONObject(message.getMsg());
                    quoteMsg = completeObj.getString("quoteMsg");
                    originalMsg = completeObj.getString("originalMsg");
                    id = completeObj.getString("id");
                } catch (JSONException e) {
                    Utils.reportException(e);
                }
                // Tapping an own quote searches the list for the quoted id, ignoring case. It
                // makes that row the selection, rebinds it so the tint shows, and asks the handler
                // to scroll there. If the id is not found, nothing happens.
                quoteMsgViewHolder.comment_on_storyView_me.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String quotedMsgId = "";
                        try {
                            JSONObject completeObj = new JSONObject(message.getMsg());
                            quotedMsgId = completeObj.getString("id");
                        } catch (JSONException e) {
                            Utils.reportException(e);
                        }
                        for (int i = 0; i < messages.size(); i++) {
                            if (messages.get(i).getMessageId().equalsIgnoreCase(quotedMsgId)) {
                                if (alIndexDelete.size() > 0) {
                                    alIndexDelete.clear();
                                }
                                alIndexDelete.add(i);
                                // Rebinding applies the selected tint, because binding tints rows
                                // listed in alIndexDelete.
                                notifyItemChanged(i);
                                iHandleDeleteImage.moveToPosition(i);
                                break;
                            }
                        }
                    }
                });
                quoteMsgViewHolder.comment_on_storyView_me.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (alIndexDelete.size() > 0) {
                            alIndexDelete.clear();
                            if (selectedView != null) selectedView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                            alIndexDelete.add(holder.getAdapterPosition());
                        } else {
                            alIndexDelete.add(holder.getAdapterPosition());
                        }
                        selectedView = v;
                        v.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                        iHandleDeleteImage.handleLongPress(messages.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                        return true;
                    }
                });

                quoteMsgViewHolder.txt_comment_story_header_me.setText(activity.getString(R.string.commented_on));
                quoteMsgViewHolder.textView_original_msg_me.setVisibility(View.VISIBLE);

                if (StringUtils.isValidLink(originalMsg) && originalMsg.contains("s3.amazonaws")) {
                    quoteMsgViewHolder.image_photo_cam_reply_me.setVisibility(View.VISIBLE);
                    quoteMsgViewHolder.textView_original_msg_me.setVisibility(View.GONE);
                    int fileType = Utils.getFileType(new File(originalMsg).getName());
                    if (fileType > 0) {
                        if (fileType == 1 || fileType == 4 || fileType == 2) {
                            if (fileType == 2) {
                                // local gif
                                File f = new File("/storage/emulated/0/ravn/folder/files/" + new File(originalMsg).getName() + ".crypt");
                                if (f.exists()) {
                                    setUpEncryptImage(quoteMsgViewHolder.image_photo_cam_reply_me, "/storage/emulated/0/ravn/folder/files/" + new File(originalMsg).getName() + ".crypt", fileType == 2 ? "gif" : "");
                                }
                            } else {
                                String thumbImage = null;
                                String dir = "/storage/emulated/0/ravn/.thumbs/";
                                if (originalMsg.contains("mp4")) {
                                    File file = new File(originalMsg);
                                    if (file.getName().contains(".mp4")) {
                                        thumbImage = file.getName().replace(".mp4", ".jpg");
                                    }
                                } else {
                                    thumbImage = new File(originalMsg).getName();
                                }

                                File f = new File(dir + thumbImage + ".enc");
                                if (f.exists()) {
                                    boolean fileExists = setUpThumbImage(quoteMsgViewHolder.image_photo_cam_reply_me, dir + thumbImage + ".enc");
                                    if (!fileExists) {

                                        if (fileType == 1) {
                                            dir = "/storage/emulated/0/ravn/folder/images/";
                                        } else if (fileType == 4) {
                                            dir = "/storage/emulated/0/ravn/folder/videos/";
                                        }

                                        File f2 = new File(dir + new File(originalMsg).getName() + ".crypt");
                                        if (f2.exists()) {
                                            // Own quotes use the four-argument setUpEncryptImage.
                                            // It picks video handling by "mp4" in the decrypted
                                            // path, not by the type argument.
                                            setUpEncryptImage(quoteMsgViewHolder.image_photo_cam_reply_me, dir + new File(originalMsg).getName() + ".crypt", new File(originalMsg).getName(), fileType == 1 ? "jpg" : "mp4");
                                        } else {
                                            quoteMsgViewHolder.image_photo_cam_reply_me.setImageResource(R.drawable.korrax_place_holder);
                                        }
                                    }
                                } else {
                                    if (fileType == 1) {
                                        dir = "/storage/emulated/0/ravn/folder/images/";
                                    } else if (fileType == 4) {
                                        dir = "/storage/emulated/0/ravn/folder/videos/";
                                    }

                                    File f2 = new File(dir + new File(originalMsg).getName() + ".crypt");
                                    if (f2.exists()) {
                                        setUpEncryptImage(quoteMsgViewHolder.image_photo_cam_reply_me, dir + new File(originalMsg).getName() + ".crypt", new File(originalMsg).getName(), fileType == 1 ? "jpg" : "mp4");
                                    } else {
                                        quoteMsgViewHolder.image_photo_cam_reply_me.setImageResource(R.drawable.korrax_place_holder);
                                    }
                                }
                            }
                        } else {
                            quoteMsgViewHolder.image_photo_cam_reply_me.setImageResource(Utils.getFileIcon(new File(originalMsg).getName()));
                        }
                    } else {
                        quoteMsgViewHolder.image_photo_cam_reply_me.setImageResource(R.drawable.korrax_place_holder);
                    }
                } else if (StringUtils.isValidLink(originalMsg) && originalMsg.contains(".gif")) {
                    quoteMsgViewHolder.image_photo_cam_reply_me.setVisibility(View.VISIBLE);
                    quoteMsgViewHolder.textView_original_msg.setVisibility(View.GONE);
                    RavnGlide.with(activity).asGif()
                            .error(R.drawable.korrax_place_holder)
                            .placeholder(R.drawable.korrax_place_holder)
                            .load(originalMsg)
                            .into((quoteMsgViewHolder.image_photo_cam_reply_me));
                } else if (isLocationMessage(originalMsg)) {
                    String lat = null, lng = null;
                    try {
                        JSONObject location = new JSONObject(originalMsg);
                        lat = location.getString("lat");
                        lng = location.getString("lng");
                    } catch (JSONException e) {
                        Utils.reportException(e);
                    }

                    quoteMsgViewHolder.image_photo_cam_reply_me.setVisibility(View.VISIBLE);
                    quoteMsgViewHolder.textView_original_msg.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
                        double dLat = Double.parseDouble(lat);
                        double dLgt = Double.parseDouble(lng);
                        loadImage(dLat, dLgt, quoteMsgViewHolder.image_photo_cam_reply_me);
                    }
                } else {
                    quoteMsgViewHolder.image_photo_cam_reply_me.setVisibility(View.GONE);
                    quoteMsgViewHolder.textView_original_msg.setVisibility(View.VISIBLE);
                }

                quoteMsgViewHolder.tvStatus.setVisibility(View.VISIBLE);
                if (quoteMsgViewHolder.comment_on_storyView_me != null) {
                    quoteMsgViewHolder.comment_on_storyView_me.setVisibility(View.VISIBLE);
                }
                if (quoteMsgViewHolder.story_reply_text_me != null) {
                    quoteMsgViewHolder.story_reply_text_me.setText(quoteMsg);
                }

                if (quoteMsgViewHolder.textView_original_msg_me != null
                        && !originalMsg.contains(".gif") && !isLocationMessage(originalMsg)) {
                    quoteMsgViewHolder.textView_original_msg_me.setText(originalMsg);
                    quoteMsgViewHolder.textView_original_msg_me.setMovementMethod(new TextViewClickMovement(this, activity));
                } else {
                    // Cleared for GIF and location quotes so a recycled holder does not keep old
                    // text.
                    quoteMsgViewHolder.textView_original_msg_me.setText("");
                }
            }

            if (message.isMyMsg()) {
                setMyMessageStatusView(quoteMsgViewHolder.tvStatus, message);
            } else {
                quoteMsgViewHolder.tvDeliveredStatus.setText("");
                quoteMsgViewHolder.tvStatus.setVisibility(View.GONE);
                quoteMsgViewHolder.tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);
                if (!message.isSeen()) {
                    notifyReceiverMessageStatus(message.isGroup(), message);
                }
            }
        } else if (holder instanceof VideoCallViewHolder) {
            // The text reads "Video call to <userId>", then a line "at " plus the date in dd MMM,
            // hh:mm form, a 12-hour hour with no am/pm marker. A parse failure leaves the text
            // unchanged.
            VideoCallViewHolder videoCallViewHolder = (VideoCallViewHolder) holder;
            try {
                JSONObject videoCallData = new JSONObject(message.getMsg());
                String text = MessageFormat.format("Video call to {0}", videoCallData.getString("userId"));
                String sdate = Utils.getDate(message.getDate().getTime(), "dd MMM, hh:mm");
                text = text + "\nat " + sdate;
                videoCallViewHolder.callTextView.setText(text);
            } catch (JSONException e) {
            }
        } else if (holder instanceof AudioCallViewHolder) {
            AudioCallViewHolder audioCallViewHolder = (AudioCallViewHolder) holder;
            // Audio call rows set their icon before parsing. The text follows the same format as
            // video calls.
            audioCallViewHolder.imgCallBtn.setImageResource(R.drawable.ic_call_icon_purple);
            try {
                JSONObject audioCallData = new JSONObject(message.getMsg());
                String text = MessageFormat.format("Audio call to {0}", audioCallData.getString("userId"));
                String sdate = Utils.getDate(message.getDate().getTime(), "dd MMM, hh:mm");
                text = text + "\nat " + sdate;
                audioCallViewHolder.callTextView.setText(text);
            } catch (JSONException e) {
            }
        } else if (holder instanceof GBoardViewHolder) {
            // GBoard rows: the media link is in the message text. The file extension picks the
            // loader, and the delivery and divider logic matches text rows.
            GBoardViewHolder gboardViewHolder = (GBoardViewHolder) holder;
            long previousTime = position > 0 ? messages.get(position - 1).getDate().getTime() : 0;
            long time = message.getDate().getTime();
            dateHeaderVisibility(time, previousTime, gboardViewHolder.textViewHeader);
            gboardViewHolder.tvTime.setText(timeFormat.format(message.getDate()));
            if (!isGroup()) {
                setVisibility(gboardViewHolder.textView_fromId_forGBoard, 2);
            } else {
                setVisibility(gboardViewHolder.textView_fromId_forGBoard, View.VISIBLE);
            }
            if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                gboardViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
            } else {
                gboardViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
            }
            if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                gboardViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
            } else {
                gboardViewHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
            }
            gboardViewHolder.rl_bubble_layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (alIndexDelete.size() > 0) {
                        alIndexDelete.clear();
                        if (selectedView != null) selectedView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                        alIndexDelete.add(holder.getAdapterPosition());
                    } else {
                        alIndexDelete.add(holder.getAdapterPosition());
                    }
                    selectedView = v;
                    iHandleDeleteImage.handleLongPress(messages.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                    v.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                    return true;
                }
            });

            gboardViewHolder.relativeMsg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    gboardViewHolder.rl_bubble_layout.performLongClick();
                    return true;
                }
            });

            gboardViewHolder.imgGBoard.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    gboardViewHolder.rl_bubble_layout.performLongClick();
                    return true;
                }
            });

            if (!message.isMyMsg()) {
                if (gboardViewHolder.textView_fromId_forGBoard != null) {
                    gboardViewHolder.textView_fromId_forGBoard.setVisibility(View.VISIBLE);
                    setUsernameForMessage(gboardViewHolder.textView_fromId_forGBoard,message);
                }
                if (countUnread == 1) {
                    gboardViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                } else {
                    gboardViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                }
                if (countUnread > 0) {
                    if (messages.size() > 1 && holder.getAdapterPosition() > 0) {
                        if (!messages.get(holder.getAdapterPosition()).isSeen() && messages.get(holder.getAdapterPosition() - 1).isSeen()) {
                            if (!firstUnread) {
                                firstUnread = true;
                                gboardViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                                msgCount = holder.getAdapterPosition();
                            }
                        } else {
                            gboardViewHolder.rlNewMsg.setVisibility(View.GONE);
                        }
                    } else if (!firstUnread) {
                        firstUnread = true;
                        gboardViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                        msgCount = holder.getAdapterPosition();
                    }
                }
            } else {
                // Own gboard rows hide the sender label but still run the divider logic.
                gboardViewHolder.textView_fromId_forGBoard.setVisibility(View.GONE);
                if (countUnread == 1) {
                    gboardViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                } else {
                    gboardViewHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                }
                if (countUnread > 0) {
                    if (messages.size() > 1 && holder.getAdapterPosition() > 0) {
                        if (!messages.get(holder.getAdapterPosition()).isSeen() && messages.get(holder.getAdapterPosition() - 1).isSeen()) {
                            if (!firstUnread) {
                                firstUnread = true;
                                gboardViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                                msgCount = holder.getAdapterPosition();
                            }
                        } else {
                            gboardViewHolder.rlNewMsg.setVisibility(View.GONE);
                        }
                    } else if (!firstUnread) {
                        firstUnread = true;
                        gboardViewHolder.rlNewMsg.setVisibility(View.VISIBLE);
                        msgCount = holder.getAdapterPosition();
                    }
                }
            }

            // Text with ".gif" loads through setUpImageGif, whose tap goes to handleImage.
            // .png/.jpg/.jpeg text that is not on S3 loads through setUpImageGboard, whose tap
            // goes to handleImageGBoard.
            if (message.getMsg().contains(".gif")) {
                gboardViewHolder.imgGBoard.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (gboardViewHolder.textView_fromId_forGBoard != null) {
                    if (isGroup()) {
                        if (!message.isMyMsg()) {
                            setUsernameForMessage(gboardViewHolder.textView_fromId_forGBoard,message);
                        }
                    }
                }
                setUpImageGif(gboardViewHolder.imgGBoard, message, position);
            } else if ((message.getMsg().contains(".png") || message.getMsg().contains(".jpg") || message.getMsg().contains(".jpeg"))
                    && !message.getMsg().contains("s3.amazonaws")) {
                gboardViewHolder.imgGBoard.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (gboardViewHolder.textView_fromId_forGBoard != null) {
                    if (isGroup()) {
                        if (!message.isMyMsg()) {
                            setUsernameForMessage(gboardViewHolder.textView_fromId_forGBoard,message);
                        }
                    }
                }
                // The message text is the URL, and the chat number is passed as messageBody.
                setUpImageGboard(gboardViewHolder.imgGBoard, message.getMsg(), message.getNumber());
            }

            if (message.isMyMsg()) {
                setMyMessageStatusView(gboardViewHolder.tvStatus, message);
            } else {
                gboardViewHolder.tvDeliveredStatus.setText("");
                gboardViewHolder.tvStatus.setVisibility(View.GONE);
                gboardViewHolder.tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);
                if (!message.isSeen()) {
                    notifyReceiverMessageStatus(message.isGroup(), message);
                }
            }
        }
    }

    private SpannableStringBuilder addClickablePart(String str) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        int idx1 = str.indexOf("@");
        int idx2 = 0;
        while (idx1 != -1) {
            // +1 keeps the space inside the span.
            idx2 = str.indexOf(" ", idx1)+1;

            final String clickString = str.substring(idx1, idx2);
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                   userInfo.showUserInfo(clickString.replace("@","").trim());
                }
            };
            ssb.setSpan(clickable, idx1, idx2, 0);
            // The search resumes after the span, so spans never overlap.
            idx1 = str.indexOf("@", idx2);
        }
        return ssb;
    }
    private void setAudioDuration( TextView totalDuration,DBFileEncrypt dbFileEncrypt, DBFile dbFile) {
        // Prepares a separate player only to read the length and releases it afterwards; the
        // shared player is left alone.
        MediaPlayer durationPlayer = new MediaPlayer();
        try {
            if (dbFileEncrypt != null) {
                durationPlayer.setDataSource(getDecryptPath(dbFileEncrypt.getEncryptedFilePath()));
            } else {
                durationPlayer.setDataSource(dbFile.getName());
            }
            durationPlayer.prepare();
            // On a freshly prepared player the position is normally 0, so the label shows the full
            // length: 65000 ms gives 01:05. These writes also overwrite the shared timeElapsed and
            // finalTime.
            timeElapsed = durationPlayer.getCurrentPosition();
            finalTime = durationPlayer.getDuration();
            double time = (double) (finalTime - timeElapsed);
            long minutes = TimeUnit.MILLISECONDS.toMinutes((long) time);
            long seconds = TimeUnit.MILLISECONDS.toSeconds((long) time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) time));
            totalDuration.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
        } catch (Exception e) {
            Utils.reportException(e);
        } finally {
            durationPlayer.release();
        }
    }

    // True when the text is a JSON object carrying both "lat" and "lng".
    private boolean isLocationMessage(String text) {
        try {
            JSONObject location = new JSONObject(text);
            return location.has("lat") && location.has("lng");
        } catch (JSONException e) {
            return false;
        }
    }


    /**
     * Builds a static-map image URL from the static_map_api base, centred on the point at zoom 16,
     * 400x200, roadmap type, with a key parameter. It is loaded as a bitmap with a map
     * placeholder.
     */
    private void loadImage(double latitude, double longitude, ImageView imageView) {

        String MAP_VIEW_BASE = imageView.getContext().getString(R.string.static_map_api) + "/maps/api/staticmap?";
        String MARKER_QUERY = "center=";
        String ZOOM_LEVEL = "&zoom=16";
        String SIZE = "&size=400x200";
        String MAP_TYPE = "&maptype=roadmap";
        String API_KEY = "&key=YOUR_MAPS_API_KEY";
        // For 1.5, 2.25 the query is center=1.5,2.25&zoom=16&size=400x200&maptype=roadmap followed
        // by the key parameter.
        String url = MAP_VIEW_BASE + MARKER_QUERY + latitude + "," + longitude + ZOOM_LEVEL + SIZE + MAP_TYPE + API_KEY;

        RavnGlide.with(imageView.getContext())
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.map_dummy)
                .into(imageView);
    }

    /**
     * Toggles playback. Pressing the playing row's button stops it. Pressing another row's button
     * stops the current clip and starts the new one. With nothing playing, including after a clip
     * completed, it just starts.
     */
    private void btnPlayAction(ImageButton btnPlay,DBFile dbFile,DBFileEncrypt dbFileEncrypt, TextView totalDuration, SeekBar seekBar) {

        // The release comes before lastBtnPlayPressed is reassigned, so the row that is stopping
        // gets its play icon back, not the newly pressed one.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.release();
            mediaPlayer = null;
            lastBtnPlayPressed.setImageResource(R.drawable.play);
            // The pressed row's label and file are used here, so when switching rows it is the new
            // row's label that is refilled.
            setAudioDuration(totalDuration,dbFileEncrypt,dbFile);
            if (lastBtnPlayPressed == btnPlay) {
                return;
            }
        }
        // Points the shared fields at the new row so updateSeekBarTime drives its bar and label.
        this.seekBar = seekBar;
        lastBtnPlayPressed = btnPlay;
        this.totalDuration = totalDuration;
        btnPlay.setImageResource(R.drawable.pause);
        audioPlayer(dbFile,dbFileEncrypt, this.totalDuration, this.seekBar, btnPlay);
    }

    /**
     * With an encrypted record, a non-empty decrypted copy already in the cache is played
     * directly; otherwise AsyncVideoDecryption decrypts it behind a dialog. Without a record, the
     * DBFile name is passed on as the playable path.
     */
    private void videoDownloadAction(DBFile dbFile, DBFileEncrypt dbFileEncrypt) {
        if (dbFileEncrypt != null && !TextUtils.isEmpty(dbFileEncrypt.getEncryptedFilePath())) {
            // For /enc/v1.mp4.crypt, the cache entry looked up is the one named v1.mp4.
            File decryptedDir = CacheHelper.getDecryptedDir(new File(dbFileEncrypt.getEncryptedFilePath().replace(".crypt", "")).getName());
            if (decryptedDir.exists() && decryptedDir.length() != 0) {
                iChatItemClickHandler.playVideo(decryptedDir.getAbsolutePath());
            } else {
                new AsyncVideoDecryption().execute(dbFileEncrypt.getEncryptedFilePath(), null);
            }
        } else {
            new AsyncVideoDecryption().execute(null,dbFile.getName());
        }
    }


    /**
     * Builds HTML from a message. Each word after an '@' that exactly matches a name in
     * groupMembers (case-sensitive) becomes a coloured, underlined, bold link; other mentions keep
     * their plain '@'. Spaces turn into &nbsp; so HTML rendering does not collapse runs of spaces.
     * Empty input gives an empty string.
     */
    public String getTags(String input) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        // Every piece after the first starts with a mention candidate: "hi @ann ok" splits into
        // "hi " and "ann ok".
        String arr[] = input.split("@");
        for (String a : arr) {
            // Text before the first '@' keeps its first word and turns later spaces into &nbsp;,
            // so "hi there " becomes "hi&nbsp;there&nbsp;".
            if (i == 0) {
                if (a.contains(" ")) {
                    String start = a.substring(0, a.indexOf(" "));
                    String toReplace = a.substring(start.length(), a.length());
                    StringBuilder replaceMessageInput = new StringBuilder(toReplace);
                    StringBuilder replaceMessage = new StringBuilder();
                    for (int j = 0; j < toReplace.length(); j++) {
                        char ch = replaceMessageInput.charAt(j);
                        if (ch == ' ') {
                            replaceMessage.append("&nbsp;");
                        } else {
                            replaceMessage.append(ch);
                        }
                    }
                    result.append(start);
                    result.append(replaceMessage);
                } else {
                    result.append(a);
                }
            } else {
                if (a.contains(" ")) {
                    String start = a.substring(0, a.indexOf(" "));
                    String toReplace = a.substring(start.length(), a.length());

                    // A known member is wrapped in link markup whose visible text is "@name@". A
                    // mention with no following space, the branch below, gets "@name" without the
                    // trailing '@'.
                    if (groupMembers.contains(start)) {
                        start = "<html><font color='" + "#5fa7d7" + "'><a href=" + start + "><u><b>" + "@" + start + "@</b></u></a></font></html>";
                    } else {
                        start = "@" + start;
                    }
                    StringBuilder replaceMessageInput = new StringBuilder(toReplace);
                    StringBuilder replaceMessage = new StringBuilder();
                    for (int j = 0; j < toReplace.length(); j++) {
                        char ch = replaceMessageInput.charAt(j);
                        if (ch == ' ') {
                            replaceMessage.append("&nbsp;");
                        } else {
                            replaceMessage.append(ch);
                        }
                    }
                    result.append(start);
                    result.append(replaceMessage);
                } else {
                    if (groupMembers.contains(a)) {
                        a = "<html><font color='" + "#5fa7d7" + "'><a href=" + a + "><u><b>" + "@" + a + "</b></u></a></font></html>";
                    } else {
                        a = "@" + a;
                    }
                    result.append(a);
                }
            }
            i++;
        }
        // String.split drops trailing empty pieces, so trailing '@'s are lost. This loop adds one
        // back for each: "hey@@" splits to ["hey"] and leaves as "hey@@".
        for (int j = input.length() - 1; j >= 0; j--) {
            if (input.charAt(j) == '@') {
                result.append("@");
            } else
                break;
        }
        return result.toString();
    }

    /**
     * Reads the duration metadata from the path part of the parsed URI and formats it with
     * ChatActivity.duration. Any failure, checked ones included, is rethrown unchanged through
     * sneakyThrow.
     */
    private String getDuration(String path) {
        try {
            Uri uri = Uri.parse(path);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(uri.getPath());
            String time = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            return ChatActivity.duration(time);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * The unchecked cast to T lets a checked Throwable leave a method that declares none. The
     * RuntimeException return type exists only so callers can write "throw sneakyThrow(e)". The
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
    /**
     * Completes a file message that already has its URL. It marks the message Uploaded with that
     * URL, posts a FileUploadEvent and an s3.file.uploaded broadcast, stores the token on the file
     * record, then sends the chat message through SmackConnection. The parameter named mime
     * carries the token. Every step before the file lookup runs even when the lookup finds
     * nothing.
     */
    private void fileUploaded(DBMessage dbmessage, String mime, DBFile dbfile, String type, String url, String waveForm, String name) {

        String chatId = dbmessage.getMessageId();
        // Written first, so the row's state is Uploaded before any listener reacts to the event or
        // broadcast.
        DBMessage.updateChatFileStatusAndUrl(dbmessage.getMessageId(), MessageDeliveryStatus.Uploaded, url);

        final FileUploadEvent event = new FileUploadEvent(url, dbfile.getMimeType(), mime, dbfile, "success", false, chatId);
        EventBus.getDefault().post(event);

        Intent intent = new Intent();
        intent.setAction("s3.file.uploaded");
        intent.putExtra("status", "success");
        activity.sendBroadcast(intent);

        DBFile file = DBFile.findById(DBFile.class, dbmessage.getFileId());
        if (file == null) {
            return;
        }

        file.setToken(mime);
        file.setStatus(1);
        file.save();

        // Text prefix shown by clients that cannot display the uploaded file
        String head = null;
        switch (file.getMimeType()) {
            case "jpg":
                head = "!!!ENCRYPTED FILE, UPDATE APP TO SEE!!!";
                break;
            case "mp4":
                head = "!!!ENCRYPTED VIDEO, UPDATE APP TO SEE!!!";
                break;
            case "3gp":
                head = "!!!AUDIO!!!";
                break;
            case "pdf":
                head = "!!!PDF!!!";
                break;
        }

        // The sent body is head followed by JSON with token and message. For head !!!PDF!!! and
        // token 11234 the body is !!!PDF!!!{"token":"11234","message":"<text>"}.
        JSONObject payload = new JSONObject();
        try {
            payload.put("token", mime);
            payload.put("message", dbmessage.getMsg());

            String msg = head + payload.toString();
            String num = dbmessage.getNumber() + "@203.0.113.10";
            // Every caller in this adapter passes the message text as waveForm, so the first
            // branch runs unless that text is null.
            if (waveForm != null) {
                SmackConnection.getInstance(activity).sendMessage(dbmessage.getId(), waveForm, msg, num, chatId, dbmessage.isGroup(), false, file.getMimeType(), mime, url, file.getFileSize(), false, name);
            } else {
                SmackConnection.getInstance(activity).sendMessage(dbmessage.getId(), "", msg, num, chatId, dbmessage.isGroup(), false, file.getMimeType(), mime, url, file.getFileSize(), false, name);
            }
        } catch (JSONException ignored) {
            // A JSON error marks the message NotSent. NotSent rows call fileUploaded during
            // binding, so the next bind tries again.
            DBMessage.updateChatFileStatus(chatId, MessageDeliveryStatus.NotSent);
        }
    }
    // 0 shows the view, 1 hides it keeping its space, anything else removes it
    private void setVisibility(View v, int visibility) {
        if (visibility == 0) {
            v.setVisibility(View.VISIBLE);
        } else if (visibility == 1) {
            v.setVisibility(View.INVISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }
    public DBMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public int getItemCount() {
        return (messages.size());
    }

    /**
     * Uses RecyclerView's default, which returns NO_ID unless stable ids are set up elsewhere.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Returns the number onCreateViewHolder switches on. Special mime types on the message are
     * tested first, then a file record's mime type, then call and story types, and plain text
     * comes last. Incoming results are 0–4, 10, 12–14, 17, 20, 21, 23, 26 and 27. Own results are
     * 5–9, 11–13, 15, 16, 19, 21, 22, 26 and 28.
     */
    @Override
    public int getItemViewType(int position) {
        DBMessage chat = messages.get(position);
        DBMessage message = null;
        // For incoming messages, a story message found by broadcast id supplies the file id. The
        // fileId > 0 tests below still read the chat's own id.
        if (chat != null && !chat.isMyMsg()) {
            message = DBMessage.getStoryMessageById(String.valueOf(chat.getBroadcastMessageId()));
        }

        long fileId = message != null ? message.getFileId() : chat.getFileId();

        DBFile dbFile = DBFile.findById(DBFile.class, fileId);
        // Incoming messages: view type by the message's mime type, then by its file's type
        if (!chat.isMyMsg()) {
            if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("info")) {
                return 21;
            } else   if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("ban_info")) {
                return 26;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("money")) {
                return 27;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("story_mime")) {
                return 10;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("quote")) {
                return 14;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("gboard")) {
                return 17;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("location")) {
                return 20;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("gif")) {
                return 23;
            } else if (dbFile != null && !TextUtils.isEmpty(dbFile.getMimeType())) {
                if (chat.getFileId() > 0) {
                    switch (dbFile.getMimeType()) {
                        case "jpg":
                            return 1;
                        case "3gp":
                            return 3;
                        case "mp4":
                            return 2;
                        case "pdf":
                            return 4;
                    }
                }
            } else {
                if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("story_mime")) {
                    return 10;
                } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equals("Video Call")) {
                    // Call types compare case-sensitively with "Video Call" and "Audio Call".
                    // Anything else with no file mime type is incoming text, type 0.
                    return 12;
                } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equals("Audio Call")) {
                    return 13;
                }
                return 0;
            }
        } else {
            if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("info")) {
                return 21;
            } else   if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("ban_info")) {
                return 26;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("money")) {
                return 28;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_gboard")) {
                return 16;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_loc")) {
                return 19;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_gif")) {
                return 22;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_img")) {
                return 6;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_vid")) {
                return 7;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_aud")) {
                return 8;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_doc")) {
                return 9;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_txt")) {
                return 5;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("forwarded_meme")) {
                return 6;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("story_mime")) {
                return 11;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("quote")) {
                return 15;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("gboard")) {
                return 16;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("location")) {
                return 19;
            } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("gif")) {
                return 22;
            } else if (dbFile != null && !TextUtils.isEmpty(dbFile.getMimeType())) {
                if (chat.getFileId() > 0) {
                    if (dbFile.getMimeType().equalsIgnoreCase("jpg")) {
                        return 6;
                    } else if (dbFile.getMimeType().equalsIgnoreCase("mp4")) {
                        return 7;
                    } else if (dbFile.getMimeType().equalsIgnoreCase("3gp")) {
                        return 8;
                    } else if (dbFile.getMimeType().equalsIgnoreCase("pdf")) {
                        return 9;
                    }
                }
            } else {
                if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equalsIgnoreCase("story_mime")) {
                    return 11;
                } else if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equals("Video Call")) {
                    return 12;
                }
                if (!TextUtils.isEmpty(chat.getMimeType()) && chat.getMimeType().equals("Audio Call")) {
                    return 13;
                }
                // Own messages with no special or file type are own text, type 5.
                return 5;
            }
        }
        // Reached only from the file branches when no case matched; onCreateViewHolder shows a
        // blank row for it.
        return 18;
    }
    /**
     * Pattern EEE, MMM d yyyy: short weekday, short month, unpadded day and year, in the device
     * locale. A new formatter is built on each call.
     */
    private static String formatDayTimeHtml(long time) {
        Date date = new Date(time);
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM d yyyy", Locale.getDefault());
        return formatter.format(date);
    }

    /**
     * Removes entries by iterating a snapshot of the keys, so removal does not disturb the
     * iteration.
     */
    public void clearCache() {
        if (mBitmapCache == null) return;
        for( Long key : mBitmapCache.snapshot().keySet() )
        {
            mBitmapCache.remove( key );
        }
    }

    private boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
    /**
     * Decrypts a .crypt file into the decrypted cache under its name without ".crypt", using the
     * kms_cmk_id string, and returns what DecryptFiles.decrypt returns. /a/song.3gp.crypt targets
     * the cache entry song.3gp. It runs on the calling thread: binding and playback call it on the
     * UI thread, and the video task calls it in the background.
     */
    private String getDecryptPath(String filePath) {
        return DecryptFiles.decrypt(filePath, activity.getResources().getString(R.string.kms_cmk_id), CacheHelper.getDecryptedDir(new File(filePath.replace(".crypt", "")).getName()).getAbsolutePath());
    }

    /**
     * Releases any old player, then prepares and starts the clip on the calling thread, running
     * the file through getDecryptPath first when a record exists. The seek bar is sized to the
     * duration and polling starts after one second. On completion the button shows play again; any
     * failure is reported and the button reset.
     */
    private void audioPlayer(DBFile dbFile,DBFileEncrypt dbFileEncrypt, TextView totalDuration, SeekBar seekBar, ImageButton btnPlay) {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();

        try {
            if (dbFileEncrypt != null)
                mediaPlayer.setDataSource(getDecryptPath(dbFileEncrypt.getEncryptedFilePath()));
            else
                mediaPlayer.setDataSource(dbFile.getName());
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The seek bar and label appear only once playback has actually started.
            if (mediaPlayer.isPlaying()) {
                seekBar.setVisibility(View.VISIBLE);
                totalDuration.setVisibility(View.VISIBLE);
            }
            duration = mediaPlayer.getDuration();
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            seekBar.setMax(duration);
            // First refresh after 1 s; updateSeekBarTime then repeats every 100 ms.
            durationHandler.postDelayed(updateSeekBarTime, 1000);

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    btnPlay.setImageResource(R.drawable.play);
                }
            });

        } catch (Exception e) {
            Utils.reportException(e);
            btnPlay.setImageResource(R.drawable.play);
        }
    }


    /*
    This method is used to load an image url into the image view
     */
    @SuppressLint("ObsoleteSdkInt")
    private void setUpImage(ImageView imageView, String message) {
        if (!TextUtils.isEmpty(message)) {

            // Reserves the maximum height before the image arrives. getMaxHeight exists from API
            // 16, which the check guards.
            if (Build.VERSION.SDK_INT >= 16)
                imageView.setMinimumHeight(imageView.getMaxHeight());

            // Glide takes the string as a URL or a path, with placeholder and error image and full
            // disk caching.
            RavnGlide.with(imageView.getContext())
                    .asBitmap()
                    .load(message)
                    .centerCrop()
                    .error(R.drawable.korrax_place_holder)
                    .placeholder(R.drawable.korrax_place_holder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        } else {
            imageView.setImageDrawable(null);
        }
    }


    /**
     * Decrypts an .enc thumb with RNCryptorNative and the key string into the same path without
     * ".enc", but only when that file is missing or empty, then decodes it. /t/a.jpg.enc decrypts
     * to /t/a.jpg. Returns whether a bitmap was shown, and callers fall back to the full encrypted
     * file on false.
     */
    private boolean setUpThumbImage(ImageView imageView, String thumb) {
        File file = new File(thumb.split(".enc")[0]);

        if (!file.exists() || file.length() == 0) {
            try {
                RNCryptorNative.decryptFile(new File(thumb), file, activity.getString(R.string.key));
            } catch (IOException e) {
                Utils.reportException(e);
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decodedSampleBitmapFromResource = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (decodedSampleBitmapFromResource != null) {
            imageView.setImageBitmap(decodedSampleBitmapFromResource);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a .crypt file by type. It reuses a non-empty decrypted copy in the cache or decrypts
     * one, then loads a video frame for mp4, the file for jpg or gif, or a document icon for pdf.
     * Non-.crypt paths, missing or empty files, failed decrypts and other types leave the view
     * unchanged.
     */
    private void setUpEncryptImage(ImageView imageView, String filepath, String type) {
        if (filepath.contains(".crypt")) {
            if (new File(filepath).exists() && new File(filepath).length() != 0) {
                File file = CacheHelper.getDecryptedDir(new File(filepath).getName().split(".crypt")[0]);
                String path;
                if (!file.exists() || file.length() == 0) {
                    path = DecryptFiles.decrypt(filepath, activity.getString(R.string.kms_cmk_id), file.getAbsolutePath());
                } else {
                    path = file.getAbsolutePath();
                }

                if (!TextUtils.isEmpty(path)) {
                    if (Build.VERSION.SDK_INT >= 16)
                        imageView.setMinimumHeight(imageView.getMaxHeight());
                    if (type.equals("mp4")) {
                        // Utils.getVideoFrame takes a frame from the decrypted video, and Glide
                        // then shows that bitmap.
                        Bitmap bmThumbnail = Utils.getVideoFrame(path);
                        RavnGlide.with(imageView.getContext())
                                .asBitmap()
                                .load(bmThumbnail)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(imageView);
                    } else if (type.equals("jpg")) {
                        RavnGlide.with(imageView.getContext())
                                .load(path)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(imageView);
                    } else if (type.equals("pdf")) {
                        RavnGlide.with(imageView.getContext())
                                .load(Utils.getFileIcon(file.getName()))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(imageView);
                    } else if (type.equals("gif")) {
                        RavnGlide.with(imageView.getContext())
                                .load(path)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(imageView);
                    }
                }
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void setUpEncryptImage(ImageView imageView, String thumb, String fileName, String type) {
        if (!TextUtils.isEmpty(thumb)) {
            if (Build.VERSION.SDK_INT >= 16)
                imageView.setMinimumHeight(imageView.getMaxHeight());

            if (thumb.contains(".crypt")) {
                if (new File(thumb).exists() && new File(thumb).length() != 0) {
                    File file = CacheHelper.getDecryptedDir(new File(thumb).getName().split(".crypt")[0]);
                    String path;
                    if (!file.exists() || file.length() == 0) {
                        path = DecryptFiles.decrypt(thumb, activity.getString(R.string.kms_cmk_id), file.getAbsolutePath());
                    } else {
                        path = file.getAbsolutePath();
                    }

                    if (!TextUtils.isEmpty(path)) {
                        if (Build.VERSION.SDK_INT >= 16)
                            imageView.setMinimumHeight(imageView.getMaxHeight());
                        if (Uri.parse(path).toString().contains("mp4")) {
                            Bitmap bmThumbnail = Utils.getVideoFrame(path);
                            RavnGlide.with(imageView.getContext())
                                    .asBitmap()
                                    .load(bmThumbnail)
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(imageView);
                        } else {
                            // Passes a File for local paths and the raw string for http paths.
                            RavnGlide.with(imageView.getContext())
                                    .load(!path.startsWith("http") ? new File(path) : (Object) path)
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(imageView);
                        }
                    }
                }
            }
        } else if (type.equals("pdf")) {
            setIconForDoc(fileName, imageView);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void setUpEncryptThumbImage(String messageId, ImageView imageView, String thumb) {
        Log.e("EncryptImage", "This is thumb = " + thumb);
        if (!TextUtils.isEmpty(thumb)) {
            Bitmap bm = AppController.getInstance().getImageLoaderService().loadImageFromCache((new File(thumb).getName() + "_" + messageId), "message");
            if (Build.VERSION.SDK_INT >= 16)
                imageView.setMinimumHeight(imageView.getMaxHeight());
            if (bm != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(bm);
            } else {
                if (thumb.contains(".enc")) {
                    File file = CacheHelper.getDecryptedDir(new File(thumb).getName().split(".enc")[0]);
                    if (file.length() == 0) {
                        try {
                            RNCryptorNative.decryptFile(new File(thumb), file, activity.getString(R.string.key));
                        } catch (IOException e) {
                            Utils.reportException(e);
                        }
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap decodedSampleBitmapFromResource = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (decodedSampleBitmapFromResource != null) {
                        imageView.setImageBitmap(decodedSampleBitmapFromResource);
                    }
                } else if (thumb.contains(".crypt")) {
                    File file = CacheHelper.getDecryptedDir(new File(thumb).getName().split(".crypt")[0]);
                    String path;
                    if (file.length() == 0) {
                        path = DecryptFiles.decrypt(thumb, activity.getString(R.string.kms_cmk_id), file.getAbsolutePath());
                    } else {
                        path = file.getAbsolutePath();
                    }

                    if (!TextUtils.isEmpty(path)) {
                        if (Build.VERSION.SDK_INT >= 16)
                            imageView.setMinimumHeight(imageView.getMaxHeight());
                        if (Uri.parse(path).toString().contains("mp4")) {
                            Bitmap bmThumbnail = Utils.getVideoFrame(path);
                            // Clears pending Glide work on the view before the new bitmap load.
                            RavnGlide.with(imageView.getContext()).clear(imageView);
                            RavnGlide.with(imageView.getContext())
                                    .asBitmap()
                                    .load(bmThumbnail)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(imageView);
                        } else if (path.startsWith("http")) {
                            // Cancels any earlier Picasso request on this view so it cannot
                            // overwrite the new image.
                            Picasso.get().cancelRequest(imageView);
                            Picasso.get().load(path).fit().into(imageView);
                        } else {
                            Picasso.get().cancelRequest(imageView);
                            Picasso.get().load(new File(path)).fit().into(imageView);
                        }
                    }
                }
            }
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /*
  This method is used to set up gif format in imageview
   */
    @SuppressLint("ObsoleteSdkInt")
    private void setUpImageGif(ImageView imageView, final DBMessage message, final int position) {
        if (!TextUtils.isEmpty(message.getMsg())) {
            if (Build.VERSION.SDK_INT >= 16)
                imageView.setMinimumHeight(imageView.getMaxHeight());
            RavnGlide.with(activity)
                    .asGif()
                    .error(R.drawable.korrax_place_holder)
                    .placeholder(R.drawable.korrax_place_holder)
                    .load(message.getMsg())
                    .into(imageView);

            // The tap passes no file record, only the message and the position bound at that time.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    iHandleDeleteImage.handleImage(null, message, position);
                }
            });
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /*
    This method is used to set up gif format coming from gboard
    */
    @SuppressLint("ObsoleteSdkInt")
    private void setUpImageGboard(ImageView imageView, final String url, final String messageBody) {
        if (!TextUtils.isEmpty(url)) {
            if (Build.VERSION.SDK_INT >= 16)
                imageView.setMinimumHeight(imageView.getMaxHeight());

            RavnGlide.with(activity)
                    .asGif()
                    .error(R.drawable.korrax_place_holder)
                    .placeholder(R.drawable.korrax_place_holder)
                    .load(url)
                    .into(imageView);

            // The chat number arrives here as messageBody and is passed on with the URL.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    imgMessageActionGBoard(messageBody, url);
                }
            });
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /*
  This method is used to set up video view set thumb image
   */
    private void setUpVideoView(RelativeLayout relativeLayout, ImageView imageView, String thumbpath) {
        relativeLayout.setVisibility(View.VISIBLE);
        RavnGlide.with(activity)
                .load(thumbpath)
                .error(R.drawable.korrax_place_holder)
                .centerCrop()
                .placeholder(R.drawable.korrax_place_holder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    /**
     * Decodes stored bytes and shows them, returning the bitmap for caching. Null bytes return
     * null and leave the view untouched. Bytes that do not decode also return null and clear the
     * view's bitmap.
     */
    private Bitmap setUpImage(ImageView imageView, byte[] thumb) {
        Bitmap decodedByte;
        if (thumb == null) {
            decodedByte = null;
        } else {
            decodedByte = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            imageView.setImageBitmap(decodedByte);
        }

        return decodedByte;
    }

    /**
     * Decodes a local file on the calling thread. A missing or unreadable file gives null, which
     * clears the view.
     */
    private void setUpImageFromStorage(ImageView imageView, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Adds one message. It drops the last entry if the database no longer has it, and skips a
     * message whose id equals the last entry's or any listed id. Otherwise it appends the message,
     * removes duplicates through a HashSet and re-sorts by date.
     */
    public void add(DBMessage msg) {
        if (messages.size() > 0
                && DBMessage.getMessageByMessageId(messages.get(messages.size() - 1).getMessageId()) == null)
            remove(messages.size() - 1);

        if (messages.size() > 0) {
            if (messages.get(messages.size() - 1).getMessageId().equals(msg.getMessageId())) {
                return;
            }
        }

        boolean isContain = true;
        for (DBMessage message : messages) {
            if (!TextUtils.isEmpty(message.getMessageId())
                    && message.getMessageId().contentEquals(msg.getMessageId())) {
                isContain = false;
                break;
            }
        }
        if (isContain) {
            messages.add(msg);
            // HashSet duplicate removal relies on DBMessage equality and loses order. The date
            // sort restores it, but messages with equal dates come out in no set order.
            HashSet<DBMessage> listWithNoDuplicates = new HashSet<>(messages);
            messages.clear();
            messages.addAll(listWithNoDuplicates);
            Collections.sort(messages, new Comparator<DBMessage>() {
                @Override
                public int compare(DBMessage o1, DBMessage o2) {
                return o1.getDate().compareTo(o2.getDate());
                }
            });
            // msgCount's row is rebound so its divider reflects the new list.
            notifyItemInserted(messages.size() - 1);
            notifyItemChanged(msgCount);
        }
    }

    public void remove(int position) {
        messages.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Clears only the stored selection. Tinted views turn transparent when their rows are bound
     * again.
     */
    public void removeSelection() {
        if (alIndexDelete.size() > 0) {
            alIndexDelete.clear();
        }
    }

    /**
     * Replaces the contents in place and reports every row as inserted from 0, which matches a
     * list that was shown empty.
     */
    public void updateData(List<DBMessage> data) {
        messages.clear();
        messages.addAll(data);
        notifyItemRangeInserted(0, messages.size());
    }

    /**
     * Prepends older messages and re-sorts by date. Rows are reported as inserted only when pos is
     * 0, and with isPause the handler is asked to jump to pos.
     */
    public void moreData(List<DBMessage> data, boolean isPause, final int pos) {
        messages.addAll(0, data);
        Collections.sort(messages, new Comparator<DBMessage>() {
            @Override
            public int compare(DBMessage o1, DBMessage o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });
        if (pos == 0) {
            notifyItemRangeInserted(0, data.size());
        }
        if (isPause) {
            iHandleDeleteImage.jumpToLastPosition(pos);
        }
    }

    /**
     * Stores the unread count for the divider and reports messages.size() rows inserted from
     * index. The data argument is not added to the list here.
     */
    public void moreDataUnread(List<DBMessage> data, final int index, int countUnread) {
        this.countUnread = countUnread;
        notifyItemRangeInserted(index, messages.size());
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<DBMessage> getList() {
        return messages;
    }

    /**
     * Returns 0 in every case.
     */
    public int getPositionOfItem() {
        return 0;
    }

    /*
    This method passes a click on a gboard image to the image handler
    */
    private void imgMessageActionGBoard(String messageBody, String content) {
        iHandleDeleteImage.handleImageGBoard(messageBody, "gboard", content);
    }

    /*
     This method opens the user info for a mention, or opens a clicked url
     (as youtube video when it has a video id)
    */
    @Override
    public void onLinkClicked(String linkText, TextViewClickMovement.LinkType linkType) {
        if (linkType.equals(TextViewClickMovement.LinkType.NONE)) {
            linkText.split(" ");
            userInfo.showUserInfo(linkText.replace("@", ""));
        } else if (!TextUtils.isEmpty(linkText)) {
            if (ValidationUtilities.isValidYoutubeUrl(linkText)) {
                String youtubeId = Utils.getYoutubeVideoIdFromUrl(linkText);
                if (StringUtils.hasString(youtubeId)) {
                    iChatItemClickHandler.handleYoutube(youtubeId, linkText);
                } else {
                    if (!linkText.startsWith("https") && !linkText.startsWith("http"))
                        linkText = "https://" + linkText;
                    iChatItemClickHandler.handleLinks(linkText);
                }
            } else {
                if (!linkText.startsWith("https") && !linkText.startsWith("http"))
                    linkText = "https://" + linkText;
                iChatItemClickHandler.handleLinks(linkText);
            }
        }
    }

    /**
     * Long presses on links do nothing here; row selection comes from the bubble's own listener.
     */
    @Override
    public void onLongClick(String linkText) {

    }

    private void setUpPdfView(DBFile dbFile, TextView pdfName, ImageView imageView) {
        pdfName.setText(new File(dbFile.getName()).getName());
        setIconForDoc(new File(dbFile.getName()).getName(), imageView);
    }

    /*
    This method is used to set link view like youtube video loading view and set up description view as well
    if link come but there is not view for that link generate set up alternate text if it contain youtube url then play in youtube player
     */
    private void bind(final LinkView linkView, final String link, final RecyclerView.ViewHolder holder, final FrameLayout linkContainer,
                      final TextView msg) {
        linkView.setAspectRatio(1.33f);

        // Metadata already known for this link shows the preview at once and hides the plain text.
        DBPageMetaData old = linkView.getPageMetadata(link);
        if (old != null) {
            msg.setVisibility(View.GONE);
            linkContainer.setVisibility(View.VISIBLE);
            linkView.show();
            linkView.bind(old, false);
        } else {
            linkView.hide();
            msg.setVisibility(View.VISIBLE);
            // With no stored metadata, the plain text stays visible while GetWebpageMetadataTask
            // runs on the thread pool. A result with an image shows the preview and is saved. A
            // result without an image shows the link as clickable text, and a null result changes
            // nothing.
            new GetWebpageMetadataTask(link, new GetWebpageMetadataTask.WebpageMetadataCallback() {
                @Override
                public void onWebpageMetadata(DBPageMetaData metadata) {
                    if (metadata != null) {
                        if (!TextUtils.isEmpty(metadata.getImage())) {
                            linkContainer.setVisibility(View.VISIBLE);
                            linkView.show();
                            linkView.bind(metadata, false);
                            msg.setVisibility(View.GONE);
                            metadata.save();
                        } else {
                            linkContainer.setVisibility(View.GONE);
                            msg.setVisibility(View.VISIBLE);
                            msg.setText(link);
                            msg.setMovementMethod(new TextViewClickMovement(NewChatAdapter.this, activity));
                        }
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

        // A tap on the preview opens YouTube links with a found id in the YouTube handler, and
        // everything else as a plain link.
        linkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.setIsKeepAliveInBackground(true);
                if (ValidationUtilities.isValidYoutubeUrl(link)) {
                    String youtubeId = Utils.getYoutubeVideoIdFromUrl(link);
                    if (StringUtils.hasString(youtubeId)) {
                        iChatItemClickHandler.handleYoutube(youtubeId.trim(), link);
                    } else {
                        iChatItemClickHandler.handleLinks(String.valueOf(Uri.parse(link)));
                    }
                } else {
                    iChatItemClickHandler.handleLinks(String.valueOf(Uri.parse(link)));
                }
            }
        });

        linkContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (alIndexDelete.size() > 0) {
                    alIndexDelete.clear();
                    if (selectedView != null) {
                        selectedView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                    }
                    alIndexDelete.add(holder.getAdapterPosition());
                } else {
                    alIndexDelete.add(holder.getAdapterPosition());
                }
                selectedView = view;
                iHandleDeleteImage.handleLongPress(messages.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                view.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                return true;
            }
        });
    }

    /*
    This method is used to set username of user in case group
     */
    private void setUsernameForMessage(TextView username, DBMessage message) {
        // Shown only in group mode. The text is the contact's name found by sender id, or the raw
        // sender id when no contact matches. Callers make the label visible first, so this call
        // sets the final visibility.
        username.setVisibility(isGroup() ? View.VISIBLE : View.GONE);
        DBRavnUser ravnNetworkContact = DBRavnUser.ravnUserOfUserName(message.getFromId());
        username.setTextColor(activity.getResources().getColor(R.color.white));
        username.setText((ravnNetworkContact != null) ? ravnNetworkContact.getName() : message.getFromId());
    }

    private void setIconForDoc(String path, ImageView fileIcon) {
        fileIcon.setVisibility(View.VISIBLE);
        int fileRes = Utils.getFileIcon(path);
        fileIcon.setImageResource(fileRes);
    }

    /**
     * Shows a day header when there is no previous time (0) or the previous message falls on
     * another calendar day in the device time zone; same-day rows hide and blank it. 23:50
     * followed by 00:10 the next day shows a header, while 09:00 and 21:00 on one day do not.
     */
    private void dateHeaderVisibility(long date, long dtPrev, TextView txtDate) {
        if (dtPrev == 0) {
            txtDate.setVisibility(View.VISIBLE);
            txtDate.setText(formatDayTimeHtml(date));
        } else {
            Calendar calendarDate = Calendar.getInstance();
            Calendar previousDate = Calendar.getInstance();
            calendarDate.setTimeInMillis(date);
            previousDate.setTimeInMillis(dtPrev);
            boolean sameDay = calendarDate.get(Calendar.YEAR) == previousDate.get(Calendar.YEAR) &&
                    calendarDate.get(Calendar.DAY_OF_YEAR) == previousDate.get(Calendar.DAY_OF_YEAR);
            if (sameDay) {
                txtDate.setVisibility(View.GONE);
                txtDate.setText("");
            } else {
                txtDate.setVisibility(View.VISIBLE);
                txtDate.setText(formatDayTimeHtml(date));
            }
        }
    }

    /*
    This method converts an html string into styled text
     */
    private Spanned getSpannedText(String value) {
        String htmlStr = value;
        // FROM_HTML_MODE_COMPACT needs API 24; older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_COMPACT);
        } else {

            return Html.fromHtml(htmlStr);
        }
    }

    /*
    click to open file according to the extension of file
     */
    private void openFile(File url) {
        iChatItemClickHandler.handleFile(url);
    }

    public MediaPlayer getMediaPlayer() {
        if (mediaPlayer != null) {
            return mediaPlayer;
        } else {
            return null;
        }
    }

    private void imgMessageAction(DBFile dbFile, DBMessage message, int position) {
        iHandleDeleteImage.handleImage(dbFile, message, position);
    }

    /*
    Broadcasts that the messages of the given chat were seen
     */
    private void sendSeenBroadcast(String phoneNumber) {
        // Broadcasts the action rcn.xmpp.updateseenmessage with the chat number under
        // b_phoneNumber.
        Intent intent = new Intent("rcn.xmpp.updateseenmessage");
        intent.putExtra("b_phoneNumber", phoneNumber);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.sendBroadcast(intent);
    }

    /*
     * Decrypts a video off the UI thread behind a progress dialog, then hands the playable path to
     * the click handler.
    this async is used to decrypt a video file before playing it
    */
    class AsyncVideoDecryption extends AsyncTask<String, String, String> {

        /**
         * Holds the resolved path, which doInBackground also returns.
         */
        String filePath = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays up until onPostExecute dismisses it.
            CommonProgressDialog.showDialog(activity,activity.getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... strings) {
            // Parameter 0 is an encrypted path or null; parameter 1 is used only when parameter 0
            // is null.
            // strings[0] is an encrypted path to decrypt; when it is null, strings[1] is used as
            // an already playable path.
            if (strings[0] != null)
                filePath = getDecryptPath(strings[0]);
            else
                filePath = strings[1];
            return filePath;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            // The handler gets the path even when decryption returned null or an empty string.
            CommonProgressDialog.dismissDialog();
            iChatItemClickHandler.playVideo(path);
        }
    }
}
