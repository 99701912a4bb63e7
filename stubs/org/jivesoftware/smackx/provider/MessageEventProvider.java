// Stand-in for the Smack 3 XEP-0022 MessageEventProvider: parses an incoming jabber:x:event element into a MessageEvent.
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class MessageEventProvider extends ExtensionElementProvider<MessageEvent> {

    @Override
    public MessageEvent parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        MessageEvent event = new MessageEvent();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // Only composing, delivered, displayed and id are read here, so an offline child
                // is skipped, while Smack's own provider marks the event offline.
                switch (parser.getName()) {
                    case "composing":
                        event.setComposing(true);
                        break;
                    case "delivered":
                        event.setDelivered(true);
                        break;
                    case "displayed":
                        event.setDisplayed(true);
                        break;
                    case "id":
                        event.setPacketID(parser.nextText());
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return event;
            }
        }
    }
}
