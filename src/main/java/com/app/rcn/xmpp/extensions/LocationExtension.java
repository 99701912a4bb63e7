/*
 * Carries a latitude, longitude and address as plain text inside a message stanza, as a location
 * element in the jabber:location namespace with one child element per field. toXML writes the
 * fields out, the nested Provider rebuilds an instance from that XML, and from pulls the parsed
 * instance back out of a received Message. The values stay strings throughout, and nothing here
 * checks that lat or lng hold numbers.
 */
package com.app.rcn.xmpp.extensions;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class LocationExtension implements ExtensionElement {

    public static final String ELEMENT = "location";
    public static final String NAMESPACE = "jabber:location";

    private static final String LAT_ELEMENT = "lat";
    private static final String LNG_ELEMENT = "lng";
    private static final String ADDRESS_ELEMENT = "address";

    /**
     * All three fields stay null until a setter, the three-argument constructor or the Provider
     * sets them.
     */
    private String lat;
    private String lng;
    private String address;

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public LocationExtension() {
    }

    public LocationExtension(String lat, String lng,
                             String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    @Override
    public CharSequence toXML() {
        // The builder opens the tag with this element's name and namespace, and rightAngleBracket
        // ends the start tag so children can follow. The output is <location
        // xmlns='jabber:location'><lat>…</lat><lng>…</lng><address>…</address></location>.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.element(LAT_ELEMENT, getLat());
        xml.element(LNG_ELEMENT, getLng());
        xml.element(ADDRESS_ELEMENT, getAddress());
        xml.closeElement(ELEMENT);
        return xml;
    }

    /**
     * Returns null when the message has no location/jabber:location extension. The cast holds only
     * when the stored extension is an instance of this class.
     */
    public static LocationExtension from(Message packet) {
        return (LocationExtension) packet.getExtension(ELEMENT, NAMESPACE);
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
            LocationExtension extension = new LocationExtension();
            java.lang.String name;
            boolean done = false;
            // The parser enters on the location start tag at initialDepth, so children sit one
            // level deeper. nextText leaves the parser on a child's end tag at that deeper depth,
            // so only the closing location tag ends the loop: with the element at depth 2, child
            // end tags come at depth 3 and the loop stops when the depth is 2.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                    switch (name) {
                        case LAT_ELEMENT:
                            extension.setLat(parser.nextText());
                            break;
                        case LNG_ELEMENT:
                            extension.setLng(parser.nextText());
                            break;
                        case ADDRESS_ELEMENT:
                            extension.setAddress(parser.nextText());
                            break;
                        // Unknown children are passed over, but a lat, lng or address nested
                        // inside one still matches by name. A repeated child overwrites the
                        // earlier value.
                        default:
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getDepth() == initialDepth) {
                        done = true;
                    }
                }
            }
            return extension;
        }
    }
}
