/*
 * Shows one contact's profile screen, chosen by the "number" extra it is started with, and lets
 * the user rename, mute, secure, block, clear the chat with or delete that contact. onCreate
 * resolves the display name, then showProfileDetails fills the header, guarantees a ravnUser
 * record and loads the avatar. The three switches are then seeded from that record, and the
 * broadcast receiver is registered last. Switch handlers act only on touches; they write the
 * change to ravnUser, and mute and block also go beyond the local record. The flags isClear,
 * nickNameUpdated and deletedImage build up while the screen is open and become the activity
 * result in onBackPressed.
 */
package com.app.rcn.views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.DownloadS3UserImageService;
import com.app.rcn.handler.RavnHandler;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.ChatFragmentHandleInterface;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.WorkQueue;
import com.app.rcn.views.fragments.FolderViewFragment;
import com.app.rcn.xmpp.BlockUser;
import com.app.rcn.xmpp.UnBlockUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import tgio.rncryptor.RNCryptorNative;

public class ContactProfileActivity extends BaseActivity implements ChatFragmentHandleInterface {

    /**
     * The contact's number from the intent. It is the key for the database lookups and the base of
     * the JID used for the avatar download and the block calls.
     */
    String phoneNumber;
    @BindView(R.id.tvTitleHeader)
    TextView tvTitleHeader;

    @BindView(R.id.notificationOnOff)
    SwitchCompat notificationOnOff;
    @BindView(R.id.safeContactOnOff)
    SwitchCompat safeContactOnOff;
    @BindView(R.id.blockUserOnOff)
    SwitchCompat blockUserOnOff;
    ImageView imgContactProfile;
    private TextView txtContactProfileName;
    private TextView txtContactProfileNumber;
    /**
     * showProfileDetails makes a new, unsaved record when the database has none, so everything
     * after it in onCreate can use this without a null check.
     */
    DBRavnUser ravnUser;
    @BindView(R.id.tvProfession)
    TextView tvProfession;
    @BindView(R.id.relativeLayout_change_nickname)
    RelativeLayout relativeLayout_change_nickname;
    @BindView(R.id.linearLayout_mute_notification)
    LinearLayout linearLayout_mute_notification;
    @BindView(R.id.linearLayout_block_user)
    LinearLayout linearLayout_block_user;
    @BindView(R.id.relativeLayout_report)
    RelativeLayout relativeLayout_report;
    @BindView(R.id.relativeLayout_delete_contact)
    RelativeLayout relativeLayout_delete_contact;
    @BindView(R.id.view2)
    View view2;
    /**
     * Set after the chat is cleared. onBackPressed reads this flag only when no rename happened.
     */
    private boolean isClear = false;
    private boolean nickNameUpdated = false;
    /**
     * Display name shown in tvProfession. It starts as the number, is replaced by the stored name
     * in onCreate, and is replaced again by the nickname dialog.
     */
    private String name = "";
    private static final String PREFIX_GENERIC = "generic";
    /**
     * Distinct dimensions passed to key(), guarded by synchronizing on the list itself.
     */
    private final ArrayList<Integer> sizes = new ArrayList<>();
    private BroadcastReceiver mReceiver;
    /**
     * Set by the "media_deleted" broadcast or by imageDeleted. It reaches the result only when
     * there was no rename and no clear.
     */
    private boolean deletedImage;
    @OnClick(R.id.imgBack)
    void back(){
        onBackPressed();
    }
    /**
     * When the number equals the signed-in user's own id, the rename, mute, block, report and
     * delete rows and view2 are hidden, leaving a read-only view of oneself.
     */
    private void showProfileDetails() {
        tvProfession.setText(name);
        txtContactProfileName.setText("(" + phoneNumber + ")");
        ravnUser = DBRavnUser.ravnUserOfUserName(phoneNumber);
        if (ravnUser == null) {
            ravnUser = new DBRavnUser(phoneNumber,phoneNumber);
        }
        setupProfileImage(imgContactProfile, phoneNumber);
        if (phoneNumber.equals(AppController.getInstance().getMyUserId())) {
            relativeLayout_change_nickname.setVisibility(View.GONE);
            linearLayout_mute_notification.setVisibility(View.GONE);
            linearLayout_block_user.setVisibility(View.GONE);
            relativeLayout_report.setVisibility(View.GONE);
            relativeLayout_delete_contact.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);

        }
    }

    /**
     * The stored thumbnail path doubles as a status. "Failed" or "Downloading" show the
     * placeholder, and so does having no record for the JID. An existing file is decrypted beside
     * itself and loaded with Glide. "Paused" marks the record as downloading and starts the
     * download service.
     */
    private void setupProfileImage(ImageView iconView, String phonenumber) {

        if (phonenumber != null) {

            Bitmap defaultProfileBitmap = null;
            // The lettered circle is built only for numbers of two or more characters, e.g.
            // "5551234" gives "5". Later branches skip setImageBitmap when it is null.
            if (phonenumber.length() > 1) {
                String firstLetterString = phonenumber.substring(0, 1).toUpperCase();
                defaultProfileBitmap = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50, firstLetterString);
            }

            DBEncryptedProfileImage encryptedImage = DBEncryptedProfileImage.findFileByJID(phonenumber + "@203.0.113.10");
            if (encryptedImage != null) {
                if (!TextUtils.isEmpty(encryptedImage.getThumbPath())) {

                    if (encryptedImage.getThumbPath().equalsIgnoreCase("Failed")) {
                        if (defaultProfileBitmap != null) {
                            iconView.setImageBitmap(defaultProfileBitmap);
                        }


                    } else if (encryptedImage.getThumbPath().equalsIgnoreCase("Downloading")) {
                        if (defaultProfileBitmap != null) {
                            iconView.setImageBitmap(defaultProfileBitmap);
                        }


                    } else if (new File(encryptedImage.getThumbPath()).exists()) {

                        // Target path is the stored path cut before ".enc", e.g.
                        // "/files/thumb.jpg.enc" becomes "/files/thumb.jpg".
                        final File decryptedFile = new File(encryptedImage.getThumbPath().split(".enc")[0]);
                        try {
                            // A failed decryption is only reported; the Glide load below still
                            // runs.
                            RNCryptorNative.decryptFile(new File(encryptedImage.getThumbPath()), decryptedFile, getString(R.string.key));
                        } catch (IOException e) {
                            Utils.reportException(e);
                        }
                        // Wraps the lettered circle so Glide shows it while the decrypted file
                        // loads.
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(defaultProfileBitmap);
                        RavnGlide.with(iconView.getContext())
                                .load(decryptedFile)
                                .placeholder(bitmapDrawable)
                                .into(iconView);


                    } else if (!TextUtils.isEmpty(encryptedImage.getThumbPath()) && encryptedImage.getThumbPath().equalsIgnoreCase("Paused") || (TextUtils.isEmpty(encryptedImage.getThumbPath()))) {

                        // Both paths are marked "Downloading" before the service starts. Reopening
                        // the screen meanwhile then takes the placeholder branch instead of
                        // starting a second download.
                        DBEncryptedProfileImage.updateImagePaths(phonenumber + "@203.0.113.10", "Downloading", "Downloading");
                        Intent intent = new Intent(this, DownloadS3UserImageService.class);
                        // filename is the stored name without its .enc suffix. The extras mark
                        // this as a one-to-one profile image, not a group or story item, with no
                        // encrypted file on disk yet.
                        intent.putExtra("filename", new File(encryptedImage.getThumbPath().split(".enc")[0]).getName());
                        intent.putExtra("jid", phonenumber + "@203.0.113.10");
                        intent.putExtra("userid", phonenumber);
                        intent.putExtra("number", phonenumber);
                        intent.putExtra("isGroup", false);
                        intent.putExtra("isStory", false);
                        intent.putExtra("isProfileImage", true);
                        intent.putExtra("encryptFileExists", false);
                        startService(intent);


                    }
                }
            } else {
                if (defaultProfileBitmap != null) {
                    iconView.setImageBitmap(defaultProfileBitmap);
                }

            }
        }
    }

    /**
     * Returns "generic_<kind>_<dimen>", e.g. key("avatar", 50) gives "generic_avatar_50". It also
     * adds each new dimen to sizes once.
     */
    public String key(String kind, int dimen) {
        synchronized (sizes) {
            if (!sizes.contains(dimen)) {
                sizes.add(dimen);
            }
        }
        return PREFIX_GENERIC + "_" + kind + "_" + String.valueOf(dimen);
    }

    @OnCheckedChanged(R.id.notificationOnOff)
    void onMuteNotifications(CompoundButton buttonView, boolean isChecked) {
        // Only a direct touch leaves the switch pressed. Changes made with setChecked, such as the
        // seeding in onCreate, are ignored here.
        if (buttonView.isPressed()) {
            updateNotification(isChecked);
        }
    }

    @OnCheckedChanged(R.id.safeContactOnOff)
    void onSafeContactCheckChange(CompoundButton buttonView, boolean b) {
        // Secured contacts are the ones listed after an unlock with the second passcode, so the
        // first one asks for that passcode to be set.
        if (buttonView.isPressed()) {
            updateContactSecured(b);
            // The record is saved either way, but PasscodeActivity opens only when securing and
            // when no second passcode is stored yet.
            if (b && TextUtils.isEmpty(Prefs.getPreferenceValue(this, "prefs_second_passcode"))) {
                startActivity(new Intent(this, PasscodeActivity.class).putExtra("secured_request", true));
            }
        }
    }

    @OnCheckedChanged(R.id.blockUserOnOff)
    void onBlockUserCheckChange(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isPressed()) {
            // blockFriend toggles by the stored status, not by the switch state, and it closes the
            // screen.
            blockFriend();
        }
    }

    /**
     * Writes the flag and saves at once, before any passcode screen opens.
     */
    public void updateContactSecured(boolean isSecured) {
        ravnUser.setContactSecured(isSecured);
        ravnUser.save();
    }

    /**
     * Sends a plain-text ACTION_SEND to the configured address, so the user picks any app that
     * handles it. The subject carries the contact's number.
     */
    public void openMailComposer(View v) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.gallery_sender_email_address)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                "Obejctional Content by User: " + ravnUser.getPhoneNumber());
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.gallery_message));
        emailIntent.setType("text/plain");
        startActivity(emailIntent);
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // While the media fragment's container is visible, Back only closes it. Otherwise one
        // result is chosen in order: new name, then the clear flag, then the deleted flag, else
        // RESULT_CANCELED. For example, renaming and then clearing returns only "name".
        if (findViewById(R.id.container).getVisibility() == View.VISIBLE) {
            popBackStack();
        } else {
            if (nickNameUpdated) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("name", name);
                setResult(RESULT_OK, returnIntent);

            } else if (isClear) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isClear", isClear);
                setResult(RESULT_OK, returnIntent);

            } else if (deletedImage) {

                setResult(RESULT_OK, new Intent().putExtra("deleted", deletedImage));

            } else {
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);

            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is fixed and the preferred language applied before the layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.loadPrefereedLanguage(this);
        setContentView(R.layout.contact_profile_layout);
        // Must follow setContentView, because binding looks the views up in that layout.
        ButterKnife.bind(this);
        // Without a "number" extra the activity finishes and returns before the switches are
        // seeded or the receiver is registered.
        if (getIntent().getExtras() != null) {

            if (getIntent().hasExtra("number")) {
                // These three views are looked up by hand rather than bound.
                imgContactProfile = (ImageView) findViewById(R.id.imgMyContactProfile);
                txtContactProfileName = (TextView) findViewById(R.id.txtMyContactProfileName);
                txtContactProfileNumber = (TextView) findViewById(R.id.txtMyContactProfileNumber);
                phoneNumber = getIntent().getStringExtra("number");
                name = phoneNumber;
                // This local lookup only picks the display name. The field is set in
                // showProfileDetails.
                DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(name);
                if (ravnUser != null) {
                    name = ravnUser.getName();
                }
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                showProfileDetails();
            } else {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }
        // Seeding runs after showProfileDetails has guaranteed ravnUser. Since the switches are
        // not pressed, the change handlers do nothing.
        safeContactOnOff.setChecked(ravnUser.isContactSecured());
        notificationOnOff.setChecked(ravnUser.isMuteNotifications());
        if (ravnUser.getUserStatus() == Constants.UserStatus.Blocked) {
            blockUserOnOff.setChecked(true);
        } else {
            blockUserOnOff.setChecked(false);
        }
        // Paired with the unregister in onDestroy.
        registerReceiver();
    }

    /**
     * On "yes" this deletes the contact's message history, withdraws the friend approval through
     * RavnHandler and deletes the record. It then finishes without setting a result itself.
     */
    public void onDeleteClick(View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(AppController.getInstance().getAppName());
        alertDialog.setMessage(getString(R.string.delete_contact_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        DBMessage.deleteAllMessageofNumber(ContactProfileActivity.this, ravnUser.getPhoneNumber());
                        RavnHandler.shared().unapproveFriendRequest(ravnUser, ContactProfileActivity.this);
                        ravnUser.delete();
                        alertDialog.dismiss();
                        finish();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * On "yes" this clears the stored messages, broadcasts the number and sets isClear for the
     * result. The screen stays open.
     */
    public void onClearMessages(View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(AppController.getInstance().getAppName());
        alertDialog.setMessage(getString(R.string.clear_chat_msgs));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DBMessage.deleteAllMessageofNumberFromContactDetails(ContactProfileActivity.this, phoneNumber, ContactProfileActivity.this);
                        sendDeleteMessageBroadcast(phoneNumber);
                        isClear = true;
                        alertDialog.dismiss();

                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * setPackage limits delivery to this app's receivers. FLAG_RECEIVER_FOREGROUND lets receivers
     * run at foreground priority.
     */
    private void sendDeleteMessageBroadcast(String phoneNumber) {
        Intent intent = new Intent("rcn.xmpp.messagedeleted");
        intent.setPackage(getPackageName());
        intent.putExtra("b_phoneNumber", phoneNumber);
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        sendBroadcast(intent);

    }

    public void muteNotifications(View view) {
        notificationOnOff.setChecked(!notificationOnOff.isChecked());

    }

    public void onSafeContactClick(View view) {
        safeContactOnOff.setChecked(!safeContactOnOff.isChecked());
    }

    public void onBlockUserClick(View view) {
        blockUserOnOff.setChecked(!blockUserOnOff.isChecked());
    }

    /**
     * Blocked contacts go back to their current friend status and an UnBlockUser task is queued.
     * Any other status becomes Blocked and a BlockUser task is queued. Both tasks get the
     * contact's JID. The record is saved, and RESULT_OK with isClear true is returned as the
     * screen closes.
     */
    public void blockFriend() {
        if (ravnUser.getUserStatus() == Constants.UserStatus.Blocked) {
            ravnUser.setUserStatus(ravnUser.getCurrentFriendStatus());

            WorkQueue.getInstance().execute(new UnBlockUser(this, ravnUser.getPhoneNumber() + "@203.0.113.10"));

        } else {
            ravnUser.setUserStatus(Constants.UserStatus.Blocked);

            WorkQueue.getInstance().execute(new BlockUser(this, ravnUser.getPhoneNumber() + "@203.0.113.10"));

        }
        ravnUser.save();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("isClear", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Sends "1" for muted and "0" for unmuted. The server's reply or error text is shown as a
     * toast. The local flag is saved right away without waiting for the reply.
     */
    private void updateNotification(boolean isChecked) {
        String notifications;
        if (isChecked) {
            notifications = "1";
        } else {
            notifications = "0";
        }
        String selfPhoneNumber = ravnUser.getPhoneNumber();
        APIHandler.shared().notificationUpdate(this, phoneNumber, selfPhoneNumber, notifications, new APIListener() {
            @Override
            public void success(Object object) {
                String textMessage = (String) object;
                Toast.makeText(ContactProfileActivity.this, textMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(Object object) {
                String textMessage = (String) object;
                Toast.makeText(ContactProfileActivity.this, textMessage, Toast.LENGTH_SHORT).show();
            }
        });
        ravnUser.setMuteNotifications(isChecked);
        ravnUser.save();
    }

    /**
     * The dialog title shows the current name and the input starts empty.
     */
    public void changeNickname(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(name);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.enter_a_name);
        builder.setView(input);

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                name = input.getText().toString().trim();
                // Blank input and the word "null" in any case are rejected, e.g. "  Null " trims
                // to "Null" and is refused.
                if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase("null")) {
                    // A name that checkForAvailUsername reports as taken is refused, and nothing
                    // is saved.
                    if (DBRavnUser.checkForAvailUsername(name)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.already_assigned), Toast.LENGTH_SHORT).show();
                    } else {
                        // A contact with no record gets a new one saved as (number, name, 1,
                        // Offline). Otherwise only the name is updated.
                        if (DBRavnUser.ravnUserOfUserName(phoneNumber) == null) {
                            new DBRavnUser(phoneNumber, name, 1, Constants.UserStatus.Offline).save();

                        } else {
                            DBRavnUser.updateUserName(phoneNumber, name);

                        }
                        sendNickNameBroadCast(phoneNumber);
                        Utils.showDebugLog("Nickname Updated");
                        ContactProfileActivity.this.setTitle(name);

                        tvProfession.setText(name);
                        nickNameUpdated = true;
                    }
                } else {

                    Toast.makeText(getApplicationContext(), getString(R.string.name_not_blank_or_null), Toast.LENGTH_SHORT).show();
                }

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();


    }

    /**
     * Sends a broadcast scoped to this app, carrying the number under "phoneNumber".
     */
    private void sendNickNameBroadCast(String username) {

        Intent intent = new Intent("user_nickname");
        intent.setPackage(AppController.getInstance().getPackageName());
        intent.putExtra("phoneNumber", username);
        AppController.getInstance().sendBroadcast(intent);
    }

    /**
     * Shows the container and replaces its content with a FolderViewFragment for this contact's
     * number. The transaction is not added to the back stack, so closing it relies on popBackStack
     * hiding the container. commitAllowingStateLoss lets it commit even after the state is saved.
     */
    public void openMediaDocsFragment(View view) {

        FolderViewFragment fragment = new FolderViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("user", ravnUser.getPhoneNumber());
        fragment.setArguments(bundle);
        tvTitleHeader.setText(getString(R.string.media_and_docs));
        findViewById(R.id.container).setVisibility(View.VISIBLE);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment, "mediaFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Restores the header text and hides the container, which onBackPressed checks to decide what
     * Back does.
     */
    public void popBackStack() {
        tvTitleHeader.setText(getString(R.string.contact_info));
        getSupportFragmentManager().popBackStack();
        findViewById(R.id.container).setVisibility(View.GONE);
    }

    /**
     * The argument is ignored. It always returns RESULT_OK with isClear true and closes the
     * screen.
     */
    @Override
    public void selected(boolean isStorageDeleted) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("isClear", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * Only "media_deleted" is handled; the latest broadcast's "deleted" extra overwrites
     * deletedImage.
     */
    public void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {


                    case "media_deleted":
                        deletedImage = intent.getBooleanExtra("deleted", false);
                        break;
                }

            }
        };
        IntentFilter filters = new IntentFilter();
        filters.addAction("media_deleted");
        registerReceiver(mReceiver, filters);
    }

    /**
     * Sets the same flag as the broadcast, for callers that hold this activity.
     */
    public void imageDeleted(boolean deletedImage) {
        this.deletedImage = deletedImage;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mReceiver stays null when onCreate returned early, so the null check skips
        // unregistering. Any other failure is reported rather than thrown.
        try {
            if (mReceiver != null)
                unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Utils.reportException(e);

        }
    }
}
