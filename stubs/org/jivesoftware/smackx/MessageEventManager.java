// Stand-in for the Smack 3 XEP-0022 MessageEventManager: one per process; makes incoming jabber:x:event elements parse as MessageEvent and keeps the notification listener.
package org.jivesoftware.smackx;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.jivesoftware.smackx.provider.MessageEventProvider;

/**
 * The caller reads the MessageEvent of each message itself (Message.getExtension) and calls its
 * listener methods; the manager does not listen on a connection, so no event reaches the listener
 * twice.
 */
public class MessageEventManager {

    private static final MessageEventManager INSTANCE = new MessageEventManager();

    static {
        ProviderManager.addExtensionProvider(MessageEvent.ELEMENT, MessageEvent.NAMESPACE, new MessageEventProvider());
    }

    private MessageEventNotificationListener notificationListener;

    private MessageEventManager() {
    }

    public static MessageEventManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setMessageEventNotificationListener(MessageEventNotificationListener listener) {
        notificationListener = listener;
    }
}
