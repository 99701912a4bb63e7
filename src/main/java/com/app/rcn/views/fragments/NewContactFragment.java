/*
 * Runs a screen for adding a contact by username and for sharing an invite link. When the view is
 * created it asks the server for an invite code and shows it under the link text. The share action
 * wraps that text in a chooser intent. The add button checks the typed name and rejects the user's
 * own alias and any existing contact. It then chains a user-details lookup, a registration check
 * and a subscribe request, saves the contact locally and finishes the host activity half a second
 * later. The host must be a NewContactActivity, which is also the NewContactListener.
 */
package com.app.rcn.views.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.NewContactActivity;
import com.app.rcn.views.customview.CustomButtonAvenir;
import com.app.rcn.xmpp.SmackConnection;
import com.synebex.stellarwallet.utils.GlobalGraphHelper;

import java.text.MessageFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class NewContactFragment extends Fragment {

    /**
     * The host implements this callback. It is called when the user confirms the dialog shown when
     * no wallet exists.
     */
    public interface NewContactListener {
        void onAddBtnClick();
    }

    @BindView(R.id.btnTermsAndPolicies)
    TextView btnTermsAndPolicies;

    @BindView(R.id.linkAddress)
    TextView linkAddress;

    @BindView(R.id.txt_link_join)
    TextView txtLinkJoin;

    @BindView(R.id.ed_username)
    EditText edUserName;

    @BindView(R.id.btn_add)
    CustomButtonAvenir btnAdd;

    /**
     * Set in onCreateView to the host activity. The wallet dialog's OK button calls it with no
     * null check, so it must be set before that dialog is shown.
     */
    NewContactListener newContactListener;

    /**
     * The host activity, cached in onCreateView. It is the context for preferences, toasts and the
     * progress dialog.
     */
    private NewContactActivity newContactActivity;

    /**
     * The view binding wires this through a debouncing listener, so several rapid taps on the link
     * start a single share.
     */
    @OnClick(R.id.linkAddress)
    public void onShareClick(View view) {
        share();
    }

    private void share() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newContactActivity);
        String username = prefs.getString("ravn_jid_alias", null);
        // The body contains an HTML line break, so it goes through Html.fromHtml to become plain
        // text. The invite link is whatever generateLink last wrote into txtLinkJoin.
        String shareBody = "You have been invited exclusively by a friend to chat on RAVN APP, the invisible, encrypted and anonymous chat app. Free, and ready to download on Android.<br/><br/>" + txtLinkJoin.getText().toString();

        // A TextView is created only to turn the Spanned result back into a String with
        // getText().toString().
        TextView text = new TextView(getActivity());
        text.setText(Html.fromHtml(shareBody));
        if (shareBody.length() > 0) {

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Ravn App Invite");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text.getText().toString());
            // The chooser lets the user pick any app that handles ACTION_SEND with text.
            startActivity(Intent.createChooser(sharingIntent, "Share using"));
        } else {
            Toast.makeText(getActivity(), R.string.Invalid_link_to_share, Toast.LENGTH_SHORT).show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating and binding must happen before generateLink, because its callback writes into
        // txtLinkJoin.
        View view = inflater.inflate(R.layout.fragment_new_contact, container, false);
        ButterKnife.bind(this, view);
        // The cast throws ClassCastException if any other activity hosts this fragment. The same
        // activity then becomes the listener.
        newContactActivity = ((NewContactActivity) getActivity());
        setListener(newContactActivity);
        generateLink();
        return view;
    }

    public void setListener(NewContactListener listener) {
        this.newContactListener = listener;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The close icon is in the activity's layout, not the fragment's, so it is found through
        // getActivity().
        ImageView imgCross = (ImageView) getActivity().findViewById(R.id.iv_cross);
        imgCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden before going back, so it does not stay open over the
                // previous screen.
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null)
                    imm.hideSoftInputFromWindow(edUserName.getWindowToken(), 0);

                getActivity().onBackPressed();
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // validate only rejects an empty field, so a name made only of spaces passes.
                if (validate()) {
                    String userName = edUserName.getText().toString();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newContactActivity);
                    // If the alias preference is missing this is null, equals then returns false,
                    // and the own-username check lets the name through.
                    final String username = prefs.getString("ravn_jid_alias", null);
                    if (!userName.equals(username)) {
                        // The network chain starts only when the name is not stored locally and a
                        // wallet exists. Otherwise nothing is requested in this block.
                        if (!isUserFriend(userName)) {
                            if (GlobalGraphHelper.Companion.isExistingWallet()) {
                                showpDialog(getResources().getString(R.string.loading));
                                getPhoneNumber(userName);
                            }
                        } else {
                            edUserName.setError("'" + userName + "' " + getString(R.string.already_friend));
                        }
                    } else {
                        // the user tried to add their own username
                        try {
                            if (!newContactActivity.isFinishing() || !newContactActivity.isDestroyed()) {
                                CommonProgressDialog.dismissDialog();
                            }
                        } catch (Exception e) {
                        }
                        Toast.makeText(newContactActivity, getString(R.string.cannot_add_own_username), Toast.LENGTH_SHORT).show();
                    }

                    // This check runs after both branches above, including the own-username case.
                    // Whenever the name is not already a contact, it hides the keyboard and either
                    // shows the wallet dialog or starts the analytics task.
                    if (!isUserFriend(userName)) {
                        Utils.hideKeyBord(edUserName, getActivity());
                        if (!GlobalGraphHelper.Companion.isExistingWallet()) {
                            showWalletDialog();
                        } else {
                            // AddContactTask only records the analytics event. The contact itself
                            // is added by the getPhoneNumber chain started above.
                            new AddContactTask().execute();
                        }
                    }
                }


            }
        });

        edUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action hides the keyboard and reuses the add button's click
                // handler, so both inputs go through the same checks.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null)
                        imm.hideSoftInputFromWindow(edUserName.getWindowToken(), 0);

                    btnAdd.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    private void showWalletDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog closeVolume = builder.create();
        closeVolume.setTitle(AppController.getInstance().getAppName());
        closeVolume.setMessage(getString(R.string.contactWallet));
        closeVolume.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming hands control to the host through onAddBtnClick.
                newContactListener.onAddBtnClick();
            }
        });
        closeVolume.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        closeVolume.show();
    }

    private boolean isUserFriend(String username) {
        // Any non-null local record for the name counts as a friend, whatever status it holds.
        if (DBRavnUser.ravnUserOfUserName(username) != null)
            return true;
        else
            return false;
    }

    private Spanned getSpannedText(String txt) {
        // FROM_HTML_MODE_COMPACT needs API 24 (N). Older devices fall back to the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(txt, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(txt);
        }
    }

    public void generateLink() {
        // The invite is requested for the stored ravn_jid preference. If that key is missing, null
        // is passed to the API handler.
        APIHandler.shared().generateLinkForInvite(getActivity(), PreferenceManager.getDefaultSharedPreferences(newContactActivity).getString("ravn_jid", null), new APIListener() {
            @Override
            public void success(Object response) {
                try {
                    // The response must be a JSON string with an int status and string msg and
                    // code. A missing key or a non-String response goes to the catch and is
                    // reported, and the link text stays as it was.
                    JSONObject jsonResponse = new JSONObject((String) response);
                    int status = jsonResponse.getInt("status");
                    String msg = jsonResponse.getString("msg");
                    String code = jsonResponse.getString("code");

                    // The shown link is the R.string.link prefix followed directly by the code.
                    // Both arguments are strings, so MessageFormat applies no number formatting.
                    txtLinkJoin.setText(MessageFormat.format("{0}{1}", getString(R.string.link), code));
                } catch (Exception e) {
                    Utils.reportException(e);
                }
            }

            @Override
            public void failure(Object error) {
                if (error != null) {
                    // Concatenating with the empty string turns the error into text for the toast.
                    // A null error shows no toast.
                    Toast.makeText(newContactActivity, "" + error.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    protected void showpDialog(String msg) {
        CommonProgressDialog.showDialog(newContactActivity, msg);
    }

    /**
     * Asks the server for a username's details and treats the success payload as the user's
     * number. An empty string means the user does not exist, and the progress dialog is dismissed
     * there.
     */
    protected void getPhoneNumber(final String username) {
        APIHandler.shared().getUserDetails(getContext(), username, new APIListener() {
            @Override
            public void success(Object response) {
                // A response that is not a String would throw ClassCastException here.
                String userNumber = (String) response;
                if (!userNumber.equals("")) {

                    // This record starts with status 0 and PendingRequest and is not saved yet.
                    // isFriendRegistered saves it after a successful subscribe. On a registration
                    // failure it saves a separate NotRegistered record instead.
                    final DBRavnUser friend = new DBRavnUser(userNumber, username, 0, Constants.UserStatus.PendingRequest);

                    isFriendRegistered(friend);

                } else {
                    Toast.makeText(newContactActivity, AppController.getInstance().getString(R.string.user_not_exist), Toast.LENGTH_LONG).show();
                    if (getActivity() != null && (!getActivity().isFinishing() || !getActivity().isDestroyed()))
                        CommonProgressDialog.dismissDialog();
                }
            }

            @Override
            public void failure(Object error) {
                if (getActivity() != null && (!getActivity().isFinishing() || !getActivity().isDestroyed()))
                    CommonProgressDialog.dismissDialog();
                // Two toasts are shown: the generic not-found text, then the server's own message.
                String errorMessage = (String) error;
                Toast.makeText(newContactActivity, AppController.getInstance().getString(R.string.user_not_exist), Toast.LENGTH_LONG).show();
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void isFriendRegistered(final DBRavnUser friend) {
        // Registration is checked by the looked-up number, with the fixed language code "en".
        APIHandler.shared().isRegisteredInRavn(newContactActivity, "en", friend.getPhoneNumber(), new APIListener() {
            @Override
            public void success(Object response) {
                // The progress dialog is hidden as soon as registration is confirmed, before the
                // subscribe request returns.
                hidepDialog();
                APIHandler.shared().addFriendViaApi(getActivity(), friend.getPhoneNumber(), "subscribe", new APIListener() {
                    @Override
                    public void success(Object response) {
                        Utils.showDebugLog("addFriend Response: " + response);
                        try {
                            // An existing record is looked up by the number. If one is found it is
                            // updated in place with the new name, status 1 and SentRequest.
                            // Otherwise the pending record built earlier is saved with those
                            // values.
                            if (DBRavnUser.ravnUserOfUserName(friend.getPhoneNumber()) == null) {
                                friend.setStatus(1);
                                friend.setUserStatus(Constants.UserStatus.SentRequest);
                                friend.save();
                            } else {
                                DBRavnUser existRavnUser = DBRavnUser.ravnUserOfUserName(friend.getPhoneNumber());
                                existRavnUser.setName(friend.getName());
                                existRavnUser.setStatus(1);
                                existRavnUser.setUserStatus(Constants.UserStatus.SentRequest);
                                existRavnUser.save();
                            }


                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void failure(Object error) {
                        String errorMessage = (String) error;
                        Toast.makeText(newContactActivity, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });

                // The activity is finished 500 ms after the subscribe request is sent, without
                // waiting for its response.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.hideKeyBord(edUserName, getActivity());
                        getActivity().finish();
                    }
                }, 500);
            }

            @Override
            public void failure(Object error) {
                hidepDialog();
                // When the number is not registered, a new NotRegistered record with the same name
                // and number is saved, and the screen stays open.
                String username = friend.getName();
                String userNumber = friend.getPhoneNumber();
                DBRavnUser ravnUser = new DBRavnUser(userNumber, username, 0, Constants.UserStatus.NotRegistered);
                ravnUser.save();
            }
        });
    }

    /**
     * Adds a contact from an app link. The link's last path segment goes to the server as the
     * invite code, together with the text now in the username field.
     */
    public void verifyInviteLink(Uri appLinkData) {
        final String phonenumber;

        phonenumber = edUserName.getText().toString();
        APIHandler.shared().addFriend(getActivity(), appLinkData.getLastPathSegment(), phonenumber, new APIListener() {
            @Override
            public void success(Object response) {
                hidepDialog();
                try {
                    JSONObject jsonRespnse = new JSONObject((String) response);
                    int status = jsonRespnse.getInt("status");
                    // Status 1 means the contact was added. Any other value shows the not-found
                    // toast.
                    if (status == 1) {
                        // The local record, the roster broadcast and the added toast happen only
                        // when the connection singleton is non-null.
                        if (SmackConnection.getInstance(getActivity()) != null) {
                            // The typed text is used as both the number and the name, stored with
                            // status 1 and Offline.
                            DBRavnUser newUser = new DBRavnUser(phonenumber,
                                    phonenumber, 1,
                                    Constants.UserStatus.Offline);
                            newUser.save();

                            // setPackage limits the broadcast to this app's own receivers.
                            Intent friendRosterStatusChangedIntent = new Intent("rcn.xmpp.rosterstatuschange");
                            friendRosterStatusChangedIntent.setPackage(getActivity().getPackageName());
                            friendRosterStatusChangedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().sendBroadcast(friendRosterStatusChangedIntent);

                            String title = "\"" + newUser.getName() + "\" " + getString(R.string.added);
                            Toast.makeText(getActivity(),
                                    title, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), AppController.getInstance().getString(R.string.user_not_exist), Toast.LENGTH_SHORT).show();
                    }

                    // This broadcast and the delayed finish run for every response that parses,
                    // whether or not the contact was added.
                    Intent loadingContact = new Intent("loading_contact");
                    loadingContact.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(loadingContact);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.hideKeyBord(edUserName, getActivity());
                            getActivity().finish();
                        }
                    }, 500);
                } catch (Exception e) {
                    Utils.reportException(e);
                }
            }

            @Override
            public void failure(Object error) {
                hidepDialog();
                Toast.makeText(getActivity().getApplicationContext(), AppController.getInstance().getString(R.string.user_not_exist), Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void hidepDialog() {
        // Checking getActivity() keeps callbacks that arrive after the fragment is detached from
        // touching the dialog.
        if (getActivity() != null && (!getActivity().isFinishing() || !getActivity().isDestroyed()))
            CommonProgressDialog.dismissDialog();
    }

    /**
     * Records a manual add-contact event through the host's trackEvent, with the single pair
     * MANUAL=YES.
     */
    protected void trackAddContact() {
        HashMap<String, String> listOfKeyValues = new HashMap<>();
        listOfKeyValues.put("MANUAL", "YES");
        newContactActivity.trackEvent("ADD_CONTACT_EVENT", listOfKeyValues);
    }

    private boolean validate() {
        boolean state = true;
        if (edUserName.getText().toString().equals("")) {
            edUserName.setError(getString(R.string.enter_username));
            state = false;
        }
        return state;
    }

    /**
     * Runs trackAddContact off the main thread. The result is always 0, and onPostExecute ignores
     * it.
     */
    class AddContactTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // This reads newContactActivity, which onCreateView sets before any click can start
            // the task.
            trackAddContact();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {

        }
    }
}
