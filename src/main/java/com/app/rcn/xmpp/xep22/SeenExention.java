/*
 * Wraps a message id in a jabber:x:event x element with an empty displayed marker;
 * SendDisplayedMessage and SendDisplayedStatus attach it to their outgoing message.
 */
package com.app.rcn.xmpp.xep22;

import org.jivesoftware.smack.packet.ExtensionElement;

public class SeenExention implements ExtensionElement {
    private String id;
    public static final String NAMESPACE = "jabber:x:event";
    public static final String ELEMENT_NAME = "x";
    public SeenExention(String id) {
        this.id = id;
    }

    @Override
    public String toXML() {
        // Same shape as the BroadcastExention output; only the namespace differs.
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
