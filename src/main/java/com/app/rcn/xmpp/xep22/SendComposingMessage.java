package com.app.rcn.xmpp.xep22;

import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;

import org.jivesoftware.smack.packet.Message;

/** this class is for send composing userChatStatus notification to server.*/
public class SendComposingMessage {
    private String messageId;
    private String sender;

    /** constructor to initiate required instances*/
    public SendComposingMessage(String messageId, String sender){
        this.messageId = messageId;
        this.sender = sender;
    }

    /** this method crates Composing packet and send as message to xmpp server*/
    public void sendMessage(){
        Message message = new Message();
        // Stanza id is the current time in milliseconds, so two sends in the same millisecond
        // share an id.
        message.setStanzaId(System.currentTimeMillis() + "");
        message.setTo(sender);

        message.addExtension(new ComposingExention(messageId));

        try
        {
            // Called before the static connection field is read below; its return value is not
            // needed here.
            SmackConnection.getInstance(AppController.getInstance());

            // Without a connection or login the composing notice is dropped, not queued.
            if (SmackConnection.xmppTcpConnection != null && SmackConnection.xmppTcpConnection.isAuthenticated())
            {
                SmackConnection.xmppTcpConnection.sendStanza(message);
            }
        }
        catch (Exception e)
        {
            Utils.reportException(e);
        }
    }
}
