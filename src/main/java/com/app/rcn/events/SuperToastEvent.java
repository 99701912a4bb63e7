/*
 * Mutable event payload that carries a user name and whether it refers to a group. Both values are
 * set in the constructor and can be changed later through the setters.
 */
package com.app.rcn.events;

public class SuperToastEvent {

    private String user;
    private boolean isGroup;

    public SuperToastEvent(String user, boolean isGroup) {
        this.user = user;
        this.isGroup = isGroup;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }
}
