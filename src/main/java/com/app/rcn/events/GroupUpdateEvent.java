package com.app.rcn.events;

/**
 * Posted when a group's picture changes: url is the local path of the new image. The callers pass
 * "" as the second argument, and no subscriber reads it, so it is not kept.
 */
public class GroupUpdateEvent {

    private final String url;

    public GroupUpdateEvent(String url, String extra) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
