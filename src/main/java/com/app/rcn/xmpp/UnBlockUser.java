/*
 * A Runnable that unblocks a JID. It goes through every privacy list stored on the server, deletes
 * each item whose value equals that JID, and saves each changed list through Smack's
 * PrivacyListManager.
 */
package com.app.rcn.xmpp;

import android.content.Context;

import com.app.rcn.utils.Utils;

import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

public class UnBlockUser implements Runnable {
    private Context context;
    private String jid;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public UnBlockUser(Context context, String jid) {
        setJid(jid);
        setContext(context);
    }

    @Override
    public void run() {
        try {
            // The returned instance is ignored; the static xmppTcpConnection is read right after
            // this call.
            SmackConnection.getInstance(getContext());
            PrivacyListManager privacyManager = PrivacyListManager.getInstanceFor(SmackConnection.xmppTcpConnection);
            for (PrivacyList privacyList : privacyManager.getPrivacyLists()) {
                List<PrivacyItem> privacyItems = privacyList.getItems();
                for (Iterator<PrivacyItem> iter = privacyItems.iterator(); iter.hasNext(); ) {
                    PrivacyItem privacyItem = iter.next();
                    // If an item's value is null, this call throws a NullPointerException, which
                    // the catch below does not handle.
                    if (privacyItem.getValue().equals(getJid())) {
                        iter.remove();
                        // If the removal leaves the list empty, an allowing JID item for the same
                        // JID is added with order 1 (size 0 plus 1). The list is saved, and the
                        // scan of that list stops.
                        if (privacyItems.size() == 0) {
                            privacyItems.add(new PrivacyItem(PrivacyItem.Type.jid, getJid(), true, privacyItems.size() + 1));
                            privacyManager.updatePrivacyList(privacyList.getName(), privacyItems);
                            break;
                        } else {
                            // A non-empty list is saved after each matching removal, so a list
                            // with several matches is updated several times.
                            privacyManager.updatePrivacyList(privacyList.getName(), privacyItems);
                        }
                    }
                }
            }
        } catch (XMPPException | InterruptedException | SmackException.NotConnectedException | SmackException.NoResponseException e) {
            Utils.reportException(e);
        }
    }
}
