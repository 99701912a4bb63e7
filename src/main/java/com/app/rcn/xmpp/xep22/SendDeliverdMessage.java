/*
 * Sends a delivered event for one received message back to its sender over SmackConnection's
 * static connection. It registers a stream-management acknowledgement listener keyed on the
 * outgoing stanza id, then saves the pair of original message id and outgoing stanza id in
 * DBMessageAck. The listener itself comes from the SmackConnection instance and is prepared by
 * setupDeliveredServerAcks.
 */
package com.app.rcn.xmpp.xep22;

import com.app.rcn.database.DBMessageAck;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;

import org.jivesoftware.smack.packet.Message;

public class SendDeliverdMessage {
    private String messageId;
    private String sender;

    /** constructor to initiate required instances*/
    public SendDeliverdMessage(String messageId, String sender){
        this.messageId = messageId;
        this.sender = sender;
    }

    /** this method crates Delivered packet and send as message to xmpp server*/
    public void sendMessage(){
        Message message = new Message();
        // The outgoing stanza id is the current time in milliseconds as a decimal string;
        // DBMessageAck later stores it next to messageId.
        message.setStanzaId(System.currentTimeMillis() + "");
        message.setTo(sender);
        message.addExtension(new DeliveredExention(messageId));


        try
        {

            SmackConnection smackConnection = SmackConnection.
                    getInstance(AppController.getInstance());

            if (SmackConnection.xmppTcpConnection != null)
            {
                smackConnection.setupDeliveredServerAcks();
                // Registered before sendStanza, so an acknowledgement arriving right after the
                // send still finds a listener for this id.
                SmackConnection.xmppTcpConnection.addStanzaIdAcknowledgedListener(message.getStanzaId(), smackConnection.ackDeliveredStanzaListener);

                if (SmackConnection.xmppTcpConnection.isAuthenticated())
                {
                    SmackConnection.xmppTcpConnection.sendStanza(message);
                }

            }
            // This sits outside the null check, so the row is written even when no connection
            // exists. Any exception thrown earlier skips it.
            new DBMessageAck(messageId,message.getStanzaId()).save();
        }
        catch (Exception e)
        {
            Utils.reportException(e);
        }
    }

}
