/*
 * Describes a shared document as a Smack extension named document in namespace jabber:document. It
 * holds a url, size, token, an accompanying message and a MIME type. toXML writes the five values
 * as child elements, and the nested Provider fills a new instance from those children by name.
 * from returns the instance attached to a received Message. Every value is sent and received as
 * plain text, with no checks on size or MIME type.
 */
package com.app.rcn.xmpp.extensions;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class DocumentExtension implements ExtensionElement {
    public static final String ELEMENT = "document";
    public static final String NAMESPACE = "jabber:document";
    private static final String URL_ELEMENT = "url";
    private static final String SIZE_ELEMENT = "size";
    private static final String TOKEN_ELEMENT = "token";
    private static final String MESSAGE = "message";
    private static final String MIME_TYPE_ELEMENT = "mimeType";

    private String url;

    private String token;

    private String message;

    private String size;

    private String mimeType;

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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public DocumentExtension() {
    }

    /**
     * The parameters run url, token, message, size, mimeType, which differs from the child order
     * in toXML. Each argument is stored by name, so only callers depend on this order.
     */
    public DocumentExtension(String url, String token, String message, String size, String mimeType) {
        this.url = url;
        this.token = token;
        this.message = message;
        this.size = size;
        this.mimeType = mimeType;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // Closes the start tag that the builder opened with the document name and xmlns, so the
        // five children that follow are nested inside it; closeElement then ends the element.
        xml.rightAngleBracket();
        xml.element(URL_ELEMENT, getUrl());
        xml.element(SIZE_ELEMENT, getSize());
        xml.element(TOKEN_ELEMENT, getToken());
        xml.element(MESSAGE, getMessage());
        xml.element(MIME_TYPE_ELEMENT, getMimeType());
        xml.closeElement(ELEMENT);
        return xml;
    }

    /**
     * Returns the DocumentExtension found in the message, null if none was found.
     */
    public static DocumentExtension from(Message message) {
        return (DocumentExtension) message.getExtension(ELEMENT, NAMESPACE);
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
            DocumentExtension DocumentExtension = new DocumentExtension();
            boolean done = false;

            // Parsing starts on the document start tag at initialDepth. Each recognised child is
            // read with nextText, which stops on that child's end tag, one level deeper. Unknown
            // children are skipped. A missing child leaves its field null, and a repeated one
            // keeps the last value.
            while(!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    switch (name) {
                        case URL_ELEMENT:
                            DocumentExtension.setUrl(parser.nextText());
                            break;
                        case SIZE_ELEMENT:
                            DocumentExtension.setSize(parser.nextText());
                            break;
                        case TOKEN_ELEMENT:
                            DocumentExtension.setToken(parser.nextText());
                            break;
                        // nextText returns the message as one string, with XML escapes resolved,
                        // so text the builder escaped on output reads back unchanged.
                        case MESSAGE:
                            DocumentExtension.setMessage(parser.nextText());
                            break;
                        case MIME_TYPE_ELEMENT:
                            DocumentExtension.setMimeType(parser.nextText());
                            break;
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    // Only the document element's own end tag is at initialDepth. For example,
                    // after the mimeType child, nextText leaves the parser on its end tag at
                    // initialDepth + 1, and the next event, the document end tag, sets done.
                    if (parser.getDepth() == initialDepth) {
                        done = true;
                    }
                }
            }
            return DocumentExtension;
        }
    }
}
