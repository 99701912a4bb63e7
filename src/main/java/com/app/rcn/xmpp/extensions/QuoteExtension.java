/*
 * Describes a quoted message: the quoted message's id, a url, its text, a MIME type and an
 * encryption flag. It is sent as a quote element in the jabber:quote namespace with one child
 * element per field. toXML serializes the five fields, the nested Provider rebuilds them by child
 * name, and from retrieves the parsed instance from a Message. All values travel and are stored as
 * strings.
 */
package com.app.rcn.xmpp.extensions;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class QuoteExtension implements ExtensionElement {


   public static final String ELEMENT = "quote";
    public static final String NAMESPACE = "jabber:quote";

    private static final String URL_ELEMENT = "url";
    private static final String MESSAGE_ELEMENT = "message";
    private static final String MESSAGE_ID = "messageId";
    private static final String MIME_TYPE_ELEMENT = "mimeType";
    private static final String IS_ENCRYPTION_ON = "isEncryptionOn";

    private String messageId;
    private String url;
    private String message;
    private String mimeType;
    /**
     * The flag is kept as text, exactly as read from the isEncryptionOn child. Nothing here
     * converts it to a boolean, so callers compare the string themselves.
     */
    private String isEncryptionOn;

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


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String  getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getIsEncryptionOn() {
        return isEncryptionOn;
    }

    public void setIsEncryptionOn(String encryptionOn) {
        isEncryptionOn = encryptionOn;
    }

    public QuoteExtension() {
    }

    /**
     * The parameter order (url, message, messageId, mimeType, isEncryptionOn) differs from the
     * child order written by toXML, which begins with messageId. Because all five are strings, a
     * swapped argument compiles without error.
     */
    public QuoteExtension(String url, String message,
                 String messageId, String mimeType,
                 String isEncryptionOn) {
        this.url = url;
        this.message = message;
        this.messageId = messageId;
        this.mimeType = mimeType;
        this.isEncryptionOn = isEncryptionOn;
    }

    @Override
    public CharSequence toXML() {
        // The output is <quote xmlns='jabber:quote'> followed by messageId, url, message, mimeType
        // and isEncryptionOn children and a closing tag. Every child is written through element,
        // including the flag.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.element(MESSAGE_ID, getMessageId());
        xml.element(URL_ELEMENT, getUrl());
        xml.element(MESSAGE_ELEMENT, getMessage());
        xml.element(MIME_TYPE_ELEMENT, getMimeType());
        xml.element(IS_ENCRYPTION_ON, getIsEncryptionOn());
        xml.closeElement(ELEMENT);
        return xml;
    }

    /**
     * Returns null when the message has no quote/jabber:quote extension. The cast holds only when
     * the stored extension is a QuoteExtension.
     */
    public static QuoteExtension from(Message packet) {
        return (QuoteExtension) packet.getExtension(ELEMENT, NAMESPACE);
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
            QuoteExtension extension = new QuoteExtension();
            java.lang.String name;
            boolean done = false;
            // Each pass moves the parser first, since it enters on the quote start tag. A
            // recognised child's text is taken with nextText, which ends on that child's end tag
            // at initialDepth + 1, so only the quote element's own end tag at initialDepth stops
            // the loop. Unrecognised children fall through the switch untouched, and duplicates
            // overwrite earlier values.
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
                        case MESSAGE_ELEMENT:
                            extension.setMessage(parser.nextText());
                            break;
                        case MIME_TYPE_ELEMENT:
                            extension.setMimeType(parser.nextText());
                            break;
                        case IS_ENCRYPTION_ON:
                            extension.setIsEncryptionOn(parser.nextText());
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
