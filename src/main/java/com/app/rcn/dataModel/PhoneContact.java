package com.app.rcn.dataModel;

/**
 * A contact of the phone's address book, shown by its name.
 */
public class PhoneContact {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
