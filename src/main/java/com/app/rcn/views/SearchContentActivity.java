package com.app.rcn.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.app.rcn.R;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.views.adapter.SearchedItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the chat that shared or forwarded content goes to ("from": "share" with "data" and "type",
 * "forward" with the text in "data", "forward_image" with "fileDTO", "encryptFileDTO" and
 * "fileId"): the friends and groups whose names have the search words. The chosen chat opens with
 * these extras and sends the content.
 */
public class SearchContentActivity extends BaseActivity implements SearchedItemAdapter.Selected {

    private final List<SearchedItem> items = new ArrayList<>();
    private SearchedItemAdapter adapter;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_content);
        adapter = new SearchedItemAdapter(this, items, getIntent().getStringExtra("from"));
        ((ListView) findViewById(R.id.listView_searched)).setAdapter(adapter);
        ((EditText) findViewById(R.id.editText_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
        search("");
    }

    private void search(String words) {
        items.clear();
        for (DBRavnUser user : DBRavnUser.ravnUserSearch(words)) {
            items.add(new SearchedItem(user));
        }
        for (DBGroupInfo group : DBGroupInfo.ravnGroupSearch(words)) {
            items.add(new SearchedItem(group));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void selected(String id, boolean isGroup) {
        Intent chat = new Intent(this, isGroup ? GroupChatActivity.class : ChatActivity.class);
        chat.putExtras(getIntent());
        chat.putExtra("active_chat_with", id);
        if (isGroup) {
            chat.putExtra("groupId", id);
        }
        startActivity(chat);
        finish();
    }
}
