/*
 * Carries a story post: a message id, url, token, caption, message text and MIME type, as a story
 * element in the jabber:story namespace. toXML writes only the fields that are set, the nested
 * Provider reads children back by name, and from retrieves the parsed instance from a Message.
 * Since null fields are left out on writing and absent children stay null on reading, an unset
 * field comes back unset after a round trip.
 */
package com.app.rcn.xmpp.extensions;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class StoryExtension implements ExtensionElement {


   public static final String ELEMENT = "story";
    public static final String NAMESPACE = "jabber:story";

    private static final String URL_ELEMENT = "url";
    private static final String TOKEN_ELEMENT = "token";
    private static final String MESSAGE_ELEMENT = "message";
    private static final String CAPTION_ELEMENT = "caption";
    private static final String MESSAGE_ID = "messageId";
    private static final String MIME_TYPE_ELEMENT = "mimeType";

    private String url;
    private String token;
    private String message;
    private String caption;
    private String messageId;
    /**
     * Each field is null until set by a setter, the six-argument constructor or the Provider.
     */
    private String mimeType;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String  getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public StoryExtension() {
    }

    /**
     * Arguments are positional strings in the order url, token, message, caption, messageId,
     * mimeType. This is neither the order of the fields' child elements on the wire nor the order
     * the parser checks them.
     */
    public StoryExtension(String url, String token,
                 String message, String caption,
                 String messageId, String mimeType) {
        this.url = url;
        this.token = token;
        this.message = message;
        this.caption = caption;
        this.messageId = messageId;
        this.mimeType = mimeType;
    }

    @Override
    public CharSequence toXML() {
        // Every child goes through optElement, which writes it only when the value is non-null. An
        // instance with only url set therefore serializes as <story
        // xmlns='jabber:story'><url>…</url></story>.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.optElement(MESSAGE_ID, getMessageId());
        xml.optElement(URL_ELEMENT, getUrl());
        xml.optElement(TOKEN_ELEMENT, getToken());
        xml.optElement(CAPTION_ELEMENT, getCaption());
        xml.optElement(MESSAGE_ELEMENT, getMessage());
        xml.optElement(MIME_TYPE_ELEMENT, getMimeType());
        xml.closeElement(ELEMENT);
        return xml;
    }

    /**
     * Returns null when the message has no story/jabber:story extension. The cast holds only when
     * the stored extension is a StoryExtension.
     */
    public static StoryExtension from(Message packet) {
        return (StoryExtension) packet.getExtension(ELEMENT, NAMESPACE);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public static class Provider extends ExtensionElementProvider {

        @Override
        public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
            StoryExtension extension = new StoryExtension();
            java.lang.String name;
            boolean done = false;
            // The loop advances before reading, because the parser enters on the story start tag.
            // nextText consumes a child's text up to its end tag at initialDepth + 1, so only the
            // end tag back at initialDepth sets done. Children with other names are skipped, and
            // repeated ones keep the last text read.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                    switch (name) {
                        case MESSAGE_ID:
                            extension.setMessageId(parser.nextText());
                            break;
                        case URL_ELEMENT:
                            extension.setUrl(parser.nextText());
                            break;
                        case CAPTION_ELEMENT:
                            extension.setCaption(parser.nextText());
                            break;
                        case TOKEN_ELEMENT:
                            extension.setToken(parser.nextText());
                            break;
                        case MESSAGE_ELEMENT:
                            extension.setMessage(parser.nextText());
                            break;
                        case MIME_TYPE_ELEMENT:
                            extension.setMimeType(parser.nextText());
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getDepth() == initialDepth) {
                        done = true;
                    }
                }
            }
            return extension;
        }
    }
}
