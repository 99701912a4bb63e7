/*
 * Integer codes 1 to 8, one distinct value for each connection state.
 */
package com.app.rcn.xmpp;

public interface ConnectionStates {
    int CONNECTED = 1;
    int DISCONNECTED = 2;
    int AUTHENTICATED = 3;
    int CLOSED = 4;
    int RECONNECTING = 5;
    int RECONNECTED = 6;
    int RECONNECTION_FAILED = 7;
    int CLOSED_ERROR = 8;
}
