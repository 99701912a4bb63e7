package com.app.rcn.views;

import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBRavnUser;

/**
 * Picks the chats that shared or forwarded content goes to. Only what other classes name is here so
 * far.
 */
public class SearchContentActivity extends BaseActivity {

    /**
     * One search result: a user or a group; the other one is null.
     */
    public static class SearchedItem {
        private DBRavnUser ravnUser;
        private DBGroupInfo ravnGroup;

        public SearchedItem(DBRavnUser ravnUser) {
            this.ravnUser = ravnUser;
        }

        public SearchedItem(DBGroupInfo ravnGroup) {
            this.ravnGroup = ravnGroup;
        }

        public DBRavnUser getRavnUser() {
            return ravnUser;
        }

        public DBGroupInfo getRavnGroup() {
            return ravnGroup;
        }
    }
}
