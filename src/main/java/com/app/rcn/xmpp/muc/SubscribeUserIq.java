/*
 * Builds an IQ whose query child, in the jabber:iq:muclightext namespace, carries the group id as
 * a room element and a fixed subscription value of subscribe. The constructor is package-private,
 * so only code in this package creates it.
 */
package com.app.rcn.xmpp.muc;

import org.jivesoftware.smack.packet.IQ;

public class SubscribeUserIq extends IQ {

    public static final String ELEMENT = "query"; //ext. name
    public static final String NAMESPACE = "jabber:iq:muclightext"; //ext. namespace

    private static final String ROOM = "room"; //sub element

    private String groupId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    SubscribeUserIq(String groupId) {

        super(ELEMENT,NAMESPACE);
        setGroupId(groupId);

    }



    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder iq) {
        iq.rightAngleBracket();
        iq.element(ROOM, getGroupId());
        iq.element("subscription","subscribe");

        return iq;
    }

}
