/*
 * Immutable event payload carrying one count, fixed at construction.
 */
package com.app.rcn.events;

public class UpdateChatSelectedEvent {

    private final int count;

    public UpdateChatSelectedEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
