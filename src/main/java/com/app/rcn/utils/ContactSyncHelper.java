/*
 * Rebuilds the local DBContact table from the device address book on a background thread.
 * syncContacts stores the context and listener on the shared singleton, cancels any task still
 * held and starts a new one. The task deletes all saved contacts, then walks every contact that
 * has a phone number, normalises its numbers and saves one DBContact per contact. On completion
 * the listener is notified on the main thread, and both context and listener are cleared.
 */
package com.app.rcn.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.app.rcn.database.DBContact;

import java.util.ArrayList;

public class ContactSyncHelper {

    private static ContactSyncHelper sharedInstance;
    private Context context;
    /**
     * Held so that a later sync can cancel it.
     */
    private SyncContactsTask syncContactsTask;
    private onContactSyncListener onContactSyncListener;

    private class SyncContactsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The table is emptied first, so afterwards it holds only contacts present on the
            // device now.
            DBContact.deleteAll(DBContact.class);

            ContentResolver cr = context.getContentResolver();
            Cursor contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);
            // Collects every number saved during this run, across all contacts, so a number shared
            // by two contacts is stored only under the first one met.
            ArrayList<String> existingContactNumbers = new ArrayList<>();

            if (contactCursor.moveToFirst()) {

                do {
                    String contactId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    // HAS_PHONE_NUMBER is read as a string and parsed; contacts with 0 get no
                    // DBContact at all.
                    boolean hasPhoneNumber = Integer.parseInt(contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0;
                    if (hasPhoneNumber) {
                        int displayName = contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        String name = contactCursor.getString(displayName);
                        DBContact dbContact = new DBContact();
                        dbContact.setName(name);
                        Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                        String phones = "";
                        while (phoneCursor.moveToNext()) {
                            // Strips every non-digit, so "+1 (555) 010-0199" becomes
                            // "15550100199".
                            String specialCharactersRemoved = phoneCursor.getString(
                                    phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^0-9]+", "");

                            // Drops leading zeros but keeps one digit when all are zeros: "00441"
                            // becomes "441" and "000" becomes "0". The lookahead forbids the match
                            // from reaching the end of the string.
                            String leadingZeroesRemoved = specialCharactersRemoved.replaceFirst("^0+(?!$)", "");
                            if (!existingContactNumbers.contains(leadingZeroesRemoved)) {

                                if ("".equals(phones)) {
                                    phones = leadingZeroesRemoved;
                                } else {
                                    // Numbers are joined with commas, e.g. "441,15550100199". A
                                    // contact whose numbers were all duplicates is still saved,
                                    // with an empty string.
                                    phones = phones + ',' + leadingZeroesRemoved;
                                }
                                existingContactNumbers.add(leadingZeroesRemoved);
                            }
                        }
                        dbContact.setPhoneNumbers(phones);
                        dbContact.save();
                        phoneCursor.close();
                    }
                } while (contactCursor.moveToNext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void dbContact) {
            super.onPostExecute(dbContact);
            // A task cancelled by a newer syncContacts gets onCancelled instead of onPostExecute,
            // so only a task that finishes uncancelled notifies and clears the fields.
            if (onContactSyncListener != null) {
                onContactSyncListener.onContactSync();
            }
            onContactSyncListener = null;
            context = null;
        }
    }

    public static ContactSyncHelper getSharedInstance() {

        if (sharedInstance == null) {
            sharedInstance = new ContactSyncHelper();
        }

        return sharedInstance;
    }

    /**
     * The context and listener are overwritten before the old task is cancelled, so the newest
     * caller's listener is the one a finishing task notifies.
     */
    public void syncContacts(Context context, onContactSyncListener listener) {
        this.context = context;
        this.onContactSyncListener = listener;
        if (syncContactsTask != null) {
            syncContactsTask.cancel(true);
        }

        syncContactsTask = new SyncContactsTask();
        syncContactsTask.execute();
    }


    public interface onContactSyncListener {
        void onContactSync();
    }
}
