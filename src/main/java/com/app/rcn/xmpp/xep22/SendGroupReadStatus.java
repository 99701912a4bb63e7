/*
 * Sends a group delivery status for one message through the shared SmackConnection, then marks
 * that message seen locally through DBMessage.
 */
package com.app.rcn.xmpp.xep22;

import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;

public class SendGroupReadStatus {
    private String messageId;
    private String groupName;
    private String groupId;

    public SendGroupReadStatus(String messageId, String groupName, String groupId){
        this.messageId = messageId;
        this.groupName = groupName;
        this.groupId = groupId;
    }

    public void sendMessage(){
        try{
            SmackConnection smackConnection = SmackConnection.
                    getInstance(AppController.getInstance());
            // The status code 6 and a millisecond timestamp string are passed through unchanged to
            // sendGroupChatDeliveryStatus.
            smackConnection.sendGroupChatDeliveryStatus(groupName,groupId,6,messageId,System.currentTimeMillis()+"");
            // Runs only if the send call returned without throwing, so a failed send leaves the
            // local seen status untouched by this call.
            DBMessage.updateSeenStatus(messageId);
        }
        catch (Exception e){
            Utils.reportException(e);
        }
    }
}
