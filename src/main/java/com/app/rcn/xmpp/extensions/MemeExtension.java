/*
 * Holds an image reference for a message: a url, a token, a thumb and a message text, carried as
 * an image element in the jabber:image namespace. toXML writes the four fields as child elements,
 * the nested Provider reads them back by name, and from fetches the parsed instance from a
 * Message. Every field is an optional string, and a child that never appears leaves its field
 * null.
 */
package com.app.rcn.xmpp.extensions;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class MemeExtension implements ExtensionElement {

    public static final String ELEMENT = "image";
    public static final String NAMESPACE = "jabber:image";

    private static final String URL_ELEMENT = "url";
    private static final String THUMB_ELEMENT = "thumb";
    private static final String TOKEN_ELEMENT = "token";
    /**
     * The constant is named MESSAGE but holds the child element name "message", the same as the
     * field.
     */
    private static final String MESSAGE = "message";

    private String url;
    private String token;
    private String thumb;
    private String message;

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

    public String  getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }


    public MemeExtension() {
    }

    /**
     * The third parameter is stored as thumb. Its position differs from VideoExtension's
     * constructor, where the thumb comes second, so callers that build both kinds must order the
     * arguments separately.
     */
    public MemeExtension(String url, String token,
                         String thumbnail, String message) {
        this.url = url;
        this.token = token;
        this.thumb = thumbnail;
        this.message = message;
    }

    @Override
    public CharSequence toXML() {
        // Children are written in the order url, token, thumb, message, each through element and
        // not optElement. The Provider matches them by name, so a change to this order does not
        // affect parsing.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.element(URL_ELEMENT, getUrl());
        xml.element(TOKEN_ELEMENT, getToken());
        xml.element(THUMB_ELEMENT, getThumb());
        xml.element(MESSAGE, getMessage());
        xml.closeElement(ELEMENT);
        return xml;
    }

    /**
     * Yields null when the message has no image/jabber:image extension. The cast succeeds only if
     * the stored extension is a MemeExtension.
     */
    public static MemeExtension from(Message packet) {
        return (MemeExtension) packet.getExtension(ELEMENT, NAMESPACE);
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
            MemeExtension extension = new MemeExtension();
            java.lang.String name;
            boolean done = false;
            // The loop advances before it inspects anything, because the parser starts on the
            // image start tag. nextText stops on the child's end tag one level below initialDepth,
            // so only the closing image tag at initialDepth sets done. Children with other names
            // fall out of the switch, and a repeated child keeps its last value.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                    switch (name) {
                        case URL_ELEMENT:
                            extension.setUrl(parser.nextText());
                            break;
                        case TOKEN_ELEMENT:
                            extension.setToken(parser.nextText());
                            break;
                        case THUMB_ELEMENT:
                            extension.setThumb(parser.nextText());
                            break;
                        case MESSAGE:
                            extension.setMessage(parser.nextText());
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
