package com.app.rcn.events;

/**
 * Posted when the XMPP connection changes state; event is the state's code.
 */
public class ConnectionEvent {

    private final int event;

    public ConnectionEvent(int event) {
        this.event = event;
    }
}
