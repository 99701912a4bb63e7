package com.app.rcn.views;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;

import com.app.rcn.R;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.views.adapter.SearchedItemAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the chat that shared or forwarded content goes to ("from": "share" with "data" and "type",
 * "forward" with the text in "data", "forward_image" with "fileDTO", "encryptFileDTO" and
 * "fileId"): the friends and groups whose names have the search words. The chosen chat opens with
 * these extras and sends the content; an image goes as a plain copy, its path in "data".
 */
public class SearchContentActivity extends BaseActivity implements SearchedItemAdapter.Selected {
    private static final String TAG = SearchContentActivity.class.getSimpleName();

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
        String image = imageToSend();
        if (image != null) {
            chat.putExtra("data", image).putExtra("type", "image/*");
        }
        chat.putExtra("active_chat_with", id);
        if (isGroup) {
            chat.putExtra("groupId", id);
        }
        startActivity(chat);
        finish();
    }

    /**
     * A plain copy of the image to send, in the cache, named .gif for a GIF: a forwarded one
     * decrypted (from where ViewImageActivity shows it), one shared from another app read from its
     * address. Null for a text, or when the image can't be read.
     */
    private String imageToSend() {
        String from = getIntent().getStringExtra("from");
        String type = getIntent().getStringExtra("type");
        DBFile file = (DBFile) getIntent().getSerializableExtra("fileDTO");
        boolean gif = "image/gif".equals(type) || (file != null && "gif".equals(file.getMimeType()));
        String target = new File(getCacheDir(), FileUtils.getImageFileName(gif ? "gif" : "jpg")).getAbsolutePath();
        if ("forward_image".equals(from)) {
            DBFileEncrypt encrypted = (DBFileEncrypt) getIntent().getSerializableExtra("encryptFileDTO");
            String path = encrypted != null ? encrypted.getEncryptedFilePath() : file != null ? file.getName() : null;
            return path == null ? null : DecryptFiles.decrypt(path, getString(R.string.kms_cmk_id), target);
        }
        if ("share".equals(from) && type != null && type.startsWith("image/")) {
            try (InputStream in = openShared(Uri.parse(getIntent().getStringExtra("data")))) {
                org.apache.commons.io.FileUtils.copyInputStreamToFile(in, new File(target));
                return target;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "shared image unreadable", e);
            }
        }
        return null;
    }

    /**
     * Opens an address shared from another app; one in this app's own storage or provider is not read.
     */
    private InputStream openShared(Uri uri) throws IOException {
        if ("file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null) {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            if (new File(uri.getPath()).getCanonicalPath().startsWith(dataDir)) {
                throw new IOException("not a shared address");
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme()) && uri.getAuthority() != null) {
            ProviderInfo provider = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            if (provider != null && getPackageName().equals(provider.packageName)) {
                throw new IOException("not a shared address");
            }
        }
        return getContentResolver().openInputStream(uri);
    }
}
