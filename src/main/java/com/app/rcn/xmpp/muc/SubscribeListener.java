/*
 * Callback contract for group subscription results: success with or without a group id, or failure
 * with an error text.
 */
package com.app.rcn.xmpp.muc;

public interface SubscribeListener {
    public void subscribed(String gid);

    public void subscribed();

    public void subscribeFailed(String error);
}
