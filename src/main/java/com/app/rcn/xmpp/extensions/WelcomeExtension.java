/*
 * Carries an id, a text and an encryption flag, all kept as strings, as a custom Smack extension
 * element on messages. toXML writes each non-null value as a child element inside
 * welcomeencryption under the jabber:welcome namespace. The nested Provider reads those children
 * back into a new instance. from() returns the instance a received Message already holds under the
 * same element and namespace.
 */
package com.app.rcn.xmpp.extensions;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class WelcomeExtension implements ExtensionElement {

    public static final String ELEMENT = "welcomeencryption";
    public static final String NAMESPACE = "jabber:welcome";
    public static final String ID = "id";
    public static final String TEXT = "text";
    /**
     * Name of the child element holding the encryption flag, which travels as text rather than as
     * an attribute.
     */
    public static final String IS_ENCRYPTION_ON = "isEncryptionOn";

    private String id;
    private String text;
    /**
     * Kept as a string, so the flag is whatever text was set or parsed; it is null when never set
     * or absent from the XML.
     */
    private String isEncryptionOn;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String isEncryptionOn() {
        return isEncryptionOn;
    }

    public void setEncryptionOn(String encryptionOn) {
        isEncryptionOn = encryptionOn;
    }

    public WelcomeExtension() {
    }

    public WelcomeExtension(String id, String text, String isEncryptionOn) {
        this.id = id;
        this.text = text;
        this.isEncryptionOn = isEncryptionOn;
    }

    @Override
    public CharSequence toXML() {
        // XmlStringBuilder(this) opens the element with its xmlns. optElement skips any null
        // value, so an instance with only text "hi" set yields <welcomeencryption
        // xmlns='jabber:welcome'><text>hi</text></welcomeencryption>.
        XmlStringBuilder buff = new XmlStringBuilder(this);
        buff.rightAngleBracket();
        buff.optElement(ID, getId());
        buff.optElement(TEXT, getText());
        buff.optElement(IS_ENCRYPTION_ON, isEncryptionOn());
        buff.closeElement(ELEMENT);
        return buff;
    }

    public static WelcomeExtension from(Message message) {
        // Returns null when the message has no such extension; the cast fails if a different type
        // is held under this element and namespace.
        return (WelcomeExtension) message.getExtension(ELEMENT, NAMESPACE);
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
            WelcomeExtension welcomeExtension = new WelcomeExtension();
            boolean done = false;
            while (!done) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        switch (parser.getName()) {
                            case ID:
                                welcomeExtension.setId(parser.nextText());
                                break;

                            case TEXT:
                                welcomeExtension.setText(parser.nextText());
                                break;
                            case IS_ENCRYPTION_ON:
                                welcomeExtension.setEncryptionOn(parser.nextText());
                                break;
                            default:
                                break;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Child end tags sit one level deeper, so only the outer closing tag ends
                        // the loop. E.g. starting at depth 1, </id> is at depth 2 and
                        // </welcomeencryption> at depth 1.
                        if (parser.getDepth() == initialDepth) {
                            done = true;
                        }
                        break;
                }
            }
            return welcomeExtension;
        }
    }
}
