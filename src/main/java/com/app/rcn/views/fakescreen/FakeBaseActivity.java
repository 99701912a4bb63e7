/*
 * Provides shared window and lifecycle behaviour for the news screens in this package. onCreate
 * clears FLAG_SECURE on the window. addTooltip shows a title tooltip once, tracked through
 * preferences, and onPause cleans up a stored TourGuide. Two helpers set the active user in
 * AppController and open a one-to-one or group chat for a key. onStop forwards to mHelper and,
 * when the whole app has gone to the background, asks AppController whether a fake-screen change
 * is pending and removes the previous one if so.
 */
package com.app.rcn.views.fakescreen;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.app.rcn.R;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.ChatActivity;
import com.app.rcn.views.GroupChatActivity;
import com.app.rcn.views.customview.HeaderTextView;

import tourguide.tourguide.TourGuide;

public class FakeBaseActivity extends BaseActivity {

    String TAG = getClass().getName();
    TourGuide mTourGuideHandler = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A mask of FLAG_SECURE with a value of 0 clears that bit, so the window is not marked
        // secure.
        getWindow().setFlags(0,
                WindowManager.LayoutParams.FLAG_SECURE);

    }

    /**
     * The preference is read first and the method returns early once it is set. Otherwise it shows
     * the tooltip and writes both "pref_finger_print_shown" and "pref_tooltip_shown" as true.
     * Because the key is shared, the tooltip appears on only one screen, across all subclasses.
     */
    protected void addTooltip() {
        boolean b = Prefs.getPreferenceValueBoolean(this, "pref_tooltip_shown");
        HeaderTextView tv = (HeaderTextView) findViewById(R.id.tvTitle);
        if (b)
            return;
        showTooltip(getResources().getString(R.string.fake_screen_tooltip_title),
                getResources().getString(R.string.fake_screen_tooltip_description_1), tv);
        Prefs.writePreferenceValue(this, "pref_finger_print_shown", true);
        Prefs.writePreferenceValue(this, "pref_tooltip_shown", true);
    }


    @Override
    protected void onPause() {
        super.onPause();
    // Cleanup runs only when a TourGuide handler has been stored in the field.
    if(mTourGuideHandler != null)
      mTourGuideHandler.cleanUp();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    public void friendOfflineMessage(String friendRAVNKey) {
        // The active user is set before the chat screen starts, and the same key is passed as
        // "active_chat_with".
        AppController.getInstance().setActiveUser(friendRAVNKey);
        Intent iChat = new Intent(FakeBaseActivity.this, ChatActivity.class);
        iChat.putExtra("active_chat_with", friendRAVNKey);
        startActivity(iChat);
    }
    public void groupOfflineMessage(String friendRAVNKey) {
        AppController.getInstance().setActiveUser(friendRAVNKey);
        Intent iChat = new Intent(FakeBaseActivity.this, GroupChatActivity.class);
        iChat.putExtra("active_chat_with", friendRAVNKey);
        startActivity(iChat);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Call OnStop
        mHelper.onStop(this);

        // The fake-screen check runs only when the whole application is going to the background,
        // not on every stop.
        if (Utils.isApplicationBroughtToBackground(this)) {
            applicationDidEnterBackground();
        }
    }

    /**
     * Returns true and removes the previous fake screen only when AppController reports a pending
     * change.
     */
    private boolean changeFakeScreen() {
        AppController controller = AppController.getInstance();
        boolean result = controller.isChangeFakeScreenPending(this);
        if (result) {
            controller.removePreviousFakeScreen(this);
        }
        return result;
    }

    // Intentionally does nothing
    private void closeApp() {
    }


    @Override
    public void applicationDidEnterBackground() {
        if (!changeFakeScreen())
            closeApp();
    }
}
