package com.app.rcn.views;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.events.FileUploadEvent;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.ChatItemClickHandler;
import com.app.rcn.handler.HandleDeleteImage;
import com.app.rcn.handler.PasscodeDialogListener;
import com.app.rcn.io.FileUploadOnS3Service;
import com.app.rcn.locationfetch.LocationUpdateListener;
import com.app.rcn.locationfetch.WGLocationChangeService;
import com.app.rcn.locationfetch.WGLocationManager;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.AudioController;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.Constants.Constants.MessageDeliveryStatus;
import com.app.rcn.utils.Constants.TransactionModes;
import com.app.rcn.utils.EncryptFiles;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.MarshMallowPermission;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.StringUtils;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.WorkQueue;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.adapter.NewChatAdapter;
import com.app.rcn.views.customview.IsTypingEditText;
import com.app.rcn.views.gallery.activities.CustomGalleryActivity;
import com.app.rcn.xmpp.SmackConnection;
import com.app.rcn.xmpp.SmackService;
import com.app.rcn.xmpp.xep22.SendComposingMessage;
import com.google.android.gms.common.api.GoogleApiClient;
import com.synebex.stellarwallet.interfaces.SuccessErrorCallback;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tgio.rncryptor.RNCryptorNative;

/**
 * The one-to-one chat screen with the user in "active_chat_with": the conversation's history, what
 * comes in while it is open, and the texts and quoted replies sent from it. Group and broadcast
 * chats extend it.
 */
public class ChatActivity extends ImageManagerBaseActivity implements UserInfo, ChatItemClickHandler, HandleDeleteImage,
        IsTypingEditText.OnTypingModified, LocationUpdateListener {
    private static final String TAG = ChatActivity.class.getSimpleName();
    /** The image viewer, whose delete comes back as RESULT_OK with the row's "index". */
    private static final int OPERATE_PIC = 1000;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 11117;
    /** The currency of the money sent and asked for in a chat: the wallet's lumens. */
    private static final String CURRENCY = "XLM";
    /** How long "typing…" stays up after the other side's last composing event. */
    private static final long TYPING_SHOWN_MILLIS = 5000;

    /** True while a voice note of this chat is playing; the adapter starts no second one. */
    public boolean isAudioPlay;

    /** The other side's user name, or the group or list id in the screens that extend this one. */
    protected String activeChatWith;
    /** The rows shown, oldest first; the adapter keeps and changes this same list. */
    protected final List<DBMessage> messages = new ArrayList<>();
    protected NewChatAdapter adapter;
    protected RecyclerView recyclerView;
    protected IsTypingEditText editTextMessage;
    /** The message a reply quotes, chosen with a long-press; null when the next message quotes none. */
    protected DBMessage quotedMessage;

    private TextView textViewStatus;
    private View llSelection;
    private View llQuote;
    private DBMessage selectedMessage;
    private int selectedPosition = -1;
    /** The last page of history loaded; older pages load when the list is scrolled to its top. */
    private int page = 0;
    private final Handler handler = new Handler();
    private AudioController audioController;
    /** The voice note being recorded. */
    File voiceNote;
    /** True from a location share until its first fix. */
    private boolean locating;
    private final Runnable hideTyping = new Runnable() {
        @Override
        public void run() {
            textViewStatus.setVisibility(View.GONE);
        }
    };

    private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SmackService.NEW_MESSAGE.equals(action)) {
                if (activeChatWith.equals(intent.getStringExtra(SmackService.BUNDLE_PHONE_NUMBER))) {
                    DBMessage message = DBMessage.getMessageFromId(intent.getLongExtra(SmackService.BUNDLE_MESSAGE_ID, -1));
                    if (message != null) {
                        handler.removeCallbacks(hideTyping);
                        hideTyping.run();
                        adapter.add(message);
                        scrollToEnd();
                    }
                }
            } else if (SmackService.MESSAGE_SENT_STATUS.equals(action)) {
                refreshMessage(intent.getStringExtra(SmackService.BUNDLE_STANZA_ID));
            } else if (SmackService.UPDATE_MESSAGE.equals(action)) {
                refreshMessage(intent.getStringExtra("message_id"));
            } else if (SmackService.MESSAGE_ACK_STATUS.equals(action)
                    && intent.getBooleanExtra(SmackService.MESSAGE_DISPLAYED_STATUS, false)) {
                // The server took the read receipt and the message is stored as seen: Home recounts.
                DBMessage read = DBMessage.getMessageByMessageId(intent.getStringExtra("message_id"));
                if (read != null && activeChatWith.equals(read.getNumber())) {
                    sendBroadcast(new Intent(SmackService.UPDATE_SEEN_MESSAGE)
                            .putExtra(SmackService.BUNDLE_PHONE_NUMBER, activeChatWith));
                }
            } else if (SmackService.COMPOSING_MESSAGE.equals(action)) {
                textViewStatus.setVisibility(View.VISIBLE);
                handler.removeCallbacks(hideTyping);
                handler.postDelayed(hideTyping, TYPING_SHOWN_MILLIS);
            }
        }
    };

    /**
     * A media length in milliseconds, as MediaMetadataRetriever gives it, as "m:ss"; hours are
     * added in front when there are any.
     */
    public static String duration(String timeInMillis) {
        long millis = Long.parseLong(timeInMillis);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        activeChatWith = getIntent().getStringExtra("active_chat_with");
        AppController.getInstance().setActiveUser(activeChatWith);

        textViewStatus = findViewById(R.id.textView_status);
        llSelection = findViewById(R.id.ll_selection);
        llQuote = findViewById(R.id.ll_quote);
        editTextMessage = findViewById(R.id.editText_message);
        editTextMessage.setOnTypingModified(this);
        ((TextView) findViewById(R.id.textView_name)).setText(nameOf(activeChatWith));
        findViewById(R.id.img_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.textView_send).setOnClickListener(v -> onSendClicked());
        findViewById(R.id.textView_reply).setOnClickListener(v -> replyToSelection());
        findViewById(R.id.textView_forward).setOnClickListener(v -> forwardSelection());
        findViewById(R.id.textView_cancel_selection).setOnClickListener(v -> clearSelection());
        findViewById(R.id.textView_quote_close).setOnClickListener(v -> showQuote(null));

        adapter = new NewChatAdapter(this, messages);
        adapter.setUserInfo(this);
        adapter.setiChatItemClickHandler(this);
        adapter.setiHandleDeleteImage(this);
        recyclerView = findViewById(R.id.recyclerView_chat);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (dy < 0 && !view.canScrollVertically(-1)) {
                    loadOlderMessages();
                }
            }
        });
        loadMessages();

        IntentFilter filter = new IntentFilter();
        filter.addAction(SmackService.NEW_MESSAGE);
        filter.addAction(SmackService.MESSAGE_SENT_STATUS);
        filter.addAction(SmackService.UPDATE_MESSAGE);
        filter.addAction(SmackService.MESSAGE_ACK_STATUS);
        filter.addAction(SmackService.COMPOSING_MESSAGE);
        registerReceiver(chatReceiver, filter);

        findViewById(R.id.textView_attach).setOnClickListener(v -> showAttachOptions());
        findViewById(R.id.textView_voice).setOnClickListener(v -> recordVoiceNote());
        findViewById(R.id.textView_delete).setOnClickListener(v -> deleteSelection());
        editTextMessage.setOnCommitContentListener((content, flags, opts) -> sendKeyboardImage(content));
        IntentFilter uploadFilter = new IntentFilter(SmackService.FILE_UPLOADED);
        uploadFilter.addAction(SmackService.FILE_UPLOADED_AND_RETRY);
        registerReceiver(uploadReceiver, uploadFilter);
        startService(WGLocationChangeService.createIntent(this));

        findViewById(R.id.textView_money).setOnClickListener(v -> showMoneyDialog());
        IntentFilter moneyFilter = new IntentFilter(SmackService.NEW_MESSAGE);
        moneyFilter.addAction(SmackService.UPDATE_WALLET_MESSAGE);
        registerReceiver(moneyReceiver, moneyFilter);
        if (savedInstanceState == null) {
            sendSharedContent();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(hideTyping);
        unregisterReceiver(chatReceiver);
        unregisterReceiver(moneyReceiver);
        unregisterReceiver(uploadReceiver);
        WGLocationManager.getInstance().removeLocationListener(this);
        if (audioController != null && audioController.isRecording()) {
            audioController.stopRecording(false);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (llSelection.getVisibility() == View.VISIBLE) {
            clearSelection();
            return;
        }
        // A chat opened from a notification has nothing under it: back goes to Home.
        if (getIntent().getBooleanExtra("is_from_notification", false)) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The newest page of the history, own messages and the other side's read ones, then the
     * unread ones after them with the "new messages" divider over the first.
     */
    protected void loadMessages() {
        adapter.moreData(historyPage(0, true), false, 0);
        List<DBMessage> unread = DBMessage.findAllUnreadMessages(0, activeChatWith, true);
        if (unread != null && !unread.isEmpty()) {
            // Stored as they were processed, which is not always the order they were sent in.
            Collections.sort(unread, (one, other) -> one.getDate().compareTo(other.getDate()));
            int index = messages.size();
            messages.addAll(unread);
            adapter.moreDataUnread(unread, index, getIntent().getIntExtra("unread_count", unread.size()));
        }
        scrollToEnd();
    }

    private void loadOlderMessages() {
        List<DBMessage> older = historyPage(page + 1, false);
        if (older.isEmpty()) {
            return;
        }
        page++;
        adapter.moreData(older, true, older.size());
    }

    private List<DBMessage> historyPage(int page, boolean isFirstLoading) {
        List<DBMessage> history = new ArrayList<>();
        List<DBMessage> mine = DBMessage.findMyMessages(page, activeChatWith, isFirstLoading);
        List<DBMessage> theirs = DBMessage.findChatUserMessages(page, activeChatWith, isFirstLoading);
        if (mine != null) {
            history.addAll(mine);
        }
        if (theirs != null) {
            history.addAll(theirs);
        }
        return history;
    }

    /** Shows the stored state of the message with this id (sent, delivered, seen) in its row. */
    protected void refreshMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        for (int i = 0; i < messages.size(); i++) {
            if (messageId.equals(messages.get(i).getMessageId())) {
                DBMessage stored = DBMessage.getMessageByMessageId(messageId);
                if (stored != null) {
                    messages.set(i, stored);
                    adapter.notifyItemChanged(i);
                }
                return;
            }
        }
    }

    protected void scrollToEnd() {
        if (!messages.isEmpty()) {
            recyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    /** Where this chat's messages go. */
    protected String chatJid() {
        return Utils.getBareJid(activeChatWith);
    }

    protected boolean isGroupChat() {
        return false;
    }

    private void onSendClicked() {
        String text = editTextMessage.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        editTextMessage.setText("");
        if (quotedMessage != null) {
            sendQuoteMessage(text, quotedMessage);
            showQuote(null);
        } else {
            sendTextMessage(text);
        }
    }

    /** Stores the text as an own message, shows it and sends it when the chat server is connected. */
    protected void sendTextMessage(String text) {
        sendTextMessage(text, null);
    }

    /** As sendTextMessage(text), the row kept with the mime type ("forwarded_txt" for a forwarded text). */
    protected void sendTextMessage(String text, String mimeType) {
        String body = Base64Utils.encodeMessage(text);
        DBMessage message = ownMessage(body, mimeType);
        if (send(message)) {
            SmackConnection.getInstance(this).sendMessage(message.getId(), body, chatJid(), message.getMessageId(), isGroupChat());
        }
    }

    /**
     * Sends the text as a reply quoting the message. The row keeps what the other side stores: the
     * reply, the quoted text, the reply's id and the quoted message's id.
     */
    protected void sendQuoteMessage(final String text, DBMessage quoted) {
        final String original = textOf(quoted);
        final String senderId = quoted.isMyMsg() ? Prefs.getPreferenceValue(this, "ravn_jid") : quoted.getFromId();
        final String senderName = nameOf(senderId);
        final String replyTo = quoted.getMessageId();
        final DBMessage message = ownMessage(null, "quote");
        final String stanzaId = message.getMessageId();
        JSONObject quote = new JSONObject();
        try {
            quote.put("quoteMsg", text);
            quote.put("originalMsg", original);
            quote.put("sep", "@@@@@");
            quote.put("id", stanzaId);
            quote.put("replyOn", replyTo);
            quote.put("videoThumb", "");
        } catch (JSONException e) {
            Log.e(TAG, "quote of " + replyTo, e);
        }
        message.setMsg(quote.toString());
        if (send(message)) {
            final SmackConnection connection = SmackConnection.getInstance(this);
            WorkQueue.getInstance().execute(() -> connection.sendQuoteMessage(message.getId(), text, original,
                    chatJid(), stanzaId, isGroupChat(), false, senderId, senderName, replyTo, ""));
        }
    }

    /** The text a message shows: a quote's reply, else its decoded body. */
    protected static String textOf(DBMessage message) {
        if ("quote".equalsIgnoreCase(message.getMimeType())) {
            try {
                return new JSONObject(message.getMsg()).getString("quoteMsg");
            } catch (JSONException e) {
                Log.e(TAG, "quote " + message.getMessageId(), e);
            }
        }
        return Base64Utils.decodeMessage(message.getMsg());
    }

    protected DBMessage ownMessage(String body, String mimeType) {
        DBMessage message = new DBMessage();
        message.setMsg(body);
        message.setMimeType(mimeType);
        message.setDate(new Date());
        message.setSeen(false);
        message.setDelivered(false);
        message.setMyMsg(true);
        message.setIsStory(false);
        message.setGroup(isGroupChat());
        message.setNumber(activeChatWith);
        message.setFromId(Prefs.getPreferenceValue(this, "ravn_jid"));
        message.setMessageId(chatJid() + "_" + System.currentTimeMillis());
        return message;
    }

    /**
     * Saves the own message as Sending when the chat server is connected, else as NotSent (the
     * connection resends those), and shows it. Tells whether it is to be sent now.
     */
    private boolean send(DBMessage message) {
        boolean online = Utils.isChatServerConnected() && Utils.isNetworkAvailable(this);
        message.setSent(online ? MessageDeliveryStatus.Sending : MessageDeliveryStatus.NotSent);
        message.save();
        adapter.add(message);
        scrollToEnd();
        return online;
    }

    private String nameOf(String userName) {
        DBRavnUser user = DBRavnUser.ravnUserOfUserName(userName);
        return user != null && !TextUtils.isEmpty(user.getName()) ? user.getName() : userName;
    }

    private void replyToSelection() {
        DBMessage selected = selectedMessage;
        clearSelection();
        showQuote(selected);
    }

    /** Opens the chat picker with the selected message's text, which the chosen chat sends on. */
    private void forwardSelection() {
        DBMessage selected = selectedMessage;
        clearSelection();
        startActivity(new Intent(this, SearchContentActivity.class).putExtra("from", "forward")
                .putExtra("data", textOf(selected)).putExtra("type", "text/plain"));
    }

    /**
     * Sends what SearchContentActivity hands the chosen chat: a forwarded text, a text shared
     * from another app, or the plain copy of a forwarded or shared picture.
     */
    private void sendSharedContent() {
        String from = getIntent().getStringExtra("from");
        String data = getIntent().getStringExtra("data");
        if (TextUtils.isEmpty(data)) {
            return;
        }
        String type = getIntent().getStringExtra("type");
        if ("forward".equals(from)) {
            sendTextMessage(data, "forwarded_txt");
        } else if ("share".equals(from) && type != null && type.startsWith("text/")) {
            sendTextMessage(data);
        } else if (type != null && type.startsWith("image/") && new File(data).isFile()) {
            receiveImageFromCameraOrGallery(null, data, null);
        }
    }

    private void clearSelection() {
        llSelection.setVisibility(View.GONE);
        selectedMessage = null;
        adapter.removeSelection();
        if (selectedPosition >= 0) {
            adapter.notifyItemChanged(selectedPosition);
            selectedPosition = -1;
        }
    }

    /** Shows the message as the one the next message replies to; null hides the quote. */
    protected void showQuote(DBMessage message) {
        quotedMessage = message;
        llQuote.setVisibility(message == null ? View.GONE : View.VISIBLE);
        if (message != null) {
            String sender = message.isMyMsg() ? Prefs.getPreferenceValue(this, "ravn_jid") : message.getFromId();
            ((TextView) findViewById(R.id.textView_quote_name)).setText(nameOf(sender));
            ((TextView) findViewById(R.id.textView_quote_text)).setText(textOf(message));
        }
    }

    @Override
    public void onIsTypingModified(EditText et, boolean isTyping) {
        if (isTyping && AppController.getInstance().isComposingEnabled()) {
            final String lastId = messages.isEmpty() ? null : messages.get(messages.size() - 1).getMessageId();
            final String to = chatJid();
            WorkQueue.getInstance().execute(() -> new SendComposingMessage(lastId, to).sendMessage());
        }
    }

    @Override
    public void handleLongPress(DBMessage item, int position) {
        selectedMessage = item;
        selectedPosition = position;
        llSelection.setVisibility(View.VISIBLE);
    }

    @Override
    public void moveToUnreadPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    @Override
    public void moveToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    @Override
    public void jumpToLastPosition(int position) {
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(position);
    }

    /** A tapped mention opens the profile of the user it names. */
    @Override
    public void showUserInfo(String userId) {
        startActivity(new Intent(this, ContactProfileActivity.class).putExtra("number", userId));
    }

    /** A tapped picture opens in the viewer, where it can be shared, forwarded or deleted. */
    @Override
    public void handleImage(DBFile item, DBMessage message, int position) {
        Intent intent = new Intent(this, ViewImageActivity.class);
        intent.putExtra("message", (Serializable) message);
        intent.putExtra("messageID", message != null ? message.getId() + "" : "");
        if (item != null) {
            intent.putExtra("fileDTO", (Serializable) item);
            DBFileEncrypt encrypted = DBFileEncrypt.findFileById(String.valueOf(item.getId()));
            if (encrypted != null) {
                intent.putExtra("encryptFileDTO", (Serializable) encrypted);
            }
            intent.putExtra("fileId", item.getId() + "");
        }
        intent.putExtra("index", position);
        startActivityForResult(intent, OPERATE_PIC);
    }

    @Override
    public void handleImage(String path, String thumbPath, String encImagePath) {
    }

    @Override
    public void handleImageGBoard(DBFile item) {
    }

    @Override
    public void handleImageGBoard(String path, String thumbPath, String encImagePath) {
    }

    /** A tapped link opens in the app's web view, as the app's other links do. */
    @Override
    public void handleLinks(String url) {
        startActivity(new Intent(this, TermsAndPoliciesActivity.class).putExtra("url", url));
    }

    /**
     * A tapped YouTube link (the adapter hands the video id, then the link) opens the video in the
     * app that plays YouTube links, or else the browser.
     */
    @Override
    public void handleYoutube(String videoID, String url) {
        setIsKeepAliveInBackground(true);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoID)));
    }

    @Override
    public void handleFile(File path) {
    }

    @Override
    public void handleViewStory(Long story_id) {
    }

    /**
     * Pays the request of the money message with this id (NewChatAdapter hands the message id): the
     * requester gets the amount asked for, while the request is still open.
     */
    @Override
    public void payMoney(String user_id, int amount) {
        JSONObject request = walletOf(user_id);
        if (request != null && String.valueOf(TransactionModes.REQUESTED.ordinal()).equals(request.optString("transaction_type"))) {
            pay(StringUtils.removeDomain(request.optString("sender_jid")), request.optString("amount"), request.optString("remarks"), request);
        }
    }

    @Override
    public void declineMoneyRequest(String requestMoneyId, String currency) {
        closeMoneyRequest(requestMoneyId, currency);
    }

    @Override
    public void cancelMoneyRequest(String requestMoneyId, String currency) {
        closeMoneyRequest(requestMoneyId, currency);
    }

    @Override
    public void playVideo(String path) {
    }

    /**
     * A row's resend: a file that was uploaded but whose message did not go out (Retry) is sent
     * again as it is; anything else is sent again, a file uploaded again first.
     */
    @Override
    public void resendMessage(String message_id) {
        final DBMessage message = DBMessage.getMessageByMessageId(message_id);
        if (message == null) {
            return;
        }
        final SmackConnection connection = SmackConnection.getInstance(this);
        WorkQueue.getInstance().execute(() -> {
            if (message.getSent() == MessageDeliveryStatus.Retry) {
                connection.resendRetryMessage(message);
            } else {
                connection.resendMessage(message);
            }
        });
    }

    /**
     * Money messages come from wallet@: a new one belongs to this chat when its number is the other
     * side's; an update (a request paid, cancelled or declined) changes a row shown.
     */
    private final BroadcastReceiver moneyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmackService.UPDATE_WALLET_MESSAGE.equals(intent.getAction())) {
                DBMessage message = DBMessage.getMessageFromId(intent.getLongExtra("b_message_id", -1));
                if (message != null) {
                    refreshMessage(message.getMessageId());
                }
            } else if ("wallet".equals(intent.getStringExtra(SmackService.BUNDLE_PHONE_NUMBER))) {
                DBMessage message = DBMessage.getMessageFromId(intent.getLongExtra(SmackService.BUNDLE_MESSAGE_ID, -1));
                if (message != null && activeChatWith.equals(message.getNumber())) {
                    adapter.add(message);
                    scrollToEnd();
                }
            }
        }
    };

    /**
     * The money action: an amount and a remark, paid to the other side of the chat from the wallet
     * or asked of them.
     */
    private void showMoneyDialog() {
        View form = getLayoutInflater().inflate(R.layout.dialog_money, null);
        EditText amount = form.findViewById(R.id.amountEditText);
        EditText remarks = form.findViewById(R.id.remarksEditText);
        new AlertDialog.Builder(this)
                .setTitle(R.string.money)
                .setView(form)
                .setPositiveButton(R.string.label_send, (dialog, which) ->
                        pay(activeChatWith, amount.getText().toString().trim(), remarks.getText().toString().trim(), null))
                .setNeutralButton(R.string.request_money, (dialog, which) ->
                        APIHandler.requestMoneyApi(this, amount.getText().toString().trim(), CURRENCY, remarks.getText().toString().trim(),
                                newMoneyMessageId(), activeChatWith, myUserId(), moneyCallListener))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Pays the amount in lumens to the user's wallet once the passcode is right: the server gives the
     * wallet's public key, Horizon takes the payment, then the server records it (as the payment of
     * the request, when there is one) and tells both sides.
     */
    private void pay(String user, String amount, String remarks, JSONObject request) {
        PasscodeDialog passcodeDialog = PasscodeDialog.newInstance(false);
        passcodeDialog.setPasscodeDialogListener(new PasscodeDialogListener() {
            @Override
            public void onSuccess(String passcode) {
                APIHandler.getPublicKeyApi(ChatActivity.this, user, new APIListener() {
                    @Override
                    public void success(Object object) {
                        String publicKey = null;
                        try {
                            publicKey = new JSONObject(object.toString()).optString("public_key", null);
                        } catch (JSONException e) {
                            Log.e(TAG, "getPublicKey: " + object, e);
                        }
                        if (TextUtils.isEmpty(publicKey)) {
                            Toast.makeText(ChatActivity.this, R.string.no_wallet, Toast.LENGTH_LONG).show();
                            return;
                        }
                        sendMoneyWithPublicKey(publicKey, amount, remarks, new SuccessErrorCallback() {
                            @Override
                            public void onSuccess() {
                                if (request == null) {
                                    APIHandler.sendMoneyApi(ChatActivity.this, amount, CURRENCY, remarks, newMoneyMessageId(), user, myUserId(), moneyCallListener);
                                } else {
                                    APIHandler.payBackMoneyRequest(ChatActivity.this, request.optString("transaction_id"), request.optString("transaction_type"),
                                            request.optString("currency"), amount, remarks, request.optString("message_id"), user, myUserId(), moneyCallListener);
                                }
                            }

                            @Override
                            public void onError(String error) {
                                Toast.makeText(ChatActivity.this, error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void failure(Object object) {
                        Toast.makeText(ChatActivity.this, R.string.some_problem_occured, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure() {
            }
        });
        passcodeDialog.show(getSupportFragmentManager(), PasscodeDialog.TAG);
    }

    /** The answers of the money calls: what they change comes as wallet@ messages. */
    private final APIListener moneyCallListener = new APIListener() {
        @Override
        public void success(Object object) {
            Log.d(TAG, "money call: " + object);
        }

        @Override
        public void failure(Object object) {
            Toast.makeText(ChatActivity.this, R.string.some_problem_occured, Toast.LENGTH_SHORT).show();
        }
    };

    private String myUserId() {
        return Prefs.getPreferenceValue(this, "ravn_jid");
    }

    private String newMoneyMessageId() {
        return myUserId() + "_" + System.currentTimeMillis();
    }

    /** The wallet object of the stored money message, or null. */
    private static JSONObject walletOf(String messageId) {
        DBMessage message = DBMessage.getMessageByMessageId(messageId);
        try {
            return message == null ? null : new JSONObject(message.getMsg()).getJSONObject("wallet");
        } catch (JSONException e) {
            Log.e(TAG, "no wallet in " + messageId, e);
            return null;
        }
    }

    /** Cancels (own) or declines (received) the request of the message. */
    private void closeMoneyRequest(String requestMoneyId, String action) {
        JSONObject request = walletOf(requestMoneyId);
        if (request == null) {
            return;
        }
        String sender = StringUtils.removeDomain(request.optString("sender_jid"));
        String other = sender.equals(myUserId()) ? StringUtils.removeDomain(request.optString("receiver_jid")) : sender;
        APIHandler.cancelMoneyRequestApi(this, request.optString("transaction_id"), request.optString("transaction_type"), action,
                requestMoneyId, other, myUserId(), moneyCallListener);
    }

    /** The attachments: a picture from the camera, a picture or video from the gallery, a document, a GIF, a meme, the location. */
    private void showAttachOptions() {
        String[] options = {getString(R.string.label_camera), getString(R.string.label_gallery), getString(R.string.label_document),
                getString(R.string.gif), getString(R.string.label_meme), getString(R.string.label_location)};
        new AlertDialog.Builder(this).setItems(options, (dialog, which) -> {
            setIsKeepAliveInBackground(true);
            if (which == 0) {
                if (MarshMallowPermission.isCameraAllowed(this, 0)) {
                    showCameraIntent("chat");
                } else {
                    MarshMallowPermission.cameraAllowInMarshMallow(this, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
            } else if (which == 1) {
                startActivityForResult(new Intent(this, CustomGalleryActivity.class)
                        .putExtra("title", getString(R.string.select_media)).putExtra("level", 0), PICK_VIDEO_ACTIVITY_REQUEST_CODE);
            } else if (which == 2) {
                startActivityForResult(new Intent(this, FilePicker.class), PICK_DOC_ACTIVITY_REQUEST_CODE);
            } else if (which == 3) {
                startActivityForResult(new Intent(this, GiphyViewActivity.class), PICK_GIF_ACTIVITY_REQUEST_CODE);
            } else if (which == 4) {
                startActivityForResult(new Intent(this, MemeViewActivity.class), PICK_MEME_ACTIVITY_REQUEST_CODE);
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                shareLocation();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            }
        }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            showCameraIntent("chat");
        } else if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            shareLocation();
        }
    }

    /**
     * The pickers' answers that ImageManagerBaseActivity leaves to the screen: a document (the
     * system picker's address, read into filePath, or FilePicker's path) and the viewer's delete.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_DOC_ACTIVITY_REQUEST_CODE) {
            String path = filePath != null ? filePath : data.getStringExtra(FilePicker.EXTRA_FILE_PATH);
            if (path != null) {
                sendFile(new File(path), "pdf");
            }
        } else if (requestCode == OPERATE_PIC) {
            int index = data.getIntExtra("index", -1);
            if (index >= 0 && index < messages.size()) {
                adapter.remove(index);
            }
        }
    }

    /** A picture from the camera, the editor, the gallery, Giphy or the memes: "name" in the folder "path", or the file "path". */
    @Override
    protected void receiveImageFromCameraOrGallery(String imageFileName, String imageFilePath, Bitmap image) {
        File file = new File(imageFilePath);
        if (!file.isFile()) {
            file = new File(imageFilePath, imageFileName);
        }
        sendFile(file, "gif".equalsIgnoreCase(FilenameUtils.getExtension(file.getName())) ? "gif" : "jpg");
    }

    @Override
    protected void receiveVideoFormGallery(String videoFileName, String videoFilePath, boolean isFromExtras) {
        sendFile(new File(videoFilePath), "mp4");
    }

    /**
     * Sends the file as a media message of its kind ("jpg", "gif", "mp4", "3gp" or "pdf"). A copy in
     * the app's storage (a picture made smaller) is what FileUploadOnS3Service puts on S3 before it
     * sends the message; the chat shows the file from its encrypted copy.
     */
    protected void sendFile(File source, String mimeType) {
        File file = source;
        if (!getFilesDir().equals(source.getParentFile())) {
            String ext = "jpg".equals(mimeType) ? "jpg" : FilenameUtils.getExtension(source.getName());
            file = new File(FileUtils.getFullInternalPath(this, FileUtils.getImageFileName(ext)));
            try {
                if ("jpg".equals(mimeType)) {
                    ImageUtils.compressAndSaveImage(this, source, file);
                } else {
                    org.apache.commons.io.FileUtils.copyFile(source, file);
                }
            } catch (IOException e) {
                Log.e(TAG, "no copy of " + source, e);
                Toast.makeText(this, R.string.some_problem_occured, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        DBFile dbFile = new DBFile();
        dbFile.setName(file.getAbsolutePath());
        dbFile.setMimeType(mimeType);
        dbFile.setFolder(activeChatWith);
        dbFile.setIsStory(false);
        dbFile.setIsSent(true);
        dbFile.setFileSize(org.apache.commons.io.FileUtils.byteCountToDisplaySize(file.length()));
        dbFile.setDateInMillis(String.valueOf(System.currentTimeMillis()));
        dbFile.save();
        DBMessage message = ownMessage(file.getAbsolutePath(), "gif".equals(mimeType) ? "gif" : null);
        message.setFileId(dbFile.getId());
        message.setSent(MessageDeliveryStatus.Uploading);
        message.save();

        DBFileEncrypt encrypted = new DBFileEncrypt();
        encrypted.setFileId(String.valueOf(dbFile.getId()));
        encrypted.setMessageID(message.getMessageId());
        encrypted.setEncryptedFilePath(EncryptFiles.encrypt(file.getAbsolutePath(), getString(R.string.kms_cmk_id),
                "3gp".equals(mimeType) ? "m4a" : mimeType, false));
        if ("mp4".equals(mimeType)) {
            encrypted.setThumbPath(encryptedThumb(file));
        }
        encrypted.setCreatedDate(String.valueOf(message.getDate().getTime()));
        encrypted.setFileType(mimeType);
        encrypted.setStory(false);
        encrypted.save();
        adapter.add(message);
        scrollToEnd();
        upload(message, dbFile, file);
    }

    /** FileUploadOnS3Service puts the file on S3, then sends the message. */
    protected void upload(DBMessage message, DBFile dbFile, File file) {
        startService(new Intent(this, FileUploadOnS3Service.class)
                .putExtra("jid", chatJid())
                .putExtra("isGroup", isGroupChat())
                .putExtra("isPdf", "pdf".equals(dbFile.getMimeType()))
                .putExtra("msg", (Serializable) message)
                .putExtra("id", message.getId())
                .putExtra("fildto", (Serializable) dbFile)
                .putExtra("dfile", file));
    }

    /** The video's frame as the thumbnail FileUploadOnS3Service sends first, kept encrypted as the app keeps thumbnails. */
    private String encryptedThumb(File video) {
        File thumb = Utils.saveBitmap(CacheHelper.getThumbDir().getAbsolutePath(), video.getName() + ".jpg", Utils.getThumb(video.getPath()));
        File encrypted = new File(thumb.getAbsolutePath() + ".enc");
        try {
            RNCryptorNative.encryptFile(thumb, encrypted, getString(R.string.key));
        } catch (IOException e) {
            Utils.reportException(e);
        }
        thumb.delete();
        return encrypted.getAbsolutePath();
    }

    /** The voice button: the first tap records (two minutes at most), the next one sends the note. */
    private void recordVoiceNote() {
        TextView voice = findViewById(R.id.textView_voice);
        if (audioController != null && audioController.isRecording()) {
            audioController.stopRecording();
            voice.setText(R.string.label_voice);
            if (voiceNote.length() > 0) {
                sendFile(voiceNote, "3gp");
            }
            return;
        }
        if (audioController == null) {
            audioController = new AudioController(this);
        }
        voiceNote = new File(FileUtils.getFullInternalPath(this, FileUtils.getAudioFileName()));
        audioController.startRecording(voiceNote.getAbsolutePath(), voiceNote.getAbsolutePath());
        if (audioController.isRecording()) {
            voice.setText(R.string.label_stop);
        }
    }

    /** A picture or GIF that the keyboard inserts goes out as a keyboard image: its web address, which both sides load. */
    private boolean sendKeyboardImage(InputContentInfoCompat content) {
        if (content.getLinkUri() == null) {
            return false;
        }
        String url = content.getLinkUri().toString();
        DBMessage message = ownMessage(url, "gboard");
        if (send(message)) {
            SmackConnection.getInstance(this).sendGBoardMessage(message.getId(), url, chatJid(), message.getMessageId(), isGroupChat());
        }
        return true;
    }

    /** Asks the location service (started with the screen) for the device's position; the first fix is sent. */
    private void shareLocation() {
        if (WGLocationChangeService.getInstance() == null) {
            Toast.makeText(this, R.string.some_problem_occured, Toast.LENGTH_SHORT).show();
            return;
        }
        locating = true;
        WGLocationManager.getInstance().addLocationListener(this);
        WGLocationManager.getInstance().startLocationUpdate();
    }

    @Override
    public void locationUpdateStopped() {
    }

    @Override
    public void locationUpdateStarted() {
    }

    @Override
    public void locationUpdated(Location location) {
        if (!locating) {
            return;
        }
        locating = false;
        // The manager is going through its listeners: this one leaves after it.
        handler.post(() -> WGLocationManager.getInstance().removeLocationListener(this));
        GoogleApiClient client = WGLocationManager.getInstance().getGoogleApiClient();
        if (client != null && client.isConnected()) {
            WGLocationManager.getInstance().stopLocationUpdate();
        }
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        String address = addressOf(location);
        JSONObject shared = new JSONObject();
        try {
            shared.put("lat", latitude);
            shared.put("lng", longitude);
            shared.put("locAddress", address);
        } catch (JSONException e) {
            Log.e(TAG, "location " + location, e);
        }
        DBMessage message = ownMessage(shared.toString(), "location");
        if (send(message)) {
            SmackConnection.getInstance(this).sendMessage(message.getId(), getString(R.string.sent_a_location), chatJid(),
                    message.getMessageId(), isGroupChat(), false, "location", latitude, longitude, address, "");
        }
    }

    /** The first address line the geocoder knows for the place, else its coordinates. */
    private String addressOf(Location location) {
        try {
            List<Address> found = new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
                return found.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            Log.e(TAG, "no address for " + location, e);
        }
        return location.getLatitude() + ", " + location.getLongitude();
    }

    /** Deletes the long-pressed message on this device (the other side keeps its own), with its file. */
    private void deleteSelection() {
        DBMessage selected = selectedMessage;
        int position = selectedPosition;
        clearSelection();
        if (selected == null || position < 0) {
            return;
        }
        if (selected.getFileId() > 0) {
            DBFileEncrypt encrypted = DBFileEncrypt.findFileById(String.valueOf(selected.getFileId()));
            if (encrypted != null) {
                for (String path : new String[]{encrypted.getEncryptedFilePath(), encrypted.getThumbPath()}) {
                    if (path != null) {
                        new File(path).delete();
                    }
                }
            }
            DBFileEncrypt.deleteEncryptFile(String.valueOf(selected.getFileId()));
            DBFile.deleteFile(String.valueOf(selected.getFileId()));
        }
        DBMessage.deleteMessage(String.valueOf(selected.getId()));
        adapter.remove(position);
    }

    /** The upload service's progress ("uploading", "success", "failed", "retry") shows in the message's row. */
    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBMessage message = DBMessage.getMessageFromId(intent.getLongExtra("b_message_id", -1));
            if (message != null) {
                refreshMessage(message.getMessageId());
            }
        }
    };

    /** An upload's outcome that the upload code posts: the row of its message, or of its file, shows it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUploadEvent(FileUploadEvent event) {
        for (DBMessage shown : messages) {
            if (TextUtils.equals(shown.getMessageId(), event.getMessageId())
                    || (event.getFile() != null && event.getFile().getId() != null && event.getFile().getId() == shown.getFileId())) {
                refreshMessage(shown.getMessageId());
                return;
            }
        }
    }
}
