/*
 * Wraps a message id in a jabber:x:event x element carrying an empty composing marker, ready to
 * attach to a message for the chat partner.
 */
package com.app.rcn.xmpp.xep22;

import org.jivesoftware.smack.packet.ExtensionElement;

public class ComposingExention implements ExtensionElement {
    private String id;
    public static final String NAMESPACE = "jabber:x:event";
    public static final String ELEMENT_NAME = "x";
    public ComposingExention(String id) {
        this.id = id;
    }

    @Override
    public String toXML() {
        // The id is concatenated as-is: a null id becomes the text null.
        return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "'><composing/><id>" + this.id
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
