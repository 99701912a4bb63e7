package com.app.rcn.dataModel;

/**
 * One roster item as the server lists it, read by Gson: the friend's jid, the subscription
 * ("both", "to", "from" or "none") and the pending ask ("out", "in" or "none").
 */
public class FriendModel {

    private String jid;
    private String subscription;
    private String ask;

    public String getJid() {
        return jid;
    }

    public String getSubscription() {
        return subscription;
    }

    public String getAsk() {
        return ask;
    }
}
