package com.app.rcn.views;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Prefs;

/**
 * The launcher's screen (alias com.app.rcn.alias.rcn). A new install goes to registration; a
 * registered user goes to the decoy screen chosen in "fakescreen_value", or else to the passcode
 * screen, with this intent's extras handed on. It also opens the app's invite links, and takes
 * what other apps share.
 */
public class Starter extends BaseActivity {
    private static final String TAG = Starter.class.getSimpleName();
    private static final String DEFAULT_ALIAS = "com.app.rcn.alias.rcn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An invite link (R.string.link + the inviter's name, or + "group/" + the group id): the
        // chat connection acts on it once signed in (SmackConnection.acceptPendingInvite / joinGroup).
        Uri link = getIntent().getData();
        if (link != null && link.getPathSegments().size() > 1) {
            Log.d(TAG, "invite link " + link);
            if ("group".equals(link.getPathSegments().get(1))) {
                AppController.getInstance().setPendingGroupInvite(link.getLastPathSegment());
            } else {
                AppController.getInstance().setPendingInvite(link.getLastPathSegment());
            }
        }
        Intent next;
        if (TextUtils.isEmpty(Prefs.getPreferenceValue(this, "ravn_jid"))
                || TextUtils.isEmpty(Prefs.getPrimaryPasscode(this))) {
            next = new Intent(this, RegistrationActivityV2.class);
        } else {
            next = new Intent(this, PasscodeActivity.class);
            String decoy = decoyActivity(Prefs.getPreferenceValue(this, "fakescreen_value", DEFAULT_ALIAS));
            if (decoy != null) {
                next.setClassName(this, decoy);
            }
            if (getIntent().getExtras() != null) {
                next.putExtras(getIntent().getExtras());
            }
            // Content shared from another app goes on as the decoy and passcode screens take it.
            // A shared image goes as its address.
            if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                next.putExtra("from", "share").putExtra("type", getIntent().getType()).putExtra("data",
                        stream != null ? stream.toString() : getIntent().getStringExtra(Intent.EXTRA_TEXT));
            }
        }
        Log.d(TAG, "opening " + next.getComponent().getClassName());
        startActivity(next);
        finish();
    }

    /** The activity behind a decoy alias, or null for the app's own alias. */
    private String decoyActivity(String alias) {
        if (DEFAULT_ALIAS.equals(alias)) {
            return null;
        }
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(new ComponentName(getPackageName(), alias),
                    PackageManager.MATCH_DISABLED_COMPONENTS);
            return info.targetActivity;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no decoy alias " + alias, e);
            return null;
        }
    }
}
