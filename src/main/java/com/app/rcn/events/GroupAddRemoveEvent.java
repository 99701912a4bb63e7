package com.app.rcn.events;

/**
 * Posted when this user is added to (added true) or removed from a group.
 */
public class GroupAddRemoveEvent {

    private final boolean added;
    private final String groupId;

    public GroupAddRemoveEvent(boolean added, String groupId) {
        this.added = added;
        this.groupId = groupId;
    }

    public boolean isAdded() {
        return added;
    }

    public String getGroupId() {
        return groupId;
    }
}
