/*
 * Holds a video reference for a message: a url, a thumb, a token and a message text, sent as a
 * video element in the jabber:video namespace. toXML writes the fields as child elements, the
 * nested Provider reads them back by name, and from fetches the parsed instance from a Message.
 * The url and token are always written, while thumb and message appear only when set.
 */
package com.app.rcn.xmpp.extensions;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class VideoExtension implements ExtensionElement {

    public static final String ELEMENT = "video";
    public static final String NAMESPACE = "jabber:video";

    private static final String URL_ELEMENT = "url";
    /**
     * The wire name is "thumb", but the accessors are getThumbnail and setThumbnail, not the
     * getThumb/setThumb pair that MemeExtension uses.
     */
    private static final String THUMBNAIL_ELEMENT = "thumb";
    private static final String TOKEN_ELEMENT = "token";
    private static final String MESSAGE = "message";

    private String url;
    private String thumb;
    private String token;
    private String message;

    public String getThumbnail() {
        return thumb;
    }

    public void setThumbnail(String thumbnail) {
        this.thumb = thumbnail;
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


    public VideoExtension() {
    }

    /**
     * The parameter order is url, thumb, token, message. This differs from MemeExtension, where
     * token comes before the thumb, so a copy between the two constructors needs its arguments
     * reordered.
     */
    public VideoExtension(String url, String thumb,
                          String token, String message) {
        this.url = url;
        this.thumb = thumb;
        this.token = token;
        this.message = message;
    }


    @Override
    public CharSequence toXML() {
        // The url and token go through element, while thumb and message go through optElement,
        // which skips a null value. With thumb and message unset, the output is <video
        // xmlns='jabber:video'><url>…</url><token>…</token></video>.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.element(URL_ELEMENT, getUrl());
        xml.optElement(THUMBNAIL_ELEMENT, getThumbnail());
        xml.element(TOKEN_ELEMENT, getToken());
        xml.optElement(MESSAGE, getMessage());
        xml.closeElement(ELEMENT);
        return xml;
    }

    /**
     * Returns null when the message has no video/jabber:video extension. The cast holds only when
     * the stored extension is a VideoExtension.
     */
    public static VideoExtension from(Message packet) {
        return (VideoExtension) packet.getExtension(ELEMENT, NAMESPACE);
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
            VideoExtension extension = new VideoExtension();
            java.lang.String name;
            boolean done = false;
            // Each pass calls next first, because the parser enters on the video start tag. After
            // nextText the parser sits on the child's end tag one level deeper, so only the
            // closing video tag at initialDepth ends the loop. Unknown children are ignored, and
            // duplicates overwrite earlier values.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                    switch (name) {
                        case URL_ELEMENT:
                            extension.setUrl(parser.nextText());
                            break;
                        case THUMBNAIL_ELEMENT:
                            extension.setThumbnail(parser.nextText());
                            break;
                        case TOKEN_ELEMENT:
                            extension.setToken(parser.nextText());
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
