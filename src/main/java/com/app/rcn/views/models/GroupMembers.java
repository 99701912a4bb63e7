package com.app.rcn.views.models;

/**
 * A member of a group as the server lists it: the member's user name and affiliation code.
 */
public class GroupMembers {

    private String member;
    private String affiliation;

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }
}
