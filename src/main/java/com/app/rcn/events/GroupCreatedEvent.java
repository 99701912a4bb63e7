package com.app.rcn.events;

/**
 * Posted when a group has been created.
 */
public class GroupCreatedEvent {

    private final String groupId;

    public GroupCreatedEvent(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
