/*
 * Blocks one jid through XMPP privacy lists when run. It reads every privacy list on the server
 * and merges their items into one list, renumbering orders from 1 and leaving out items whose
 * value equals the jid. It then appends a deny rule for the jid and stores the result as "new
 * list", made both active and default. Failures go to Utils.reportException and are not rethrown.
 */
package com.app.rcn.xmpp;

import android.content.Context;

import com.app.rcn.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

public class BlockUser implements Runnable {

    private String jid;
    private Context context;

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

    public BlockUser(Context context,String jid) {
        this.setJid(jid);
        this.setContext(context);
    }

    @Override
    public void run() {
        try {
            // Called before the static xmppTcpConnection field is read; its return value is
            // unused.
            SmackConnection.getInstance(getContext());
            PrivacyListManager privacyListManager =
                    PrivacyListManager.getInstanceFor(SmackConnection.xmppTcpConnection);


            List<PrivacyItem> items = new ArrayList<PrivacyItem>();
            List<PrivacyList> collection = privacyListManager.getPrivacyLists();


            // Collect every existing item except those already targeting this jid
            Iterator<PrivacyList> iterator= collection.iterator();
            while(iterator.hasNext()) {
                PrivacyList pi = iterator.next();
                List<PrivacyItem> ppi =  pi.getItems();
                for(PrivacyItem pitem : ppi){

                    // Valueless items are kept; dropping earlier rules for this jid leaves the new
                    // deny rule as the only one for it.
                    if(pitem.getValue() == null || !pitem.getValue().equals(getJid())){
                        // Orders follow iteration order: with two kept items they become 1 and 2,
                        // and the deny rule below gets 3.
                        items.add(withOrder(pitem, items.size() + 1));
                    }

                }
            }

            PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid, getJid(), false, items.size() + 1);
            items.add(item);
            String newList = "new list";
            privacyListManager.updatePrivacyList(newList, items);
            privacyListManager.setActiveListName(newList);
            privacyListManager.setDefaultListName(newList);
            privacyListManager.getDefaultList();
            privacyListManager.getActiveList();
        } catch (XMPPException | SmackException.NotConnectedException | InterruptedException | SmackException.NoResponseException e) {
            Utils.reportException(e);
        }
    }

    /**
     * The order is given only through the constructor here, so the copy carries over the type,
     * value, allow flag and all four stanza filters.
     */
    private static PrivacyItem withOrder(PrivacyItem source, int order) {
        PrivacyItem copy = new PrivacyItem(source.getType(), source.getValue(), source.isAllow(), order);
        copy.setFilterIQ(source.isFilterIQ());
        copy.setFilterMessage(source.isFilterMessage());
        copy.setFilterPresenceIn(source.isFilterPresenceIn());
        copy.setFilterPresenceOut(source.isFilterPresenceOut());
        return copy;
    }
}
