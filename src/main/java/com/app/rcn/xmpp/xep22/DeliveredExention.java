/*
 * Wraps a message id in a jabber:x:event x element with an empty delivered marker;
 * SendDeliverdMessage attaches it to the message it sends back to the sender.
 */
package com.app.rcn.xmpp.xep22;

import org.jivesoftware.smack.packet.ExtensionElement;

public class DeliveredExention implements ExtensionElement {
    private String id;
    public static final String NAMESPACE = "jabber:x:event";
    public static final String ELEMENT_NAME = "x";
    public DeliveredExention(String id) {
        this.id = id;
    }

    @Override
    public String toXML() {
        // For id abc the output is <x xmlns='jabber:x:event'><delivered/><id>abc</id></x>.
        return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "'><delivered/><id>" + this.id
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
