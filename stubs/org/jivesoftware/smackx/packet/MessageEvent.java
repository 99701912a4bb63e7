// Stand-in for the Smack 3 XEP-0022 MessageEvent: the jabber:x:event extension of a message (composing, delivered, displayed, and the id of the message it is about).
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class MessageEvent implements ExtensionElement {

    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "jabber:x:event";

    private boolean composing;
    private boolean delivered;
    private boolean displayed;
    private String packetID;

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public boolean isComposing() {
        return composing;
    }

    public void setComposing(boolean composing) {
        this.composing = composing;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    /**
     * The id of the message this event is about; null in a request for events.
     */
    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.condEmptyElement(composing, "composing");
        xml.condEmptyElement(delivered, "delivered");
        xml.condEmptyElement(displayed, "displayed");
        xml.optElement("id", packetID);
        xml.closeElement(this);
        return xml;
    }
}
