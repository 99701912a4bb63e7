/*
 * Carries three text values (an id, a text and an encryption flag) as a Smack message extension
 * named aesencryption in namespace jabber:AES. toXML writes each value as a child element. The
 * nested Provider reads those children back into a fresh instance, and from looks the instance up
 * on a received Message. Only the values travel: nothing in this class encrypts or decrypts them.
 */
package com.app.rcn.xmpp.extensions;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class AESExtension implements ExtensionElement {
    public static final String ELEMENT = "aesencryption";
    public static final String NAMESPACE = "jabber:AES";
    public static final String ID = "id";
    public static final String TEXT = "text";
    public static final String IS_ENCRYPTION_ON = "isEncryptionOn";
    private String id;
    private String text;
    /**
     * The flag is held as a string, not a boolean, and is written and read back as the same text
     * without being interpreted.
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

    public AESExtension() {
    }

    public AESExtension(String id, String text, String isencryptionOn) {
        this.id = id;
        this.text = text;
        this.isEncryptionOn = isencryptionOn;
    }

    @Override
    public CharSequence toXML() {
        // The builder opens the aesencryption element with its xmlns namespace. rightAngleBracket
        // then ends the start tag so the children can follow, and closeElement must come last to
        // write the matching end tag.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.element(ID, getId());
        xml.element(TEXT, getText());
        xml.element(IS_ENCRYPTION_ON, isEncryptionOn());
        xml.closeElement(ELEMENT);
        return xml;
    }

    /**
     * Returns the AESExtension found in the message, null if none was found.
     */
    public static AESExtension from(Message message) {
        // The lookup needs both the element name and the namespace to match. A Message carrying an
        // aesencryption element under another namespace yields null here.
        return (AESExtension) message.getExtension(ELEMENT, NAMESPACE);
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
            AESExtension aespacket = new AESExtension();
            boolean done = false;

            // Parsing starts on the aesencryption start tag at initialDepth. Each child start tag
            // is read with nextText, which leaves the parser on that child's end tag at
            // initialDepth + 1, so only the outer end tag stops the loop. An unknown child is
            // skipped, a missing one leaves its field null, and a repeated one keeps the last
            // value read.
            while(!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    switch (name) {
                        case ID:
                            aespacket.setId(parser.nextText());
                            break;
                        case TEXT:
                            aespacket.setText(parser.nextText());
                            break;
                        case IS_ENCRYPTION_ON:
                            aespacket.setEncryptionOn(parser.nextText());
                            break;
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getDepth() == initialDepth) {
                        done = true;
                    }
                }
            }
            return aespacket;
        }
    }
}
