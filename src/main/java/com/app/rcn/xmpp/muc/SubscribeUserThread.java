/*
 * Runs a group-join request for one group on its own thread and reports the outcome to a
 * SubscribeListener. run() calls APIHandler.groupJoin with the app's own user id. The response is
 * parsed as JSON, and its status field chooses between the success and failure callbacks.
 */
package com.app.rcn.xmpp.muc;

import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeUserThread extends Thread {

    private String groupId;
    private SubscribeListener subscribeListener;
    private XMPPConnection xmppConnection;
    private boolean isStaticGroup;

    public SubscribeUserThread(SubscribeListener subscribeListener, XMPPConnection xmppConnection, String groupId, boolean isStaticGroup) {
        // The thread is named after the group id.
        super(groupId);
        this.subscribeListener = subscribeListener;
        this.xmppConnection = xmppConnection;
        this.groupId = groupId;
        this.isStaticGroup = isStaticGroup;
    }

    public String getGroupId() {
        return groupId;
    }

    private SubscribeListener getSubscribeListener() {
        return subscribeListener;
    }

    @Override
    public void run() {
        // The thread was built without a Runnable target, so Thread.run does nothing here.
        super.run();
        joinGroupAPI(getGroupId());

    }

    private void joinGroupAPI(String groupId) {
        APIHandler.shared().groupJoin(AppController.getInstance(), groupId, AppController.getInstance().getMyUserId(), new APIListener() {

            @Override
            public void success(final Object data) {
                Utils.showDebugLog(getClass() + ": response: " + data);
                try {
                    JSONObject jsonObject = new JSONObject(data.toString());
                    int status = jsonObject.getInt("status");
                    // Only status 1 notifies, and it calls the no-argument subscribed(), not
                    // subscribed(groupId). Any other status reports a failure; a body that is not
                    // valid JSON produces no callback.
                    if (status == 1) {
                        getSubscribeListener().subscribed();
                    } else if (getSubscribeListener() != null) {
                        getSubscribeListener().subscribeFailed(data.toString());
                    }

                } catch (JSONException e) {
                }
            }

            @Override
            public void failure(final Object data) {
                // Any failure forwards the raw data text; with no listener the result is dropped.
                if (getSubscribeListener() != null) {
                    (getSubscribeListener()).subscribeFailed(data.toString());
                }
            }
        });
    }
}
