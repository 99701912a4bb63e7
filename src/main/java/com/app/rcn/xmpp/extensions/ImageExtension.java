/*
 * Describes an image attachment as a Smack extension named image in namespace jabber:image. It
 * holds a url, a token, an optional thumb and an optional message. toXML always emits url and
 * token and emits thumb and message only when they are non-null. The nested Provider turns the
 * children back into a new instance by name, and from returns the instance attached to a received
 * Message.
 */
package com.app.rcn.xmpp.extensions;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class ImageExtension implements ExtensionElement {
    public static final String ELEMENT = "image";
    public static final String NAMESPACE = "jabber:image";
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

    public ImageExtension() {
    }

    /**
     * Any of the four values may be null, but only thumb and message are written with optElement
     * and so dropped from the output when null.
     */
    public ImageExtension(String url, String token, String thumb, String message) {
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
        // With thumb null, optElement writes nothing for it. The output is then just url and token
        // (plus message if set), and the parsed copy keeps thumb null.
        xml.optElement(THUMB_ELEMENT, getThumb());
        xml.optElement(MESSAGE, getMessage());
        xml.closeElement(ELEMENT);
        return xml;
    }

    /**
     * Returns the ImageExtension found in the message, null if none was found.
     */
    public static ImageExtension from(Message message) {
        return (ImageExtension) message.getExtension(ELEMENT, NAMESPACE);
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
            ImageExtension imageExtension = new ImageExtension();
            boolean done = false;

            // Parsing starts on the image start tag at initialDepth. Every recognised child is
            // read by nextText, which stops on that child's end tag at initialDepth + 1. Child
            // order is free, an unknown child is ignored, and a repeated child overwrites the
            // earlier value.
            while(!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    switch (name) {
                        case URL_ELEMENT:
                            imageExtension.setUrl(parser.nextText());
                            break;
                        case TOKEN_ELEMENT:
                            imageExtension.setToken(parser.nextText());
                            break;

                        case THUMB_ELEMENT:
                            imageExtension.setThumb(parser.nextText());
                            break;
                        case MESSAGE:
                            imageExtension.setMessage(parser.nextText());
                            break;
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    // The image element's own end tag is the only one at initialDepth, so reaching
                    // it means every child has been consumed and the filled instance can be
                    // returned.
                    if (parser.getDepth() == initialDepth) {
                        done = true;
                    }
                }
            }
            return imageExtension;
        }
    }
}
