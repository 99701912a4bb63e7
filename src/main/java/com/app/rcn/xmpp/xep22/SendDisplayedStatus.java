/*
 * Same displayed-event send as SendDisplayedMessage, but as a Thread whose run performs the send,
 * and with the DBMessageAck row written before any connection work. Because the save comes first,
 * a failed save skips the whole send, while a missing connection still leaves the saved row.
 */
package com.app.rcn.xmpp.xep22;

import com.app.rcn.database.DBMessageAck;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;

import org.jivesoftware.smack.packet.Message;

public class SendDisplayedStatus extends Thread {
    private String messageId;
    private String sender;

    public SendDisplayedStatus(String messageId, String sender){
        this.messageId = messageId;
        this.sender = sender;
    }

    public void sendMessage(){
        Message message = new Message();
        message.setStanzaId(System.currentTimeMillis() + "");
        message.setTo(sender);

        message.addExtension(new SeenExention(messageId));

        try
        {

            // Saved before the send: the server's ack can arrive before sendStanza returns.
            new DBMessageAck(messageId,message.getStanzaId()).save();
            SmackConnection smackConnection = SmackConnection.
                    getInstance(AppController.getInstance());

            // When the static connection is null, the method ends having only saved the ack row.
            if (SmackConnection.xmppTcpConnection != null)
            {
                smackConnection.setupDisplayedServerAcks();
                // The listener is keyed by the timestamp stanza id set above and added before
                // sendStanza.
                SmackConnection.xmppTcpConnection.addStanzaIdAcknowledgedListener(message.getStanzaId(), smackConnection.ackDisplayedStanzaListener);

                if (SmackConnection.xmppTcpConnection.isAuthenticated())
                {
                    SmackConnection.xmppTcpConnection.sendStanza(message);
                }

            }
        }
        catch (Exception e)
        {
            Utils.reportException(e);
        }
    }



    @Override
    public void run() {
        // start() performs the send on this new thread; calling sendMessage directly runs it on
        // the caller's thread.
        sendMessage();
    }
}
