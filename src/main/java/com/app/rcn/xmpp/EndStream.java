/*
 * A Smack nonza whose element name is the closing stream tag with no namespace, so toXML yields
 * "</stream:stream>", ending the XMPP stream.
 */
package com.app.rcn.xmpp;

import org.jivesoftware.smack.packet.Nonza;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class EndStream implements Nonza {

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        return xml;
    }

    @Override
    public String getElementName() {
        return "/stream:stream";
    }

    @Override
    public String getNamespace() {
        return null;
    }
}
