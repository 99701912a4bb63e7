package com.app.rcn.xmpp;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import com.app.rcn.database.DBMessage;
import com.app.rcn.encryption.AESEncrypt;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.TransactionModes;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.StringUtils;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.extensions.AESExtension;
import com.app.rcn.xmpp.extensions.AudioExtension;
import com.app.rcn.xmpp.extensions.DocumentExtension;
import com.app.rcn.xmpp.extensions.GifExtension;
import com.app.rcn.xmpp.extensions.ImageExtension;
import com.app.rcn.xmpp.extensions.LocationExtension;
import com.app.rcn.xmpp.extensions.SendRequestMoneyExtension;
import com.app.rcn.xmpp.extensions.StoryExtension;
import com.app.rcn.xmpp.extensions.VideoExtension;
import com.app.rcn.xmpp.extensions.WelcomeExtension;
import com.app.rcn.xmpp.muc.SubscribeListener;
import com.app.rcn.xmpp.xep22.BroadcastExention;
import com.app.rcn.xmpp.xep22.RequestExention;
import java.io.IOException;
import java.util.Date;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.sm.StreamManagementException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.hints.element.NoStoreHint;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * Holds the nested message sender threads, which build XMPP messages, encrypt their bodies when enabled,
 * attach the matching extensions, send them over the shared connection and record the delivery status.
 */
public class SmackConnection implements ConnectionListener, RosterListener, MessageEventNotificationListener,
        SubscribeListener, org.jivesoftware.smack.roster.SubscribeListener {


    /**
     * Shared across all instances; the sender threads set it to true just before a login attempt.
     */
    public static boolean connecting = false;
    private StanzaListener ackStanzaListener;
    private Context context;
    String TAG = getClass().getName();
    /**
     * One connection for the whole process; every sender thread reads this static field, so it may
     * be null or replaced while a thread runs.
     */
    public static XMPPTCPConnection xmppTcpConnection;

    /**
     * Sends a reply to a story as a text message marked by the "en" subject; the story's file id
     * travels in the "msgId" subject.
     */
    class SendStoryReply extends Thread {
        long id;
        String messageString;
        String jid;
        String fileId;
        String messageId;
        boolean groupChat;

        SendStoryReply(long id, String messageString, String jid, String messageId, boolean groupChat, String fileId) {
            this.id = id;
            this.messageString = messageString;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = groupChat;
            this.fileId = fileId;
        }

        @Override
        public void run() {
            // Thread.run() with no Runnable does nothing; the work follows.
            super.run();
            // Read once per send and stored as the sender on the saved row; null when the
            // preference is unset.
            String myJid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
            Constants.MessageDeliveryStatus msgstatus = Constants.MessageDeliveryStatus.Sending;

            try {


                Message message = new Message();
                // The send time in milliseconds is appended after a five-tilde separator before
                // any encryption, so "hi" becomes "hi~~~~~" plus the current millis and the time
                // ends up inside the ciphertext.
                String messageString = this.messageString + "~~~~~" + (new Date()).getTime();
                Jid jid = JidCreate.from(this.jid);
                // Encryption is on unless the preference was explicitly set to false.
                boolean encryption = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("encryption_enable", true);

                AESEncrypt aesEncrypt = AppController.getInstance().getAesEncrypt();


                if (encryption) {
                    messageString = aesEncrypt.encrypt(messageString);
                }
                message.setBody(messageString);
                // String.valueOf turns a null fileId into the text "null" rather than failing.
                message.addSubject("msgId", String.valueOf(fileId));
                message.addSubject("en", "!!!STORY_REPLY!!!");
                message.setStanzaId(messageId);
                message.setTo(jid);
                // Only one-to-one messages carry the request extension; group messages go without
                // it.
                if (!groupChat) {
                    message.addExtension(new RequestExention(messageId));

                }
                // The extension repeats the body as sent, ciphertext when encrypted, with "1" or
                // "0" telling the receiver whether to decrypt.
                message.addExtension(new AESExtension(messageId, messageString, encryption ? String.valueOf(1) : String.valueOf(0)));
                message.setType(groupChat ? Message.Type.groupchat : Message.Type.chat);


                // With no connection nothing is sent and no exception is raised, so the row is
                // still saved with the Sending status.
                if (xmppTcpConnection != null) {
                    // Runs before the listener is added, and the listener is added before
                    // sendStanza, so an ack cannot arrive before it is registered.
                    setupStreamManagementServerAcks();
                    try {
                        // Throws when stream management is not enabled; the thread then ends
                        // without touching the stored row or sending the status broadcast.
                        xmppTcpConnection.addStanzaIdAcknowledgedListener(messageId, ackStanzaListener);
                    } catch (StreamManagementException.StreamManagementNotEnabledException e) {
                        Log.w(TAG, e);
                        return;
                    }
                    xmppTcpConnection.sendStanza(message); // Send the message over the Smack connection
                }


            } catch (Exception e) {
                // Any failure while building or sending, including a malformed jid, marks the row
                // NotSent.
                msgstatus = Constants.MessageDeliveryStatus.NotSent;
            }
            // Runs after both success and failure; a return inside the try skips it.
            DBMessage dbMessage = DBMessage.getMessageFromId(id);
            dbMessage.setSent(msgstatus);
            dbMessage.setFromId(myJid);
            dbMessage.save();
            sendSentStatusBroadCast(id, messageId, msgstatus);

        }


    }

    /**
     * Same as SendStoryReply but marked with the "!!!GBOARD!!!" subject, with no file id and no
     * status broadcast.
     */
    class SendGBoardMessage extends Thread {
        long id;
        String messageString;
        String jid;
        String messageId;
        boolean groupChat;

        SendGBoardMessage(long id, String messageString, String jid, String messageId, boolean groupChat) {
            this.id = id;
            this.messageString = messageString;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = groupChat;
        }

        @Override
        public void run() {
            super.run();
            String myJid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
            Constants.MessageDeliveryStatus msgstatus = Constants.MessageDeliveryStatus.Sending;
            try {


                Message message = new Message();
                String messageString = this.messageString + "~~~~~" + (new Date()).getTime();
                Jid jid = JidCreate.from(this.jid);
                boolean encryption = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("encryption_enable", true);

                AESEncrypt aesEncrypt = AppController.getInstance().getAesEncrypt();


                if (encryption) {
                    messageString = aesEncrypt.encrypt(messageString);
                }
                message.setBody(messageString);
                message.addSubject("en", "!!!GBOARD!!!");
                message.setStanzaId(messageId);
                message.setTo(jid);
                if (!groupChat) {
                    message.addExtension(new RequestExention(messageId));

                }
                message.addExtension(new AESExtension(messageId, messageString, encryption ? String.valueOf(1) : String.valueOf(0)));
                message.setType(groupChat ? Message.Type.groupchat : Message.Type.chat);


                if (xmppTcpConnection != null) {
                    setupStreamManagementServerAcks();
                    try {
                        xmppTcpConnection.addStanzaIdAcknowledgedListener(messageId, ackStanzaListener);
                    } catch (StreamManagementException.StreamManagementNotEnabledException e) {
                        Log.w(TAG, e);
                        return;
                    }
                    xmppTcpConnection.sendStanza(message); // Send the message over the Smack connection
                }


            } catch (Exception e) {
                // Unlike the story senders, a failure is only reported; the status written below
                // stays Sending.
                Utils.reportException(e);
            }
            DBMessage dbMessage = DBMessage.getMessageFromId(id);
            dbMessage.setSent(msgstatus);
            dbMessage.setFromId(myJid);
            dbMessage.save();


        }


    }

    /**
     * Sends a story item: the caption goes out as the message subject and inside StoryExtension,
     * together with the file url, token and mime type.
     */
    class SendStoryMessage extends Thread {
        long id;
        String messageString;
        String jid;
        String messageId;
        boolean groupChat;
        String caption, mimeType, token, url;


        SendStoryMessage(long id, String messageString, String jid, String messageId, boolean groupChat, String caption, String mimeType, String token, String url) {
            this.id = id;
            this.messageString = messageString;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = groupChat;
            this.caption = caption;
            this.mimeType = mimeType;
            this.token = token;
            this.url = url;
        }

        @Override
        public void run() {
            super.run();
            Constants.MessageDeliveryStatus msgstatus = Constants.MessageDeliveryStatus.Sending;
            try {


                Message message = new Message();
                String messageString = this.messageString + "~~~~~" + (new Date()).getTime();
                Jid jid = JidCreate.from(this.jid);
                boolean encryption = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("encryption_enable", true);

                AESEncrypt aesEncrypt = AppController.getInstance().getAesEncrypt();


                if (encryption) {
                    messageString = aesEncrypt.encrypt(messageString);
                }
                message.setBody(messageString);
                message.setTo(jid);
                message.setStanzaId(messageId);
                message.setSubject(caption);
                if (!groupChat) {
                    message.addExtension(new RequestExention(messageId));

                }

                message.addExtension(new AESExtension(messageId, messageString, encryption ? String.valueOf(1) : String.valueOf(0)));
                // StoryExtension gets the body after encryption, the same text as the message
                // body.
                message.addExtension(new StoryExtension(url, token, messageString, caption, messageId, mimeType));
                message.setType(groupChat ? Message.Type.groupchat : Message.Type.chat);

                if (xmppTcpConnection != null) {
                    setupStreamManagementServerAcks();
                    try {
                        xmppTcpConnection.addStanzaIdAcknowledgedListener(messageId, ackStanzaListener);
                    } catch (StreamManagementException.StreamManagementNotEnabledException e) {
                        Log.w(TAG, e);
                        return;
                    }
                    xmppTcpConnection.sendStanza(message); // Send the message over the Smack connection


                }

            } catch (Exception e) {
                msgstatus = Constants.MessageDeliveryStatus.NotSent;
            }
            // The status is updated by message id rather than by the row id.
            DBMessage.updateChatFileStatus(messageId, msgstatus);
            sendSentStatusBroadCast(id, messageId, msgstatus);

        }

    }

    /**
     * Sends a money transaction message. It only sends when the connection is already up and
     * logged in; otherwise it starts connecting or logging in and ends.
     */
    class SendMoneyMessage extends Thread {
        long id;
        String recieverId;
        String senderJid;
        String transactionId;
        String currency;
        String messageId;
        String amount;
        TransactionModes transactionType;
        String invoiceLink;
        String remarks;

        private SendMoneyMessage(long id, String messageId, String currency, String amount, String receiverId,
                                 String senderJid, String transactionId, TransactionModes transactionType, String invoiceLink, String remarks) {
            this.id = id;
            this.messageId = messageId;
            this.currency = currency;
            this.amount = amount;
            this.recieverId = receiverId;
            this.senderJid = senderJid;
            this.transactionId = transactionId;
            this.transactionType = transactionType;
            this.invoiceLink = invoiceLink;
            this.remarks = remarks;
        }

        @Override
        public void run() {
            super.run();

            // With no network the thread ends and the row is not updated.
            if (!Utils.isNetworkAvailable(AppController.getInstance().getApplicationContext())) {
                return;
            }
            // After a fresh connect the thread returns without sending. If connect() throws, the
            // exception is reported and execution falls through to build and send below.
            if (xmppTcpConnection == null || !xmppTcpConnection.isConnected()) {
                try {
                    connect();
                    return;
                } catch (Exception e) {
                    Utils.reportException(e);
                }
            } else if (!xmppTcpConnection.isAuthenticated()) {
                // Set before login so other code can see a login is under way; this thread never
                // resets it.
                connecting = true;
                try {
                    String pass = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext()).getString("ravn_password", null);
                    String jid = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext()).getString("ravn_jid", null);
                    // Logs in with the stored credentials under the fixed resource "ravn", then
                    // returns without sending.
                    xmppTcpConnection.login(jid, pass, Resourcepart.from("ravn"));
                } catch (XMPPException | SmackException | IOException | InterruptedException e) {
                    Utils.reportException(e);
                }
                return;
            }
            String myJid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
            Constants.MessageDeliveryStatus msgstatus = Constants.MessageDeliveryStatus.Sending;
            try {
                Message message = new Message();

                // The body is a JSON object with txn_id, txn_amt, txn_mode and txn_remark.
                JSONObject object = new JSONObject();
                try {
                    object.accumulate("txn_id", transactionId);
                    object.accumulate("txn_amt", amount);
                    // The mode is written from the receiver's side: SEND_MONEY becomes
                    // RECEIVED_MONEY, REQUEST_MONEY becomes REQUESTED, and any other mode is
                    // passed as is.
                    if (transactionType == TransactionModes.SEND_MONEY) {
                        object.accumulate("txn_mode", TransactionModes.RECEIVED_MONEY.toString());
                    }  else if (transactionType == TransactionModes.REQUEST_MONEY){
                        object.accumulate("txn_mode", TransactionModes.REQUESTED.toString());
                    } else {
                        // A null transactionType throws a NullPointerException here, which the
                        // outer catch reports, so nothing is sent.
                        object.accumulate("txn_mode", transactionType.toString());
                    }
                    object.accumulate("txn_remark", remarks);
                } catch (JSONException ignore) {
                }
                // If a JSONException was thrown, the fields added before it are still sent.
                String messageString = object.toString();
                messageString = messageString + "~~~~~" + (new Date()).getTime();
                Jid jid = JidCreate.from(recieverId);

                boolean encryption = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("encryption_enable", true);
                AESEncrypt aesEncrypt = AppController.getInstance().getAesEncrypt();
                if (encryption) {
                    messageString = aesEncrypt.encrypt(messageString);
                }
                message.setBody(messageString);
                message.setTo(jid);
                message.setStanzaId(messageId);
                // Always a one-to-one chat, so the request extension is always added.
                message.addExtension(new RequestExention(messageId));
                message.addExtension(new AESExtension(messageId, messageString, encryption ? String.valueOf(1) : String.valueOf(0)));
                // This extension carries the sender-side transaction type and the plain values,
                // not the encrypted body.
                message.addExtension(new SendRequestMoneyExtension(currency, amount, recieverId, senderJid, transactionId, transactionType.toString(), invoiceLink, remarks));
                message.setType(Message.Type.chat);
                if (xmppTcpConnection != null) {
                    setupStreamManagementServerAcks();
                    try {
                        xmppTcpConnection.addStanzaIdAcknowledgedListener(messageId, ackStanzaListener);
                    } catch (StreamManagementException.StreamManagementNotEnabledException e) {
                        Log.w(TAG, e);
                        return;
                    }
                    xmppTcpConnection.sendStanza(message); // Send the message over the Smack connection
                }

            } catch (Exception e) {
                Utils.reportException(e);
            }
            DBMessage dbMessage = DBMessage.getMessageFromId(id);
            dbMessage.setSent(msgstatus);
            dbMessage.setFromId(myJid);
            dbMessage.save();

        }
    }

    /**
     * General sender for text, media, location, info and story messages; the constructor used
     * decides which optional fields are set.
     */
    class SendMessage extends Thread {
        long id;
        String messageString;
        String jid;
        String messageId;
        boolean groupChat;
        String mimeType, token, url;
        String thumb;
        String fileSize;
        String duration;
        boolean isStory;
        boolean broadcast;
        String lat, lng, locAddress;


        /**
         * Text only: the media, location and story fields stay null or false.
         */
        SendMessage(long id, String messageString, String jid, String messageId, boolean isGroup, boolean broadcast) {
            this.id = id;
            this.messageString = messageString;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = isGroup;
            this.broadcast = broadcast;

        }

        SendMessage(long id, String messageString, String jid, String messageId, boolean isGroup, boolean broadcast, String mimeType, String token, String url, String fileSize, boolean isStory, String duration) {
            this.id = id;
            this.messageString = messageString;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = isGroup;
            this.broadcast = broadcast;
            this.mimeType = mimeType;
            this.token = token;
            this.url = url;
            this.fileSize = fileSize;
            this.duration = duration;
            this.isStory = isStory;
        }

        /**
         * Constructor for sending image, video, audio and document files.
         *
         * @param id            DBMessage id
         * @param thumb         thumbnail of the file
         * @param messageString message text
         * @param jid           jid of the recipient
         * @param messageId     message id
         * @param isGroup       whether the recipient is a group
         * @param broadcast     whether the message is a broadcast
         * @param mimeType      type of the file
         * @param token         file token
         * @param url           file URL
         */
        public SendMessage(Long id, String thumb, String messageString, String jid, String messageId, boolean isGroup, boolean broadcast, String mimeType, String token, String url, String fileSize, boolean isStory, String duration) {
            // The id field is a primitive long, so a null Long throws here when unboxed.
            this.id = id;
            this.messageString = messageString;
            this.thumb = thumb;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = isGroup;
            this.broadcast = broadcast;
            this.mimeType = mimeType;
            this.token = token;
            this.url = url;

            this.fileSize = fileSize;
            this.duration = duration;
            this.isStory = isStory;
        }

        /**
         * Location constructor: lat, lng and address are encrypted when the message is built.
         */
        public SendMessage(Long id, String messageString, String jid, String messageId, boolean isGroup, boolean broadcast, String mimeType, String lat, String lng, String address, String duration) {
            this.id = id;
            this.messageString = messageString;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = isGroup;
            this.broadcast = broadcast;
            this.mimeType = mimeType;
            this.lng = lng;
            this.lat = lat;
            this.locAddress = address;
            this.duration = duration;
            this.isStory = false;

        }

        @Override
        public void run() {
            super.run();

            if (!Utils.isNetworkAvailable(AppController.getInstance().getApplicationContext())) {
                return;
            }
            if (xmppTcpConnection == null || !xmppTcpConnection.isConnected()) {
                try {
                    connect();
                    return;
                } catch (Exception e) {
                    Utils.reportException(e);
                }
            } else if (!xmppTcpConnection.isAuthenticated()) {
                connecting = true;
                try {
                    String pass = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext()).getString("ravn_password", null);
                    String jid = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext()).getString("ravn_jid", null);
                    xmppTcpConnection.login(jid, pass, Resourcepart.from("ravn"));
                } catch (XMPPException | SmackException | IOException | InterruptedException e) {
                    Utils.reportException(e);
                }
                return;
            }
            String myJid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
            Constants.MessageDeliveryStatus msgstatus = Constants.MessageDeliveryStatus.Sending;
            try {


                Message message = new Message();
                String messageString = this.messageString + "~~~~~" + (new Date()).getTime();
                Jid jid = JidCreate.from(this.jid);
                boolean encryption = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("encryption_enable", true);

                AESEncrypt aesEncrypt = AppController.getInstance().getAesEncrypt();


                if (encryption) {
                    messageString = aesEncrypt.encrypt(messageString);
                }
                message.setBody(messageString);
                message.setTo(jid);
                message.setStanzaId(messageId);
                if (groupChat) {

                    // Messages to static groups are not stored by the server
                    if (Prefs.getPreferenceValue(AppController.getInstance(), "static_group", "[]").contains(StringUtils.removeDomain(this.jid))) {
                        // The test above is a plain substring match against the stored preference
                        // text, which defaults to "[]", so no group matches when it is unset.
                        NoStoreHint.set(message);
                    }
                }
                if (!groupChat) {
                    message.addExtension(new RequestExention(messageId));

                }
                // The broadcast extension is added independently of the group flag.
                if (broadcast) {
                    message.addExtension(new BroadcastExention(messageId));

                }

                message.addExtension(new AESExtension(messageId, messageString, encryption ? String.valueOf(1) : String.valueOf(0)));

                // A story takes precedence over mimeType. The isEmpty check keeps the switch from
                // throwing on a null mimeType; with none set, no media extension is added.
                if (isStory) {
                    message.addExtension(new StoryExtension(url, token, messageString, "", messageId, mimeType));
                } else if (!TextUtils.isEmpty(mimeType)) {
                    // Matching is on exact lower-case keys; any other value adds no media
                    // extension, but the message is still sent.
                    switch (mimeType) {
                        case "mp4":
                            // Media extensions receive the body after encryption.
                            VideoExtension videoExtension = new VideoExtension(url, thumb, token, messageString);

                            message.addExtension(videoExtension);
                            break;
                        case "3gp":
                            AudioExtension audio = new AudioExtension(url, token, messageString, fileSize, duration);

                            message.addExtension(audio);
                            break;
                        case "pdf":
                            DocumentExtension document = new DocumentExtension(url, token, messageString, fileSize, mimeType);
                            message.addExtension(document);
                            break;
                        case "jpg":
                            ImageExtension image = new ImageExtension(url, token, thumb, messageString);

                            message.addExtension(image);
                            break;
                        case "gif":
                            GifExtension gif = new GifExtension(url, token, thumb, messageString);

                            message.addExtension(gif);
                            break;
                        case "location":
                            // Location fields are encrypted even when the encryption preference is
                            // off.
                            LocationExtension location = new LocationExtension(aesEncrypt.encrypt(lat), aesEncrypt.encrypt(lng), aesEncrypt.encrypt(locAddress));
                            message.addExtension(location);
                            break;
                        case "info":
                            // Info messages repeat the body and the encryption flag in the welcome
                            // extension.
                            message.addExtension(new WelcomeExtension(messageId, messageString, encryption ? String.valueOf(1) : String.valueOf(0)));
                            break;
                    }
                }
                message.setType(groupChat ? Message.Type.groupchat : Message.Type.chat);


                if (xmppTcpConnection != null) {
                    setupStreamManagementServerAcks();
                    try {
                        xmppTcpConnection.addStanzaIdAcknowledgedListener(messageId, ackStanzaListener);
                    } catch (StreamManagementException.StreamManagementNotEnabledException e) {
                        Log.w(TAG, e);
                        return;
                    }
                    xmppTcpConnection.sendStanza(message); // Send the message over the Smack connection


                }

            } catch (Exception e) {
                Utils.reportException(e);
            }
            DBMessage dbMessage = DBMessage.getMessageFromId(id);
            dbMessage.setSent(msgstatus);
            dbMessage.setFromId(myJid);
            dbMessage.save();
            // Also updates the status by message id, after the row has been saved.
            DBMessage.updateSentStatus(dbMessage.getMessageId());
            sendSentStatusBroadCast(id, messageId, msgstatus);

        }

    }


}
