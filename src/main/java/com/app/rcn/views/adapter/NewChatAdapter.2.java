package com.app.rcn.views.adapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBFileThumb;
import com.app.rcn.database.DBMessage;
import com.app.rcn.handler.ChatItemClickHandler;
import com.app.rcn.handler.DownloadS3ImageService;
import com.app.rcn.handler.DownloadService;
import com.app.rcn.handler.HandleDeleteImage;
import com.app.rcn.io.FileUploadOnS3Service;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.TransactionModes;
import com.app.rcn.utils.DBFileLatestInstance;
import com.app.rcn.utils.StringUtils;
import com.app.rcn.utils.TextViewClickMovement;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.ChatActivity;
import com.app.rcn.views.GroupChatActivity;
import com.app.rcn.views.LinkView;
import com.app.rcn.views.customViewHolders.AudioCallViewHolder;
import com.app.rcn.views.customViewHolders.AudioViewHolder;
import com.app.rcn.views.customViewHolders.BanViewHolder;
import com.app.rcn.views.customViewHolders.CommentStoryViewHolder;
import com.app.rcn.views.customViewHolders.DocViewHolder;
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

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

/*===================================== Chat Adapter =============================================*/

public class NewChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Constants, TextViewClickMovement.OnTextViewClickMovementListener {

    /**
     * The adapter renders messages in list order. Several branches read the row above (position -
     * 1) for date headers and the unread divider, so this list must stay in display order and
     * index-aligned with adapter positions.
     */
    public final List<DBMessage> messages;
    /**
     * Holds bitmaps decoded from DBFile bytes, keyed by DBFile id, so rebinding a row does not
     * decode again. Only non-encrypted images stored in the database are cached.
     */
    private final LruCache<Long, Bitmap> mBitmapCache;
    /**
     * One entry of chat_size_options. Its index sets the text size of welcome, ban and text rows.
     */
    private final String currentSizeText;
    public ChatActivity activity;
    private HandleDeleteImage iHandleDeleteImage;
    private SeekBar seekBar;
    private TextView totalDuration;
    /**
     * Within onBindViewHolder this is only ever set to true, so the divider is placed at most once
     * while it stays true.
     */
    private boolean firstUnread = false;
    /**
     * Adapter positions drawn with the selection color. Long-press and the own-quote tap replace
     * its contents, leaving one entry. Entries are positions, not message ids, so they refer to
     * whatever row later sits at that index.
     */
    private final ArrayList<Integer> alIndexDelete = new ArrayList<>();
    /**
     * Bubble times in the device locale, 12-hour with marker, e.g. 15:07 shows as "03:07 PM".
     * SimpleDateFormat is not thread-safe, so this instance is only used from binding on the main
     * thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    private ChatItemClickHandler iChatItemClickHandler;
    private String groupName;
    /**
     * Number shown in the "new messages" label. The divider logic runs only while it is above 0.
     */
    private int countUnread = 0;
    /**
     * The view last highlighted by a long-press. The next long-press resets it to transparent
     * before highlighting its own view.
     */
    private View selectedView = null;
    /**
     * Filled from GroupChatActivity on the first tagged group message. It is fetched again on each
     * such bind while the list is still empty.
     */
    private List<String> groupMembers = new ArrayList<>();
    /**
     * Adapter position of the row that received the "new messages" divider.
     */
    int msgCount = 0;

    /**
     * Binds each row by its holder class. The first matching instanceof wins, so a holder class
     * that extends another listed here would take the earlier branch. A holder of none of these
     * classes gets no binding. Listeners read getAdapterPosition when the event fires, not the
     * bind-time position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The message is fetched before the type check, so position must be valid for every holder
        // type, including call rows.
        DBMessage message = messages.get(position);
        if (holder instanceof WelcomeViewHolder) {
            WelcomeViewHolder welcomeHolder = (WelcomeViewHolder) holder;
            String[] chatSizeArray = activity.getResources().getStringArray(R.array.chat_size_options);
            // Text size in sp is 12 plus 3 per step of currentSizeText's index in
            // chat_size_options: index 0 gives 12, index 1 gives 15, index 2 gives 18. If
            // currentSizeText is not in the array, indexOf returns -1 and the size drops to 9.
            float fontSize = new ArrayList<>(Arrays.asList(chatSizeArray)).indexOf(currentSizeText) * 3 + 12;
            welcomeHolder.textViewWelcome.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            welcomeHolder.textViewWelcome.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/SF-Pro-Text-Light.otf"));
            welcomeHolder.textViewWelcome.setText(message.getMsg());
        } else if (holder instanceof BanViewHolder) {
            BanViewHolder banHolder = (BanViewHolder) holder;
            String[] chatSizeArray = activity.getResources().getStringArray(R.array.chat_size_options);
            float fontSize = new ArrayList<>(Arrays.asList(chatSizeArray)).indexOf(currentSizeText) * 3 + 12;
            banHolder.textViewBan.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            banHolder.textViewBan.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/SF-Pro-Text-Light.otf"));
            banHolder.textViewBan.setText(message.getMsg());
        } else if (holder instanceof TextViewHolder) {
            TextViewHolder textHolder = (TextViewHolder) holder;
            String[] chatSizeArray = activity.getResources().getStringArray(R.array.chat_size_options);
            float fontSize = new ArrayList<>(Arrays.asList(chatSizeArray)).indexOf(currentSizeText) * 3 + 12;
            textHolder.message_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            textHolder.tvTime.setText(timeFormat.format(message.getDate()));
            textHolder.message_text.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/SF-Pro-Text-Light.otf"));
            // The first row compares against 0 because it has no predecessor. The header decision
            // for every other row uses this row's time and the time of the row above.
            long previousTime = position > 0 ? messages.get(position - 1).getDate().getTime() : 0;
            long time = message.getDate().getTime();
            dateHeaderVisibility(time, previousTime, textHolder.textViewHeader);
            if (!isGroup()) {
                setVisibility(textHolder.fromId, 2);
            } else {
                setVisibility(textHolder.fromId, View.VISIBLE);
            }
            // Both branches set the background, so a recycled holder never keeps another row's
            // selection highlight.
            if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                textHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
            } else {
                textHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
            }
            // Long-press keeps a single selection. It empties alIndexDelete, resets the previously
            // selected view to transparent, records this row's position at press time and passes
            // the message to handleLongPress. Returning true consumes the press, so no click
            // follows.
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
                    iHandleDeleteImage.handleLongPress(messages.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                    v.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                    return true;
                }
            });

            // Long-presses on the text are forwarded to the bubble, so every part of the row takes
            // the same selection path.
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

            if (!TextUtils.isEmpty(message.getMsg())) {
                if (!message.isMyMsg()) {
                    if (textHolder.fromId != null) {
                        textHolder.fromId.setVisibility(View.VISIBLE);
                        setUsernameForMessage(textHolder.fromId,message);
                    }
                    // Text containing "s3.amazonaws" is neither decoded nor shown by this block;
                    // the URL block below handles it.
                    if (!message.getMsg().contains("s3.amazonaws")) {
                        // The deleted-file notice is matched raw against the localized
                        // file_deleted string, ignoring case. A matching row hides both its text
                        // and its time.
                        if (message.getMsg().equalsIgnoreCase(activity.getString(R.string.file_deleted))) {
                            textHolder.message_text.setVisibility(View.GONE);
                            textHolder.tvTime.setVisibility(View.GONE);
                        } else {
                            textHolder.message_text.setVisibility(View.VISIBLE);
                            // Display text passes through Base64Utils.decodeMessage. Every string
                            // test in this method runs on the raw stored value, not the decoded
                            // one.
                            textHolder.message_text.setText(Base64Utils.decodeMessage(message.getMsg()));
                            textHolder.linkContainer.setVisibility(View.GONE);
                        }
                    }
                    // The label reads "<count> <new_msg>", so a count of 3 shows "3 " followed by
                    // the new_msg string.
                    if (countUnread == 1) {
                        textHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                    } else {
                        textHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                    }
                    // The "new messages" divider goes on the first unseen row whose predecessor is
                    // seen. Seen flags [true, true, false, false] put it on position 2 and store 2
                    // in msgCount. Row 0, or a list of one message, gets the divider without
                    // checking its seen flag. firstUnread latches after the first placement, so
                    // later binds never move the divider. Rows failing the test hide their
                    // divider. A row that passes the test after the latch keeps whatever
                    // visibility its recycled holder had.
                    if (countUnread > 0) {
                        if (messages.size() > 1 && holder.getAdapterPosition() > 0) {
                            if (!messages.get(holder.getAdapterPosition()).isSeen() && messages.get(holder.getAdapterPosition() - 1).isSeen()) {
                                if (!firstUnread) {
                                    firstUnread = true;
                                    textHolder.rlNewMsg.setVisibility(View.VISIBLE);
                                    msgCount = holder.getAdapterPosition();
                                }
                            } else {
                                textHolder.rlNewMsg.setVisibility(View.GONE);
                            }
                        } else if (!firstUnread) {
                            firstUnread = true;
                            textHolder.rlNewMsg.setVisibility(View.VISIBLE);
                            msgCount = holder.getAdapterPosition();
                        }
                    }
                } else {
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
            if (TextUtils.isEmpty(message.getMsg())) {
                textHolder.message_text.setVisibility(View.GONE);
            } else {
                // URLs get a link preview unless they contain the same path segment the document
                // branch uses in its S3 URL. Such file links stay out of the preview path. This
                // block runs after the decode block above, so a preview replaces the decoded text
                // shown there.
                if (!message.getMsg().contains("ravnencryptfiles") && Utils.isValidUrl(message.getMsg())) {
                    textHolder.message_text.setVisibility(View.GONE);
                    // When isValidLink rejects the text, the whole message goes to bind. Otherwise
                    // only the first extracted link does.
                    if (!StringUtils.isValidLink(message.getMsg())) {
                        textHolder.linkContainer.setVisibility(View.GONE);
                        textHolder.message_text.setVisibility(View.GONE);
                        final LinkView linkView = new LinkView(textHolder.linkContainer.getContext());
                        linkView.hide();
                        // The container is emptied before a fresh LinkView is added. A recycled
                        // holder then never shows two previews, or the preview of the row it last
                        // displayed.
                        textHolder.linkContainer.removeAllViews();
                        textHolder.linkContainer.addView(linkView);
                        bind(linkView, message.getMsg(), holder, textHolder.linkContainer, textHolder.message_text);
                    } else {
                        try {
                            // pullLinks(...).get(0) throws when no link can be extracted. The
                            // catch then shows the raw message text instead of a preview, so any
                            // failure in building the preview degrades to plain text.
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
                    // Taps on links in the text go to this adapter through its
                    // TextViewClickMovement listener.
                    textHolder.message_text.setMovementMethod(new TextViewClickMovement(this, activity));
                }
            }
            if (message.isMyMsg()) {
                // Outgoing rows show their delivery status. Incoming rows clear the status views,
                // so a recycled holder cannot carry an outgoing row's ticks.
                setMyMessageStatusView(textHolder.tvStatus, message);
            } else {
                textHolder.tvDeliveredStatus.setText("");
                textHolder.tvStatus.setVisibility(View.GONE);
                textHolder.tvStatus.setImageResource(R.mipmap.ic_chats_status_pending);
                if (!message.isSeen()) {
                    // Unseen incoming messages report their status on every bind until isSeen
                    // turns true, so scrolling can report the same message more than once.
                    notifyReceiverMessageStatus(message.isGroup(), message);
                }
            }
            // Special Handling for tagged messages of Group Chat
            if (message.isGroup() && message.getMimeType() == null && message.getMsg().contains("@")) {
                if (groupMembers.size() == 0) {
                    groupMembers = ((GroupChatActivity)activity).getGroupMemberNames();
                }

                TextView tv = textHolder.message_text;

                tv.setMovementMethod(LinkMovementMethod.getInstance()); // without LinkMovementMethod, link can not click
                // Spans are built from the text already on the view, the decoded or fallback text,
                // so this must run after that text is set above.
                String txt = tv.getText().toString() + " ";
                tv.setText(addClickablePart(txt), TextView.BufferType.SPANNABLE);
            }
        } else if (holder instanceof MoneyViewHolder) {
            MoneyViewHolder moneyHolder = (MoneyViewHolder) holder;
            String[] chatSizeArray = activity.getResources().getStringArray(R.array.chat_size_options);
            float fontSize = new ArrayList<>(Arrays.asList(chatSizeArray)).indexOf(currentSizeText) * 3 + 12;
            moneyHolder.tvTime.setText(timeFormat.format(message.getDate()));
            long previousTime = position > 0 ? messages.get(position - 1).getDate().getTime() : 0;
            long time = message.getDate().getTime();
            dateHeaderVisibility(time, previousTime, moneyHolder.textViewHeader);
            if (alIndexDelete.size() > 0 && alIndexDelete.contains(holder.getAdapterPosition())) {
                moneyHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
            } else {
                moneyHolder.rl_bubble_layout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
            }
            if (!TextUtils.isEmpty(message.getMsg()) && !message.isMyMsg()) {
                if (countUnread == 1) {
                    moneyHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                } else {
                    moneyHolder.textViewUnreadMsg.setText(MessageFormat.format("{0} {1}", countUnread, activity.getResources().getString(R.string.new_msg)));
                }
                // The same divider rule as for text rows applies. Only incoming money messages
                // with a body can receive the divider.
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
            // The body must be JSON with a "wallet" object. "amount", "remarks" and
            // "transaction_id" are optional, and each absent key leaves the previous text in the
            // reused view. If parsing fails or "wallet" is absent, the exception is only printed
            // and none of the three button listeners are set in this bind.
            try {
                JSONObject objectMsg = new JSONObject(message.getMsg());
                JSONObject wallet = objectMsg.getJSONObject("wallet");
                String transaction_type = "";
                if (wallet.has("transaction_type")) {
                    transaction_type = wallet.getString("transaction_type");
                }
                if (wallet.has("amount")) {
                    // The amount is shown exactly as sent with " KRX" appended, so "25" shows as
                    // "25 KRX".
                    moneyHolder.textView_amount.setText(wallet.getString("amount") + " KRX");
                }
                if (wallet.has("remarks")) {
                    moneyHolder.textView_remarks.setText(wallet.getString("remarks"));
                }
                if (wallet.has("transaction_id")) {
                    moneyHolder.textView_transactionid.setText("Transaction Id: " + wallet.getString("transaction_id"));
                }
                // transaction_type holds the decimal string of a TransactionModes ordinal, e.g.
                // "0" for whichever constant is declared first. Reordering or inserting constants
                // in TransactionModes therefore changes how money messages that are already stored
                // get labelled. A value that matches none of the six modes leaves the title and
                // the payment-option row as the recycled holder last showed them.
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
                    moneyHolder.text_title.setText(message.isMyMsg() ? R.string.cancelled_money : R.string.cancelled_money_);
                    moneyHolder.linearLayout_payment_option.setVisibility(View.GONE);
                } else if (!TextUtils.isEmpty(transaction_type) && transaction_type.equals(String.valueOf(TransactionModes.DECLINED.ordinal()))) {
                    moneyHolder.text_title.setText(message.isMyMsg() ? R.string.money_req_declined_ : R.string.money_req_declined);
                    moneyHolder.linearLayout_payment_option.setVisibility(View.GONE);
                }
                moneyHolder.textView_decline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button disables itself before calling the handler, so a second tap
                        // during the request cannot decline the same message twice.
                        view.setEnabled(false);
                        iChatItemClickHandler.declineMoneyRequest(message.getMessageId(), "decline");
                    }
                });
                moneyHolder.textView_pay_now.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pay disables itself the same way. The position is read at tap time, so
                        // it stays correct after rows are inserted above.
                        view.setEnabled(false);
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
            LocationViewHolder locationViewHolder = (LocationViewHolder) holder;
            // bindData fills the location content. The adapter adds the sender name, unread
            // divider, selection and delivery status around it.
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
            // Long-presses on the map image are forwarded to the bubble, so the whole row selects
            // the same way.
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
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            // Every image message needs a numeric file id with a DBFile row. Long.valueOf throws
            // on a non-numeric id, and the looked-up record is used without a null check. A null
            // DBFileEncrypt means incoming images are read from the bytes or storage path held in
            // DBFile.
            final DBFile fileDTO = DBFile.findById(DBFile.class, Long.valueOf(message.getFileId()));
            final DBFileEncrypt encryptedFileDTO = DBFileEncrypt.findFileById(String.valueOf(fileDTO.getId()));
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
            if (!message.isMyMsg()) {
                // Incoming images start from the placeholder, so a recycled holder never shows the
                // previous row's picture.
                imageViewHolder.imgMessage.setImageResource(R.drawable.korrax_place_holder);
                if (imageViewHolder.textView_fromId_forImage != null) {
                    imageViewHolder.textView_fromId_forImage.setVisibility(View.VISIBLE);
                    setUsernameForMessage(imageViewHolder.textView_fromId_forImage,message);
                }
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
            if (message.isMyMsg()) {
                if (encryptedFileDTO != null) {
                    // The encrypted-file path field doubles as a download state. It holds either a
                    // real file path or one of the markers "Downloading", "Paused" or "Failed",
                    // compared ignoring case. Only a non-empty value that is none of these markers
                    // and names an existing file gets decrypted into the bubble. Any other value
                    // leaves the image view as the recycled holder had it, and the status branch
                    // below decides the progress and resend views.
                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")
                            && new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                        if (imageViewHolder.rl_dwnld_img != null) imageViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                        imageViewHolder.progressbar_upload.setVisibility(View.GONE);
                        imageViewHolder.progressbar_upload.bringToFront();
                        // The plain target is the encrypted path with ".crypt" removed, so
                        // "/files/p1.jpg.crypt" becomes "/files/p1.jpg". String.replace removes
                        // every occurrence, so ".crypt" elsewhere in the path would be dropped
                        // too.
                        setUpEncryptImage(imageViewHolder.imgMessage, encryptedFileDTO.getEncryptedFilePath(),
                                encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""), encryptedFileDTO.getFileType());
                    }
                }
                // Own image upload states work as follows. Uploading shows the spinner when online
                // and the resend button when offline. UploadingFailed and Retry show resend. Only
                // Uploaded or Sent makes the image tappable.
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
                    imageViewHolder.progressbar_upload.setVisibility(View.GONE);
                    imageViewHolder.btnResendImage.setVisibility(View.VISIBLE);
                } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.Retry)) {
                    imageViewHolder.progressbar_upload.setVisibility(View.GONE);
                    imageViewHolder.btnResendImage.setVisibility(View.VISIBLE);
                } else if (message.getSent() != null && (message.getSent().equals(MessageDeliveryStatus.Uploaded) || message.getSent().equals(MessageDeliveryStatus.Sent))) {
                    imageViewHolder.progressbar_upload.setVisibility(View.GONE);
                    imageViewHolder.btnResendImage.setVisibility(View.GONE);
                    if (imageViewHolder.rl_dwnld_img != null) imageViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                    imageViewHolder.imgMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // DBFileLatestInstance is set before imgMessageAction runs, so
                            // whatever the action opens can read the same DBFile record. Keep this
                            // order.
                            DBFileLatestInstance.getInstance().setDBFile(fileDTO);
                            imgMessageAction(fileDTO, message, holder.getAdapterPosition());
                        }
                    });
                } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.NotSent)) {
                    // A NotSent own image starts its upload right here, during binding. Every bind
                    // of the row while it stays NotSent calls fileUploaded again. The id is a
                    // decimal string in 10000..29999: nextInt(20000) gives 0..19999 and 10000 is
                    // added, so 4321 becomes "14321". Only files whose MIME type is exactly "3gp"
                    // carry a duration; all others pass "".
                    fileUploaded(message, new Random(System.currentTimeMillis()).nextInt(20000) + 10000 + "",
                            fileDTO, fileDTO.getMimeType(), message.getMsg(), message.getMsg(),
                            fileDTO.getMimeType() != null && fileDTO.getMimeType().equals("3gp") ? getDuration() : "");
                }
                // Resend needs a network connection. For UploadingFailed or Retry, the upload
                // service is restarted with the stored file record. Group chats get a jid in the
                // muclight form and one-to-one chats the number@host form. If no record exists for
                // the file id, nothing is started. Any other state runs fileUploaded again with a
                // new random id.
                imageViewHolder.btnResendImage.setOnClickListener(view -> {
                    if (Utils.haveNetworkConnection(activity)) {
                        if (message.getSent().equals(MessageDeliveryStatus.UploadingFailed) || message.getSent().equals(MessageDeliveryStatus.Retry)) {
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
                                intentService.putExtra("fildto", (Serializable) dataByFileId);
                                intentService.putExtra("dfile", new File(dataByFileId.getName()));
                                activity.startService(intentService);
                            }
                        } else {
                            fileUploaded(message, new Random(System.currentTimeMillis()).nextInt(20000) + 10000 + "",
                                    fileDTO, fileDTO.getMimeType(), message.getMsg(), message.getMsg(),
                                    fileDTO.getMimeType() != null && fileDTO.getMimeType().equals("3gp") ? getDuration() : "");
                        }
                    } else {
                        Utils.showToast(activity, activity.getString(R.string.no_internet_connection));
                    }
                });
            } else {
                // Incoming encrypted images follow these rules. A real path whose file no longer
                // exists shows the no-media panel and hides the image. An existing file is
                // decrypted. "Downloading" shows the spinner. "Paused" or "Failed" shows the
                // download button, and a tap on it restarts the download.
                if (encryptedFileDTO != null) {
                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")
                            && !new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                        imageViewHolder.ll_no_media.setVisibility(View.VISIBLE);
                        imageViewHolder.llimage.setVisibility(View.GONE);
                    } else {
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
                            imageViewHolder.rl_dwnld_img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    imageViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                                    imageViewHolder.progressbar_upload.setVisibility(View.VISIBLE);
                                    imageViewHolder.progressbar_upload.bringToFront();
                                    // The row is marked "Downloading" in the database before the
                                    // service starts. Rebinding it while the download runs shows
                                    // the spinner rather than the download button. "filename" is
                                    // the text after the last "/" of the message, so
                                    // ".../a/photo.jpg" gives "photo.jpg". A message with no "/"
                                    // is passed whole, because lastIndexOf returns -1 and
                                    // substring(0) keeps everything.
                                    DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Downloading");
                                    Intent intentService = new Intent(AppController.getInstance(), DownloadService.class);
                                    String thumbStr = DBFileThumb.getThumbFromFileId(String.valueOf(message.getFileId()));
                                    // A thumbnail value that is empty, or contains "null" in any
                                    // letter case, is not sent. Otherwise only its last path
                                    // segment goes to the service.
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
                    // Without an encryption record the image comes from, in order: the unencrypted
                    // bytes, the file named by getName, and finally setUpImage with the name,
                    // which is null or empty at that point. isImageDataEmpty is checked first, so
                    // getImageData().length is read only when data is present.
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
                        // Decoded bitmaps are cached by DBFile id. Only non-null results are
                        // stored, so a failed decode is retried on the next bind instead of being
                        // remembered.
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

            imageViewHolder.imgMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    imageViewHolder.rl_bubble_layout.performLongClick();
                    return true;
                }
            });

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
            GifViewHolder gifViewHolder = (GifViewHolder) holder;
            final DBFile fileDTO = DBFile.findById(DBFile.class, Long.valueOf(message.getFileId()));
            // The same rule as for images applies: the file id must parse as a number and have a
            // DBFile row.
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
                if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("NotExist")
                        && !new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                    // The "NotExist" marker shows the download button. It hides the GIF with
                    // INVISIBLE rather than GONE, so the bubble keeps its size.
                    gifViewHolder.rl_dwnld_img.setVisibility(View.VISIBLE);
                    gifViewHolder.rl_dwnld_img.bringToFront();
                    gifViewHolder.imgMessage.setVisibility(View.INVISIBLE);
                } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")
                        && !new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                    // A real path whose file no longer exists shows the no-media panel instead of
                    // the GIF.
                    gifViewHolder.ll_no_media.setVisibility(View.VISIBLE);
                    gifViewHolder.llimage.setVisibility(View.GONE);
                } else if ((!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed"))) {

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
                    // A GIF still downloading shows the spinner and hides the download button.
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
                    if (gifViewHolder.rl_dwnld_img != null) {
                        gifViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                    }
                    gifViewHolder.progressbar_upload.setVisibility(View.VISIBLE);
                    gifViewHolder.progressbar_upload.bringToFront();
                    // Paused or Failed sets both the thumbnail and file paths to "Downloading"
                    // before the service starts. The next bind of this row then takes the
                    // Downloading branch instead of starting a second download. The download
                    // restarts as soon as the row is bound, with no tap needed.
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
                if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.Uploading)) {
                    gifViewHolder.progressbar_upload.setVisibility(View.VISIBLE);
                    if (gifViewHolder.rl_dwnld_img != null) gifViewHolder.rl_dwnld_img.setVisibility(View.GONE);
                    gifViewHolder.progressbar_upload.bringToFront();
                } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.NotSent)) {
                    fileUploaded(message, new Random(System.currentTimeMillis()).nextInt(20000) + 10000 + "",
                            fileDTO, fileDTO.getMimeType(), message.getMsg(), message.getMsg(),
                            fileDTO.getMimeType() != null && fileDTO.getMimeType().equals("3gp") ? getDuration() : "");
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
                // Own GIFs resend through resendMessage, not by restarting the upload service as
                // own images do.
                gifViewHolder.btnResendImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        iChatItemClickHandler.resendMessage(message.getMessageId());
                    }
                });
            } else {
                // Incoming GIFs open through imgMessageAction once DBFileLatestInstance holds the
                // same record.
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

            // Everything else in the video branch is bound only when the holder has rlVideo:
            // previews, long-press, tap, upload state and delivery status.
            if (videoViewHolder.rlVideo != null) {
                videoViewHolder.rlVideo.setVisibility(View.VISIBLE);
                if (!message.isMyMsg()) {
                    if (videoViewHolder.textViewFromIdForVideo != null)
                        setUsernameForMessage(videoViewHolder.textViewFromIdForVideo,message);
                }
                if (encryptedFileDTO != null) {
                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")
                            && !new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                        // A real video path whose file no longer exists shows the no-media panel
                        // and hides the play control.
                        videoViewHolder.llNoMedia.setVisibility(View.VISIBLE);
                        videoViewHolder.llPlayVideo.setVisibility(View.GONE);
                    } else if (!TextUtils.isEmpty(encryptedFileDTO.getThumbPath())
                            && !encryptedFileDTO.getThumbPath().equalsIgnoreCase("Downloading")
                            && !encryptedFileDTO.getThumbPath().equalsIgnoreCase("Paused")
                            && !encryptedFileDTO.getThumbPath().equalsIgnoreCase("Failed")) {

                        // setUpThumbImage reports whether the thumbnail could be shown. Only when
                        // it could not, and the video path is a real path, is the encrypted video
                        // itself decoded into the same view.
                        boolean fileExists = setUpThumbImage(videoViewHolder.videoMessage, encryptedFileDTO.getThumbPath());
                        if (!fileExists && !TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {

                            setUpEncryptImage(videoViewHolder.videoMessage, encryptedFileDTO.getEncryptedFilePath(),
                                    encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""), encryptedFileDTO.getFileType());
                        }
                        // After the preview, the video file's own state decides the controls.
                        // "Downloading" shows the spinner and hides play. "Paused" or "Failed" is
                        // marked "Downloading" and the service restarts with thumbFileExists true,
                        // since a thumbnail path exists. Anything else shows play.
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
                            intentService.putExtra("message_id", message.getMessageId());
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
                        // While the thumbnail is downloading, a downloading video shows the
                        // spinner. A finished video path is decoded into the preview.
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
                        // A "Paused" thumbnail with the video Paused or Failed marks both paths
                        // "Downloading" and restarts the download with thumbFileExists false. This
                        // happens only when the holder has rl_dwnld_vid.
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

                        // A "Failed" thumbnail falls back to decoding a finished video file. A
                        // Paused or Failed video restarts the download with thumbFileExists true.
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
                    // Without an encryption record, the preview comes from the DBFile name alone.
                    setUpVideoView(videoViewHolder.rlVideo, videoViewHolder.videoMessage, fileDTO.getName());
                }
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
                if (message.isMyMsg()) {
                    // While the upload runs, or before it starts, the spinner sits over a visible
                    // play control and the download button is hidden.
                    if (message.getSent() != null && (message.getSent().equals(MessageDeliveryStatus.Uploading) || message.getSent().equals(MessageDeliveryStatus.NotSent))) {
                        videoViewHolder.progressbar_upload_video.setVisibility(View.VISIBLE);
                        if (videoViewHolder.rl_dwnld_vid != null) videoViewHolder.rl_dwnld_vid.setVisibility(View.GONE);
                        videoViewHolder.llPlayVideo.setVisibility(View.VISIBLE);
                        videoViewHolder.progressbar_upload_video.bringToFront();
                    } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.NotSent)) {
                        fileUploaded(message, new Random(System.currentTimeMillis()).nextInt(20000) + 10000 + "",
                                fileDTO, fileDTO.getMimeType(), message.getMsg(), message.getMsg(),
                                fileDTO.getMimeType() != null && fileDTO.getMimeType().equals("3gp") ? getDuration() : "");
                    } else if (message.getSent() != null && message.getSent().equals(MessageDeliveryStatus.Retry)) {
                        // Retry hides the spinner and offers resend, which goes through
                        // resendMessage.
                        videoViewHolder.progressbar_upload_video.setVisibility(View.GONE);
                        videoViewHolder.btnResendVideo.setVisibility(View.VISIBLE);
                    } else if (message.getSent() != null && (message.getSent().equals(MessageDeliveryStatus.Uploaded) || message.getSent().equals(MessageDeliveryStatus.Sent))) {
                        // Only an Uploaded or Sent own video gets a play tap and forwards
                        // long-presses from the play control to the bubble.
                        videoViewHolder.progressbar_upload_video.setVisibility(View.GONE);
                        if (videoViewHolder.rl_dwnld_vid != null) videoViewHolder.rl_dwnld_vid.setVisibility(View.GONE);
                        videoViewHolder.llPlayVideo.setVisibility(View.VISIBLE);
                        videoViewHolder.llPlayVideo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both records go to videoDownloadAction, and encryptedFileDTO may
                                // be null here.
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
            AudioViewHolder audioViewHolder = (AudioViewHolder) holder;
            final DBFile fileDTO = DBFile.findById(DBFile.class, Long.valueOf(message.getFileId()));
            // Audio rows need a numeric file id with a DBFile row, like the other media rows.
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
                    // A real audio path whose file no longer exists shows the no-media panel and
                    // hides the player.
                    audioViewHolder.llNoMedia.setVisibility(View.VISIBLE);
                    audioViewHolder.llAudio.setVisibility(View.GONE);
                } else if (encryptedFileDTO.getEncryptedFilePath() != null && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                    audioViewHolder.progressbar_upload_audio.setVisibility(View.VISIBLE);
                    audioViewHolder.progressbar_upload_audio.bringToFront();
                } else if (encryptedFileDTO.getEncryptedFilePath() != null
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {

                    // Any non-null path that is not a marker enables play, including an empty
                    // string. An empty string skips the missing-file test above because
                    // TextUtils.isEmpty fails it first.
                    audioViewHolder.btnPlay.setVisibility(View.VISIBLE);
                    audioViewHolder.btnResendAudio.setVisibility(View.GONE);
                    audioViewHolder.progressbar_upload_audio.setVisibility(View.GONE);
                } else if (!message.isMyMsg()) {
                    // This branch is reached for incoming audio whose path is null, "Paused" or
                    // "Failed". It starts the download during binding, without a tap. The path is
                    // set to "Downloading" first, so the next bind shows the spinner instead of
                    // starting the service again. Outgoing audio in these states takes no action
                    // in this chain.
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
                // The audio bubble's long-press is wired only when an encryption record exists.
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
                    // The duration and play handler are set only once the upload is Uploaded or
                    // Sent.
                    setAudioDuration(audioViewHolder.totalDuration, encryptedFileDTO, fileDTO);
                    audioViewHolder.seekBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Returning true consumes every touch, so the seek bar cannot be
                            // dragged and moves only when playback updates it.
                            return true;
                        }
                    });
                    audioViewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Play is ignored while ChatActivity reports isAudioPlay, so only one
                            // clip can be started at a time.
                            if (!((ChatActivity)activity).isAudioPlay) {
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
                        if (!((ChatActivity)activity).isAudioPlay) {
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
            // Document rows need a numeric file id with a DBFile row, like the other media rows.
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
            if (encryptedFileDTO != null) {
                if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")
                        && !new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                    // A real document path whose file no longer exists shows the no-media panel
                    // and hides the file container.
                    docViewHolder.ll_no_media.setVisibility(View.VISIBLE);
                    docViewHolder.fileContainer.setVisibility(View.GONE);
                } else if (encryptedFileDTO != null && encryptedFileDTO.getEncryptedFilePath() != null && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                    docViewHolder.progressbar_upload_doc.setVisibility(View.VISIBLE);
                    docViewHolder.progressbar_upload_doc.bringToFront();
                } else if (Objects.requireNonNull(encryptedFileDTO).getEncryptedFilePath() != null
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {

                    // Any other non-null path that is not Paused or Failed shows the document icon
                    // without progress.
                    docViewHolder.imgDocumentIcon.setVisibility(View.VISIBLE);
                    docViewHolder.btnResendDoc.setVisibility(View.GONE);
                    docViewHolder.progressbar_upload_doc.setVisibility(View.GONE);
                } else if (!message.isMyMsg()) {
                    // Incoming documents with a null, "Paused" or "Failed" path mark both paths
                    // "Downloading" and start the download during bind. Unlike the other media
                    // types, no thumbFileExists extra is sent.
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
                    docViewHolder.fileContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The keep-alive flag on BaseActivity is set before the file is handed
                            // to another app.
                            BaseActivity.setIsKeepAliveInBackground(true);
                            if (encryptedFileDTO != null) {
                                // The file opened is the decrypted copy that getDecryptPath
                                // derives from the encrypted path, not the ".crypt" file itself.
                                String path = getDecryptPath(encryptedFileDTO.getEncryptedFilePath());
                                File file = new File(path);
                                openFile(file);
                            } else {
                                // Without an encryption record, the name is either a full S3 URL,
                                // used as is, or a bare object name. A bare name is appended to
                                // the fixed bucket URL with spaces turned into "+", so "my
                                // report.pdf" becomes ".../my+report.pdf".
                                if (fileDTO.getName().contains("s3.amazonaws")) {
                                    iChatItemClickHandler.handleLinks((String.valueOf(Uri.parse(fileDTO.getName()))));
                                } else {
                                    iChatItemClickHandler.handleLinks((String.valueOf(Uri.parse("https://s3.amazonaws.com/ravnencryptfiles/" + fileDTO.getName().replace(" ", "+")))));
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
                        if (encryptedFileDTO != null && encryptedFileDTO.getEncryptedFilePath() != null) {
                            String path = getDecryptPath(encryptedFileDTO.getEncryptedFilePath());
                            // For incoming documents a null or empty decrypted path makes the tap
                            // do nothing.
                            if (path != null && !TextUtils.isEmpty(path)) {
                                File file = new File(path);
                                openFile(file);
                            }
                        } else {
                            if (fileDTO.getName().contains("s3.amazonaws")) {
                                iChatItemClickHandler.handleLinks((String.valueOf(Uri.parse(fileDTO.getName()))));
                            } else {
                                iChatItemClickHandler.handleLinks((String.valueOf(Uri.parse("https://s3.amazonaws.com/ravnencryptfiles/" + fileDTO.getName().replace(" ", "+")))));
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
            // setUpPdfView runs for every document row and fills the file name and icon from the
            // DBFile record.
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
                        // Comment-on-story bodies have the form "<encoded text>@@@@@<story file
                        // path>". The text part is decoded. Only the last segment of the path is
                        // used: "/a/b/s1.jpg" gives the thumbnail "<thumb dir>/s1.jpg.enc" and the
                        // fallback "<image dir>/s1.jpg.crypt". Anything after a second separator
                        // is ignored.
                        String[] parts = message.getMsg().split("@@@@@");
                        commentStoryViewHolder.story_reply_text.setText(Base64Utils.decodeMessage(parts[0]));
                        File file = new File(parts[1]);
                        f = new File(CacheHelper.getThumbDir() + "/" + file.getName() + ".enc");
                        if (f.exists()) {
                            boolean fileExists = setUpThumbImage(commentStoryViewHolder.image_photo_cam_reply, f.getAbsolutePath());
                            // The encrypted image is tried only when a thumbnail file exists but
                            // setUpThumbImage could not show it. With no thumbnail file, the reply
                            // image stays as it was.
                            if (!fileExists) {
                                File cryptFile = new File(CacheHelper.getImageDir() + "/" + file.getName() + ".crypt");
                                setUpEncryptImage(commentStoryViewHolder.image_photo_cam_reply, cryptFile.getAbsolutePath(), "jpg");
                            }
                        }
                    } else {
                        commentStoryViewHolder.story_reply_text.setText(Base64Utils.decodeMessage(message.getMsg()));
                        // Replies without an attached story get a solid white tint on the reply
                        // image.
                        commentStoryViewHolder.image_photo_cam_reply.setColorFilter(Color.argb(255, 255, 255, 255)); // White Tint
                    }
                }

                if (commentStoryViewHolder.comment_on_storyView != null) {
                    // The file is captured so the click can check again that the thumbnail still
                    // exists. Taps do nothing when no story file was resolved at bind time.
                    final File finalF = f;
                    commentStoryViewHolder.comment_on_storyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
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
                if (commentStoryViewHolder.story_reply_text_me != null && message.getMsg().contains("@@@@@")) {
                    String[] parts = message.getMsg().split("@@@@@");
                    commentStoryViewHolder.story_reply_text_me.setText(Base64Utils.decodeMessage(parts[0]));
                    // Own story comments look up the encryption record by the message's file id.
                    // They try the thumbnail first, then the encrypted file, then fall back to the
                    // placeholder.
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
                        // Without an encryption record, the whole body is decoded into the text
                        // view, separator and path included, replacing the text part set just
                        // above.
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
            final QuoteMsgViewHolder quoteMsgViewHolder = (QuoteMsgViewHolder) holder;
            // Quote bodies are JSON with "quoteMsg", "originalMsg" and "id". On a parse error all
            // three stay "". The reply text is then emptied and the original takes the plain-text
            // path, so it also shows empty.
            String quoteMsg = "";
            String originalMsg = "";
            String id = "";
            if (!message.isMyMsg()) {
                if (quoteMsgViewHolder.comment_on_storyView_me != null)
                    quoteMsgViewHolder.comment_on_storyView_me.setVisibility(View.GONE);
                if (quoteMsgViewHolder.comment_on_storyView != null)
                    quoteMsgViewHolder.comment_on_storyView.setVisibility(View.VISIBLE);
                // This decoded text is provisional: story_reply_text is overwritten with quoteMsg
                // further down, and the later call wins.
                quoteMsgViewHolder.story_reply_text.setText(Base64Utils.decodeMessage(message.getMsg()));
                quoteMsgViewHolder.image_photo_cam_reply.setVisibility(View.GONE);
                quoteMsgViewHolder.tvTime.setText(timeFormat.format(message.getDate()));
                quoteMsgViewHolder.tvTime.setVisibility(View.VISIBLE);
                quoteMsgViewHolder.tvTimeSender.setVisibility(View.GONE);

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
                // link containing ".gif" through RavnGlide, text containing "lat" as a location,
                // and everything else as plain text. Only the first matching test applies.
                if (StringUtils.isValidLink(originalMsg) && originalMsg.contains("s3.amazonaws")) {
                    quoteMsgViewHolder.image_photo_cam_reply.setVisibility(View.VISIBLE);
                    quoteMsgViewHolder.textView_original_msg.setVisibility(View.GONE);
                    // getFileType works on the last path segment. Type 2 is decrypted from the
                    // files directory with "gif". Types 1 and 4 try the encrypted thumbnail first,
                    // then a ".crypt" file in the images or videos directory. Other positive types
                    // show a file icon, and 0 or below shows the placeholder.
                    int fileType = Utils.getFileType(new File(originalMsg).getName());
                    if (fileType > 0) {
                        if (fileType == 1 || fileType == 4 || fileType == 2) {
                            if (fileType == 2) {
                                // local gif
                                File f = new File("/storage/emulated/0/ravn/folder/files/" + new File(originalMsg).getName() + ".crypt");
                                if (f.exists()) {
                                    setUpEncryptImage(quoteMsgViewHolder.image_photo_cam_reply, "/storage/emulated/0/ravn/folder/files/" + new File(originalMsg).getName() + ".crypt", fileType == 2 ? "gif" : "");
                                }
                            } else {
                                String thumbImage = null;
                                String dir = "/storage/emulated/0/ravn/.thumbs/";
                                // Thumbnails of ".mp4" files swap the extension for ".jpg", so
                                // ".../clip.mp4" looks for "clip.jpg.enc". Other files keep their
                                // name, so "p1.png" looks for "p1.png.enc". A name containing
                                // "mp4" but not ".mp4" leaves thumbImage null. String
                                // concatenation then produces "null.enc", which sends the lookup
                                // on to the ".crypt" fallback unless such a file exists.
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
                                    boolean fileExists = setUpThumbImage(quoteMsgViewHolder.image_photo_cam_reply, dir + thumbImage + ".enc");
                                    if (!fileExists) {
                                        // The directory is reassigned only for types 1 and 4, the
                                        // only types that reach this block. Type 1 decodes as
                                        // "jpg" and type 4 as "mp4".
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
                    quoteMsgViewHolder.image_photo_cam_reply.setVisibility(View.VISIBLE);
                    quoteMsgViewHolder.textView_original_msg.setVisibility(View.GONE);
                    RavnGlide.with(activity).asGif()
                            .error(R.drawable.korrax_place_holder)
                            .placeholder(R.drawable.korrax_place_holder)
                            .load(originalMsg)
                            .into((quoteMsgViewHolder.image_photo_cam_reply));
                } else if (originalMsg.contains("lat")) {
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

                    // Coordinates arrive as JSON strings and are parsed to double. Both must be
                    // non-empty or no map image is loaded, and the image view stays visible but
                    // unchanged.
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

                if (quoteMsgViewHolder.textView_original_msg != null
                        && !originalMsg.contains(".gif") && !originalMsg.contains("lat")) {
                    quoteMsgViewHolder.textView_original_msg.setText(originalMsg);
                    quoteMsgViewHolder.textView_original_msg.setMovementMethod(new TextViewClickMovement(this, activity));
                }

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
                // The id is parsed again at tap time from the message captured at bind. A body
                // that no longer parses leaves quotedMsgId as "", which matches only a message
                // whose id is empty.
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
                        // Tapping an own quote finds the quoted message by id, ignoring case. It
                        // makes that message the only selected row, redraws it and scrolls to it.
                        // Only the first match is used, and nothing happens when the quoted
                        // message is not in the loaded list.
                        for (int i = 0; i < messages.size(); i++) {
                            if (messages.get(i).getMessageId().equalsIgnoreCase(quotedMsgId)) {
                                if (alIndexDelete.size() > 0) {
                                    alIndexDelete.clear();
                                }
                                alIndexDelete.add(i);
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
                } else if (originalMsg.contains("lat")) {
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
                        && !originalMsg.contains(".gif") && !originalMsg.contains("lat")) {
                    quoteMsgViewHolder.textView_original_msg_me.setText(originalMsg);
                    quoteMsgViewHolder.textView_original_msg_me.setMovementMethod(new TextViewClickMovement(this, activity));
                } else {
                    // For GIF and location originals the text is cleared, so a recycled holder
                    // cannot keep the previous row's original text.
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
            VideoCallViewHolder videoCallViewHolder = (VideoCallViewHolder) holder;
            try {
                JSONObject videoCallData = new JSONObject(message.getMsg());
                // Call rows expect JSON with "userId". On malformed JSON the text is left
                // unchanged. The date pattern "dd MMM, hh:mm" is 12-hour without AM/PM, e.g. "05
                // Mar, 03:07".
                String text = MessageFormat.format("Video call to {0}", videoCallData.getString("userId"));
                String sdate = Utils.getDate(message.getDate().getTime(), "dd MMM, hh:mm");
                text = text + "\nat " + sdate;
                videoCallViewHolder.callTextView.setText(text);
            } catch (JSONException e) {
            }
        } else if (holder instanceof AudioCallViewHolder) {
            AudioCallViewHolder audioCallViewHolder = (AudioCallViewHolder) holder;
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
            GBoardViewHolder gboardViewHolder = (GBoardViewHolder) holder;
            // GBoard rows use the same date-header rule as text rows, comparing with the row
            // above.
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
                // Own GBoard rows hide the sender name. Unlike the other row types, they also run
                // the unread-divider rule.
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

            // Content is chosen by substring. ".gif" anywhere goes to setUpImageGif. ".png",
            // ".jpg" or ".jpeg" not hosted on S3 goes to setUpImageGboard. Anything else leaves
            // the image view as the recycled holder had it.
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

}
