/*
 * Produces a fixed XML fragment: a jabber:x:event x element holding empty displayed and delivered
 * elements, followed by a request element in urn:xmpp:receipts.
 */
package com.app.rcn.xmpp.xep22;

import org.jivesoftware.smack.packet.ExtensionElement;

public class RequestExention implements ExtensionElement {
    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT_NAME = "request";
    public RequestExention(String id) {

    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        // The output is two sibling elements, while getElementName and getNamespace describe only
        // the second one.
        return "<x xmlns='jabber:x:event'><displayed/><delivered/></x><request xmlns='urn:xmpp:receipts'/>";
    }
}
