/*
 * Describes a GIF attachment as a Smack extension named gif in namespace jabber:gif. It holds a
 * url, a token, an optional thumb and an optional message. toXML writes url and token
 * unconditionally but uses optElement for thumb and message, so those children appear only when
 * set. The nested Provider reads back whichever children are present, and from returns the
 * instance attached to a received Message.
 */
package com.app.rcn.xmpp.extensions;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class GifExtension implements ExtensionElement {
    public static final String ELEMENT = "gif";
    public static final String NAMESPACE = "jabber:gif";
    private static final String URL_ELEMENT = "url";
    private static final String TOKEN_ELEMENT = "token";

    private static final String THUMB_ELEMENT = "thumb";
    private String url;
    private String token;
    private String thumb;
    private static final String MESSAGE = "message";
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

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public GifExtension() {
    }

    /**
     * thumb and message may be passed as null; toXML then leaves those children out entirely.
     */
    public GifExtension(String url, String token, String thumb, String message) {
        this.url = url;
        this.token = token;
        this.thumb = thumb;
        this.message = message;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.element(URL_ELEMENT, getUrl());
        xml.element(TOKEN_ELEMENT, getToken());
        // optElement skips the child when its value is null. A gif sent without a thumb therefore
        // has no thumb element and parses back with thumb still null.
        xml.optElement(THUMB_ELEMENT, getThumb());
        xml.optElement(MESSAGE, getMessage());
        xml.closeElement(ELEMENT);
        return xml;
    }

    /**
     * Returns the GifExtension found in the message, null if none was found.
     */
    public static GifExtension from(Message message) {
        return (GifExtension) message.getExtension(ELEMENT, NAMESPACE);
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
            GifExtension GifExtension = new GifExtension();
            boolean done = false;

            // Parsing starts on the gif start tag at initialDepth. Each child is matched by name
            // and its text read with nextText, which leaves the parser on the child's end tag, one
            // level deeper. Children absent from the input, as optElement allows for thumb and
            // message, simply keep their null fields.
            while(!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    switch (name) {
                        case URL_ELEMENT:
                            GifExtension.setUrl(parser.nextText());
                            break;
                        case TOKEN_ELEMENT:
                            GifExtension.setToken(parser.nextText());
                            break;

                        case THUMB_ELEMENT:
                            GifExtension.setThumb(parser.nextText());
                            break;
                        case MESSAGE:
                            GifExtension.setMessage(parser.nextText());
                            break;
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    // Only the gif element's own end tag shares initialDepth with its start tag,
                    // so child end tags never stop the loop.
                    if (parser.getDepth() == initialDepth) {
                        done = true;
                    }
                }
            }
            return GifExtension;
        }
    }
}
