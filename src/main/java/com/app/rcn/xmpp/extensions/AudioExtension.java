/*
 * Describes an audio attachment (url, size, token and duration) as a Smack message extension named
 * audio in namespace jabber:audio. toXML writes the four values as child elements in the order
 * url, size, token, duration. The nested Provider rebuilds an instance from those children by
 * name, and from fetches it from a received Message. Every value stays a string, so size and
 * duration are never parsed as numbers here.
 */
package com.app.rcn.xmpp.extensions;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class AudioExtension implements ExtensionElement {
    public static final String ELEMENT = "audio";
    public static final String NAMESPACE = "jabber:audio";
    private static final String URL_ELEMENT = "url";
    private static final String SIZE_ELEMENT = "size";
    private static final String TOKEN_ELEMENT = "token";
    private static final String DURATION = "duration";
    private String url;

    private String token;

    private String size;

    private String duration;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public AudioExtension() {
    }

    public AudioExtension(String url, String token, String thumb, String size, String duration) {
        this.url = url;
        this.token = token;
        this.size = size;
        this.duration = duration;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // Ends the start tag opened by the builder so the four children can be appended inside it;
        // closeElement then writes the matching audio end tag.
        xml.rightAngleBracket();
        xml.element(URL_ELEMENT, getUrl());
        xml.element(SIZE_ELEMENT, getSize());
        xml.element(TOKEN_ELEMENT, getToken());
        xml.element(DURATION, getDuration());
        xml.closeElement(ELEMENT);
        return xml;
    }

    /**
     * Returns the AudioExtension found in the message, null if none was found.
     */
    public static AudioExtension from(Message message) {
        return (AudioExtension) message.getExtension(ELEMENT, NAMESPACE);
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
            AudioExtension AudioExtension = new AudioExtension();
            boolean done = false;

            // Children are dispatched by name, so their order in the input does not matter, even
            // though toXML writes a fixed order. Any child name outside the switch is ignored.
            // When a child appears twice, its second value overwrites the first.
            while(!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    switch (name) {
                        case URL_ELEMENT:
                            // nextText returns the child's text and moves the parser onto that
                            // child's end tag, so the next call to next starts after it.
                            AudioExtension.setUrl(parser.nextText());
                            break;
                        case SIZE_ELEMENT:
                            AudioExtension.setSize(parser.nextText());
                            break;
                        case TOKEN_ELEMENT:
                            AudioExtension.setToken(parser.nextText());
                            break;
                        case DURATION:
                            AudioExtension.setDuration(parser.nextText());
                            break;
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    // A child's end tag sits at depth initialDepth + 1, so only the audio
                    // element's own end tag, at initialDepth, finishes parsing. For example, with
                    // audio holding only a url child, nextText consumes the url end tag, and the
                    // following END_TAG at initialDepth sets done.
                    if (parser.getDepth() == initialDepth) {
                        done = true;
                    }
                }
            }
            return AudioExtension;
        }
    }
}
