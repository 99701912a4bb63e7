/*
 * Wraps a message id in an x element of the jabber:x:broadcast namespace with an empty displayed
 * marker, ready to attach to a Smack message.
 */
package com.app.rcn.xmpp.xep22;

import org.jivesoftware.smack.packet.ExtensionElement;

public class BroadcastExention implements ExtensionElement {
    private String id;
    public static final String NAMESPACE = "jabber:x:broadcast";
    public static final String ELEMENT_NAME = "x";
    public BroadcastExention(String id) {
        this.id = id;
    }

    @Override
    public String toXML() {
        // The id is concatenated as-is, so a null id becomes the text null inside the id element.
        return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "'><displayed/><id>" + this.id
                + "</id></" + ELEMENT_NAME + ">";
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
}
