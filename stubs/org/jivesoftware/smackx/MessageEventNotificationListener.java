// Stand-in for the Smack 3 XEP-0022 MessageEventNotificationListener: the message events a contact reports about a message sent to it.
package org.jivesoftware.smackx;

public interface MessageEventNotificationListener {

    void deliveredNotification(String from, String packetID);

    void displayedNotification(String from, String packetID);

    void composingNotification(String from, String packetID);

    void offlineNotification(String from, String packetID);

    void cancelledNotification(String from, String packetID);
}
