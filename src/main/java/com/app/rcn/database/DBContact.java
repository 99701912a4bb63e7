package com.app.rcn.database;

import com.orm.SugarRecord;

/**
 * Sugar ORM record in table DB_CONTACT: a contact of the phone's address book. PHONE_NUMBERS holds
 * its numbers, digits only, separated by commas.
 */
public class DBContact extends SugarRecord {

    private String name;
    private String phoneNumbers;

    public DBContact() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumbers(String phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public static void deleteRecords() {
        executeQuery("DELETE FROM DB_CONTACT");
    }
}
