/*
 * Sends a displayed event for one message back to its sender through SmackConnection's static
 * connection. It first prepares and registers the displayed-ack listener for the outgoing stanza
 * id, sends only when authenticated, and finally links the original message id to that stanza id
 * in DBMessageAck. The listener is held as ackDisplayedStanzaListener on the SmackConnection
 * instance.
 */
package com.app.rcn.xmpp.xep22;

import com.app.rcn.database.DBMessageAck;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;

import org.jivesoftware.smack.packet.Message;

/** this class is for send seen/displayed userChatStatus notification to server.*/
public class SendDisplayedMessage {

    private String messageId;
    private String sender;

    /** constructor to initiate required instances*/
    public SendDisplayedMessage(String messageId, String sender){
        this.messageId = messageId;
        this.sender = sender;
    }

    /** this method crates seen packet and send as message to xmpp server*/
    public void sendMessage(){
        Message message = new Message();
        // The stanza id is a millisecond timestamp string, and the same value becomes the key of
        // the acknowledgement listener and of the DBMessageAck row.
        message.setStanzaId(System.currentTimeMillis() + "");
        message.setTo(sender);

        message.addExtension(new SeenExention(messageId));

        try
        {

            SmackConnection smackConnection = SmackConnection.
                    getInstance(AppController.getInstance());

            // With no connection, nothing is registered or sent, but the DBMessageAck row is still
            // saved.
            if (SmackConnection.xmppTcpConnection != null)
            {
                smackConnection.setupDisplayedServerAcks();
                // setupDisplayedServerAcks runs first because the listener field is read on this
                // line.
                SmackConnection.xmppTcpConnection.addStanzaIdAcknowledgedListener(message.getStanzaId(), smackConnection.ackDisplayedStanzaListener);

                if (SmackConnection.xmppTcpConnection.isAuthenticated())
                {
                    SmackConnection.xmppTcpConnection.sendStanza(message);
                }

            }
            // An exception from registration or sending jumps to the catch block and leaves no
            // DBMessageAck row.
            new DBMessageAck(messageId,message.getStanzaId()).save();
        }
        catch (Exception e)
        {
            Utils.reportException(e);
        }
    }

}
