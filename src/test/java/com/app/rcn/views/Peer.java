package com.app.rcn.views;

import static org.junit.Assert.assertNotNull;

import com.app.rcn.database.DBRavnUser;
import com.app.rcn.encryption.AESEncrypt;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.extensions.AESExtension;
import com.app.rcn.xmpp.extensions.QuoteExtension;
import com.app.rcn.xmpp.extensions.StoryExtension;
import com.app.rcn.xmpp.xep22.ComposingExention;
import com.app.rcn.xmpp.xep22.DeliveredExention;
import com.app.rcn.xmpp.xep22.RequestExention;
import com.app.rcn.xmpp.xep22.SeenExention;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The other side of a chat: a second account with its own Smack session on the chat server, which
 * sends and reads messages the way the app on another device does (AES bodies with their
 * extensions, XEP-0022 events).
 */
public final class Peer implements AutoCloseable {

    private static final String PASSCODE = "246810";

    public final String user;
    private final XMPPTCPConnection connection;
    private final List<Message> inbox = new ArrayList<>();

    private Peer(String user, String password) throws Exception {
        this.user = user;
        // Makes jabber:x:event elements parse as MessageEvent, as the app's session does.
        MessageEventManager.getInstance();
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(ServiceConstants.CHAT_SERVICE)
                .setHostAddress(InetAddress.getByName(ServiceConstants.CHAT_SERVER))
                .setPort(80)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(user, password)
                .setResource("peer")
                .build());
        connection.addSyncStanzaListener(stanza -> {
            synchronized (inbox) {
                inbox.add((Message) stanza);
                inbox.notifyAll();
            }
        }, StanzaTypeFilter.MESSAGE);
        connection.connect().login();
    }

    /** Registers the user on the API server (which makes the chat account) and logs it in. */
    public static Peer online(String user) throws Exception {
        Accounts.registerOnServer(user, PASSCODE);
        return new Peer(user, Accounts.chatPassword(user, PASSCODE));
    }

    /**
     * A new user on another device, friends with me on the server and in this device's contacts, as
     * the roster gives a friend: the user name is also the name shown.
     */
    public static Peer friendOf(String me, String user) throws Exception {
        Peer friend = online(user);
        Accounts.befriend(friend.user, me);
        new DBRavnUser(friend.user, friend.user, 0, Constants.UserStatus.Available).save();
        return friend;
    }

    /** Sends a text as the app does: "text~~~~~time", AES-encrypted when encrypted. Returns its id. */
    public String send(String to, String text, boolean encrypted) throws Exception {
        String id = newId(to);
        String body = text + "~~~~~" + System.currentTimeMillis();
        send(to, id, encrypted ? aes().encrypt(body) : body, encrypted);
        return id;
    }

    /** Sends a reply quoting a message as the app does ("!!!QUOTE!!!~~~~~" and the quote's JSON). */
    public String sendQuote(String to, String reply, String original, String replyOn) throws Exception {
        String id = newId(to);
        JSONObject quote = new JSONObject().put("quoteMsg", reply).put("originalMsg", original).put("sep", "@@@@@")
                .put("id", id).put("replyOn", replyOn).put("videoThumb", "");
        Message message = send(to, id, aes().encrypt("!!!QUOTE!!!~~~~~" + quote), true,
                new QuoteExtension(user, aes().encrypt(quote.toString()), id, user, "1"));
        return message.getStanzaId();
    }

    /**
     * Posts a picture story to the user as the app does: the picture on S3, then a message whose
     * body is "!!!STORY_IMAGE!!!" and the token and address as JSON, with the story extension.
     */
    public String sendStory(String to, byte[] picture) throws Exception {
        String id = newId(to);
        String token = String.valueOf(System.nanoTime() % 20000 + 10000);
        String url = ChatMedia.upload("story" + System.nanoTime() + ".jpg", picture);
        JSONObject story = new JSONObject().put("token", token).put("message", url);
        String body = aes().encrypt("!!!STORY_IMAGE!!!" + story + "~~~~~" + System.currentTimeMillis());
        send(to, id, body, true, new StoryExtension(url, token, body, "", id, "jpg"));
        return id;
    }

    /**
     * Posts a captioned story as the app's caption screen does: the picture kept by the app's API
     * under a token, then the story with that token, the caption and no S3 address.
     */
    public String sendCaptionedStory(String to, byte[] picture, String caption) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(ServiceConstants.FILE_UPLOAD_URL).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = post.getOutputStream()) {
            out.write(new JSONObject().put("data", Base64.getEncoder().encodeToString(picture)).toString().getBytes(StandardCharsets.UTF_8));
        }
        String token;
        try (InputStream in = post.getInputStream()) {
            token = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("id");
        }
        String id = newId(to);
        JSONObject story = new JSONObject().put("token", token).put("message", caption);
        String body = aes().encrypt("!!!STORY_IMAGE!!!" + story + "~~~~~" + System.currentTimeMillis());
        Message message = compose(to, id, body, true, new StoryExtension("", token, body, caption, id, "jpg"));
        message.setSubject(caption);
        connection.sendStanza(message);
        return id;
    }

    /** Replies to a story as the app does: the text and the story's address joined by "@@@@@", under the story reply subject. */
    public String sendStoryReply(String to, String reply, String storyMessageId) throws Exception {
        String id = newId(to);
        Message message = compose(to, id, aes().encrypt(reply + "~~~~~" + System.currentTimeMillis()), true);
        message.addSubject("msgId", storyMessageId);
        message.addSubject("en", "!!!STORY_REPLY!!!");
        connection.sendStanza(message);
        return id;
    }

    public void sendDelivered(String to, String messageId) throws Exception {
        event(to, new DeliveredExention(messageId));
    }

    public void sendDisplayed(String to, String messageId) throws Exception {
        event(to, new SeenExention(messageId));
    }

    public void sendComposing(String to, String messageId) throws Exception {
        event(to, new ComposingExention(messageId));
    }

    /** The first message received that matches, waiting up to 15 s; it is taken out, the others stay. */
    public Message next(Predicate<Message> which) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        synchronized (inbox) {
            while (System.currentTimeMillis() < end) {
                for (Message m : inbox) {
                    if (which.test(m)) {
                        inbox.remove(m);
                        return m;
                    }
                }
                inbox.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        throw new AssertionError(user + " received no such message");
    }

    /** Whether a message that matches has come in, without waiting; it stays. */
    public boolean received(Predicate<Message> which) {
        synchronized (inbox) {
            return inbox.stream().anyMatch(which);
        }
    }

    /** The next message with a body. */
    public Message nextText() throws InterruptedException {
        return next(m -> m.getBody() != null);
    }

    /** The next XEP-0022 event of the kind ("composing", "delivered", "displayed") about the message id. */
    public MessageEvent nextEvent(String kind, String messageId) throws InterruptedException {
        Message m = next(message -> {
            MessageEvent e = message.getBody() == null ? message.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE) : null;
            return e != null && (messageId == null || messageId.equals(e.getPacketID()))
                    && ("composing".equals(kind) ? e.isComposing() : "delivered".equals(kind) ? e.isDelivered() : e.isDisplayed());
        });
        return m.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE);
    }

    /** The body as the app on the other side reads it: decrypted when its AES flag says so. */
    public static String plainBody(Message message) {
        ExtensionElement flag = message.getExtension(AESExtension.ELEMENT, AESExtension.NAMESPACE);
        assertNotNull("no AES extension", flag);
        boolean encrypted = flag.toXML().toString().contains("<isEncryptionOn>1</isEncryptionOn>");
        return encrypted ? aes().decrypt(message.getBody()) : message.getBody();
    }

    /** The text of a plain message as the app on the other side shows it (without its "~~~~~time"). */
    public static String text(Message message) {
        String body = plainBody(message);
        return body.substring(0, body.lastIndexOf("~~~~~"));
    }

    @Override
    public void close() {
        connection.disconnect();
    }

    private static AESEncrypt aes() {
        return AppController.getInstance().getAesEncrypt();
    }

    private String newId(String to) {
        return Utils.getBareJid(to) + "_" + System.nanoTime();
    }

    private Message send(String to, String id, String body, boolean encrypted, ExtensionElement... more) throws Exception {
        Message message = compose(to, id, body, encrypted, more);
        connection.sendStanza(message);
        return message;
    }

    private Message compose(String to, String id, String body, boolean encrypted, ExtensionElement... more) throws Exception {
        Message message = new Message(JidCreate.from(Utils.getBareJid(to)), Message.Type.chat);
        message.setStanzaId(id);
        message.setBody(body);
        message.addExtension(new RequestExention(id));
        message.addExtension(new AESExtension(id, body, encrypted ? "1" : "0"));
        for (ExtensionElement extension : more) {
            message.addExtension(extension);
        }
        return message;
    }

    private void event(String to, ExtensionElement event) throws Exception {
        Message message = new Message(JidCreate.from(Utils.getBareJid(to)));
        message.setStanzaId(String.valueOf(System.nanoTime()));
        message.addExtension(event);
        connection.sendStanza(message);
    }
}
