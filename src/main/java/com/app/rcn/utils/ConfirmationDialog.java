/*
 * Builds the app's settings and edit dialogs on AlertDialog and saves whatever the user picks.
 * Each public dialog method inflates a layout or uses CustomAlertDialogBuilder, wires Cancel/OK or
 * radio-group listeners to the dialog it has just created, then shows it. Picks are written to the
 * default SharedPreferences (directly or through Prefs), saved to database records (group info,
 * broadcasts, broadcast descriptions), or sent over XMPP. The username change goes through
 * changeUsernameApi, a Volley POST whose success handler stores the alias, broadcasts
 * "name_updated" and queues a name-update message. Radio dialogs set their initial checked state
 * before attaching the change listener, so the preselection neither writes a preference nor closes
 * the dialog.
 */
package com.app.rcn.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.rcn.R;
import com.app.rcn.database.DBBroadcast;
import com.app.rcn.database.DBBroadcastDesc;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.handler.RavnHandler;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.xmpp.SmackConnection;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the two fields below. Every method takes the host Activity because it
 * inflates with the activity's LayoutInflater and reads the activity's default preferences.
 */
public class ConfirmationDialog {

    /**
     * Reassigned from the activity's default preferences at the start of the fingerprint,
     * quick-exit and language dialogs before it is read. The other methods declare a local
     * variable of the same name that hides this field.
     */
    SharedPreferences sharedPreferences;
    /**
     * Language code last chosen in selectLanguageFromList, written just before it is passed to
     * selectAppLanguage. It stays null on an instance where no language has been picked.
     */
    String newValue = null;

    /**
     * Shows the stored alias and asks whether to change it. The OK button both reveals the input
     * field and submits it, and the server call goes through changeUsernameApi.
     */
    public void changeUsername(Activity activity) {
        // The default is null, so with no alias stored the label ends in the text "null".
        String currentUsername = PreferenceManager.getDefaultSharedPreferences(activity).getString("ravn_jid_alias", null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_pref_change_username, null);
        final EditText etChangeUsername = (EditText) dialogView.findViewById(R.id.etChangeUsername);
        final TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        final TextView tvOK = (TextView) dialogView.findViewById(R.id.tvOK);
        final TextView txtCurrentUsername = (TextView) dialogView.findViewById(R.id.txtCurrentUsername);
        txtCurrentUsername.setText("Your current username is: " + currentUsername);
        final TextView txtWantChangeUsername = (TextView) dialogView.findViewById(R.id.txtWantChangeUsername);
        dialogBuilder.setView(dialogView);

        // The dialog is created before the listeners are attached, so the anonymous listeners can
        // capture it as a final local and close it.
        final AlertDialog alertDialog = dialogBuilder.create();

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first OK press swaps the prompt texts for the input field and relabels the
                // buttons to cancel/done. Because the field is still empty at that point, the
                // dialog stays open for a second press.
                txtCurrentUsername.setVisibility(View.GONE);
                txtWantChangeUsername.setVisibility(View.GONE);
                etChangeUsername.setVisibility(View.VISIBLE);
                tvCancel.setText(R.string.cancel);
                tvOK.setText(R.string.done);
                // The request is sent and the dialog closed only when the field holds text. A
                // press with an empty field just leaves the input view showing.
                if (!TextUtils.isEmpty(etChangeUsername.getText())) {
                    // The EditText itself is passed, not its text. changeUsernameApi reads it
                    // again when building the request parameters and again when the response
                    // arrives.
                    changeUsernameApi(activity, etChangeUsername);
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the change-phone layout. Both of its buttons cancel the dialog, and nothing is stored.
     */
    public void changePhoneNumber(Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_pref_change_phone, null);
        final TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        final TextView tvOK = (TextView) dialogView.findViewById(R.id.tvOK);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }


    /**
     * Edits the group's name with a prefilled text field. On OK it sends the new name over XMPP,
     * saves the local record, and finishes the calling activity.
     */
    public void changeGroupName(final Activity activity, final DBGroupInfo groupInfo) {

        String hint = activity.getString(R.string.enter_group_name);

        // The second argument is the hint and the third is the current group name, used as the
        // field's starting text.
        final CustomAlertDialogBuilder alertBuilder = new CustomAlertDialogBuilder(activity, hint, groupInfo.getName());

        final AlertDialog alertDialog = alertBuilder.create();

        alertBuilder.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertBuilder.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String editTextValue = alertBuilder.getEditTextValue();

                // An empty name sets an error on the field and returns without closing, so the
                // user can correct it. A name made only of spaces has nonzero length and passes.
                if (editTextValue.length() == 0) {
                    alertBuilder.getEditText().setError(activity.getString(R.string.empty_name));
                    return;
                }


                // The new name is sent through SmackConnection for the active user before the
                // local record changes, so the local save happens only if this call returns
                // normally.
                SmackConnection.getInstance(activity)
                        .changeGroupName(AppController.getInstance().getActiveUser(), editTextValue);

                // The in-memory record is updated and then persisted, so other code reading this
                // same DBGroupInfo object sees the new name at once.
                groupInfo.setName(editTextValue);

                groupInfo.save();

                alertDialog.dismiss();
                // Finishing the activity after closing the dialog sends the user back from the
                // screen that showed the old name.
                activity.finish();
            }
        });

        alertDialog.show();
    }


    /**
     * Renames a broadcast and refreshes the UI in one of two ways: by writing to the given
     * TextView or, when that is null, through the listener.
     */
    public void changeBroadcastName(final Activity activity, final DBBroadcast broadcast, final TextView textView, final ChangeBroadcastDetailListener mListenerBroadcastUpdate) {

        String hint = activity.getString(R.string.enter_broadcast_name);

        final CustomAlertDialogBuilder alertBuilder = new CustomAlertDialogBuilder(activity, hint, broadcast.getName());

        final AlertDialog alertDialog = alertBuilder.create();

        alertBuilder.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertBuilder.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String editTextValue = alertBuilder.getEditTextValue();

                // Empty input leaves the broadcast untouched; OK then simply closes the dialog.
                if (!TextUtils.isEmpty(editTextValue)) {
                    broadcast.setName(editTextValue);
                    broadcast.save();

                    // The listener is used only when textView is null, so a caller that passes a
                    // TextView may pass a null listener.
                    if (textView != null)
                        textView.setText(editTextValue);
                    else
                        mListenerBroadcastUpdate.update();
                }

                // The dialog is dismissed whether or not a name was saved.
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Edits a broadcast's description. It updates the existing DBBroadcastDesc when one is given,
     * or creates a new one linked to the broadcast.
     */
    public void changeBroadcastDescription(final Activity activity, final DBBroadcast broadcast, final DBBroadcastDesc dbBroadcastDesc, final ChangeBroadcastDetailListener mListenerBroadcastUpdate) {

        String hint = activity.getString(R.string.enter_broadcast_description);

        // A missing description record starts the field empty instead of dereferencing null.
        final CustomAlertDialogBuilder alertBuilder = new CustomAlertDialogBuilder(activity, hint, (dbBroadcastDesc != null) ? dbBroadcastDesc.getDescription() : "");

        final AlertDialog alertDialog = alertBuilder.create();

        alertBuilder.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertBuilder.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String editTextValue = alertBuilder.getEditTextValue();

                // Existing record with non-empty text: the description is overwritten, saved, and
                // the listener is told to refresh.
                if (!TextUtils.isEmpty(editTextValue) && dbBroadcastDesc != null) {
                    dbBroadcastDesc.setDescription(editTextValue);
                    dbBroadcastDesc.save();
                    mListenerBroadcastUpdate.update();
                } else if (!TextUtils.isEmpty(editTextValue) && dbBroadcastDesc == null) {
                    DBBroadcastDesc broadcastDesc = new DBBroadcastDesc();
                    broadcastDesc.setDescription(editTextValue);
                    broadcastDesc.setBroadcastId(broadcast.getBroadcastId());
                    broadcastDesc.save();
                }
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Sets the app passcode from a dialog. Input must be exactly six characters before it is
     * stored and RavnHandler is told.
     */
    public void changePasscode(final Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_pref_passcode, null);
        final TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        final TextView tvOK = (TextView) dialogView.findViewById(R.id.tvOK);
        final EditText etPasscode = (EditText) dialogView.findViewById(R.id.tvPasscode);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strPasscode = etPasscode.getText().toString();
                // Only the length is checked here. For example, "12345" and "1234567" show the
                // validation error and keep the dialog open, while "123456" is accepted.
                if (strPasscode.isEmpty() || strPasscode.length() != 6) {
                    etPasscode.setError(activity.getResources().getString(R.string.passcode_validation_6_digit));
                    return;
                } else {
                    // Stored under "user_passcode" first. RavnHandler.updatePasscode is then
                    // called with the activity, and the dialog is cancelled last.
                    Prefs.writePreferenceValue(activity,
                            "user_passcode", strPasscode);
                    Utils.showToastLong(activity, activity.getString(R.string.passcode_changed));
                    RavnHandler.shared().updatePasscode(activity);
                    alertDialog.cancel();
                }

            }
        });
        alertDialog.show();
    }

    /**
     * Stores a dialer access code typed into a dialog.
     */
    public void phoneDailerCode(final Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_pref_access_dialer, null);
        final TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        final TextView tvOK = (TextView) dialogView.findViewById(R.id.tvOK);
        final EditText etDialerCode = (EditText) dialogView.findViewById(R.id.etDialerCode);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // The text is written as typed with no validation, so pressing OK on an empty
                // field stores an empty string.
                Prefs.writePreferenceValue(activity,
                        "user_dialer_access_code", etDialerCode.getText().toString());
            }
        });
        alertDialog.show();
    }

    /**
     * Offers on/off radio buttons for fingerprint entry, backed by the boolean "finger_entry_key".
     */
    public void selectFingerPrintEntry(final Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_pref_fingerprint_entry, null);
        final TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancelFingerSelection);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioFingerPrintGroup);
        final RadioButton radioOn = (RadioButton) dialogView.findViewById(R.id.radioOn);
        final RadioButton radioOff = (RadioButton) dialogView.findViewById(R.id.radioOff);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // With no value stored, fingerprint entry counts as enabled.
        boolean fingerEntryEnabled = sharedPreferences.getBoolean("finger_entry_key", true);
        // The checked state is set before the listener below exists, so this preselection does not
        // write the preference or dismiss the dialog.
        radioOn.setChecked(fingerEntryEnabled);

        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        // Any change in the group saves the choice through the two-argument overload and closes
        // the dialog. Re-tapping the already checked button does not change the group, so the
        // dialog stays open.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                TextView connLabel = (TextView) activity.findViewById(R.id.tvSelectFingerPrintEntry);
                if (i == R.id.radioOn) {
                    selectFingerPrintEntry(activity, true);
                } else if (i == R.id.radioOff) {
                    selectFingerPrintEntry(activity, false);
                }
                alertDialog.dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });


        alertDialog.show();
    }

    /**
     * Same flow as the fingerprint dialog, for the "ravn_exit" flag. Here the saved choice also
     * shows or hides the emergency-exit view on the host activity.
     */
    public void selectQuickExitEntry(final Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_pref_quick_exit, null);
        final TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancelQickExitSelection);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioQuickExitGroup);
        final RadioButton radioOn = (RadioButton) dialogView.findViewById(R.id.radioOn);
        final RadioButton radioOff = (RadioButton) dialogView.findViewById(R.id.radioOff);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Quick exit defaults to on. Both radios are set explicitly so exactly one matches the
        // stored flag.
        boolean quickExitEnabled = sharedPreferences.getBoolean("ravn_exit", true);
        radioOn.setChecked(quickExitEnabled);
        radioOff.setChecked(!quickExitEnabled);

        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                TextView connLabel = (TextView) activity.findViewById(R.id.tvSelectFingerPrintEntry);
                if (i == R.id.radioOn) {
                    // selectQuickExit both writes the flag and updates the visible exit button on
                    // the calling activity.
                    selectQuickExit(activity, true);
                } else if (i == R.id.radioOff) {
                    selectQuickExit(activity, false);
                }
                alertDialog.dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Lets the user pick one of four languages. A pick is saved at once and relaunches the app, so
     * there is no OK button.
     */
    public void selectLanguageFromList(final Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_pref_language, null);
        final TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancelLanguageSelection);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioLanguageGroup);
        final RadioButton radioOnEnglish = (RadioButton) dialogView.findViewById(R.id.radioEnglish);
        final RadioButton radioOnSpanish = (RadioButton) dialogView.findViewById(R.id.radioSpanish);
        final RadioButton radioOnGerman = (RadioButton) dialogView.findViewById(R.id.radioGerman);
        final RadioButton radioOnChinese = (RadioButton) dialogView.findViewById(R.id.radioChinese);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Stored codes are compared without regard to case. Any code other than en, es, de or zh
        // falls back to checking English.
        String str_language_option = sharedPreferences.getString("ravn_language_key", "en");

        if (str_language_option.equalsIgnoreCase("en")) {
            radioOnEnglish.setChecked(true);
        } else if (str_language_option.equalsIgnoreCase("es")) {
            radioOnSpanish.setChecked(true);
        } else if (str_language_option.equalsIgnoreCase("de")) {
            radioOnGerman.setChecked(true);
        } else if (str_language_option.equalsIgnoreCase("zh")) {
            radioOnChinese.setChecked(true);
        } else
            radioOnEnglish.setChecked(true);

        dialogBuilder.setView(dialogView);


        // Attached after the initial check, so opening the dialog never triggers a relaunch. Each
        // branch records the code in the newValue field and hands it to selectAppLanguage.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                if (i == R.id.radioEnglish) {
                    newValue = "en";
                    selectAppLanguage(activity, newValue);
                } else if (i == R.id.radioSpanish) {
                    newValue = "es";
                    selectAppLanguage(activity, newValue);
                } else if (i == R.id.radioGerman) {
                    newValue = "de";
                    selectAppLanguage(activity, newValue);
                } else if (i == R.id.radioChinese) {
                    newValue = "zh";
                    selectAppLanguage(activity, newValue);
                }
            }
        });


        final AlertDialog alertDialog = dialogBuilder.create();
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Lists the chat font sizes as radio buttons built at run time. It stores the position of the
     * chosen button, not its text.
     */
    public void selectChatSizeFromList(final Activity activity) {

        // This local hides the field of the same name and is the one captured by the listener
        // below.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String savedChatSize = Utils.getCurrentChatSize(activity);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_pref_chat_size, null);
        final TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        TextView title = (TextView) dialogView.findViewById(R.id.text_title);
        title.setText(activity.getString(R.string.select_chat_font_size));
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup);

        // One RadioButton is created per string in the chat_size_options array, in array order.
        String[] chatSizes = activity.getResources().getStringArray(R.array.chat_size_options);

        for (String s : chatSizes) {
            RadioButton radioButton = new RadioButton(activity);
            radioButton.setText(s);
            // A button starts checked when its label equals the saved chat size, so a saved value
            // matching no label leaves nothing checked.
            radioButton.setChecked(s.equals(savedChatSize));
            radioGroup.addView(radioButton);
        }

        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        // Registered after the buttons are added and prechecked, so building the list does not
        // save a value or close the dialog.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton selectedRadioButton = (RadioButton) radioGroup.findViewById(checkedId);
                if (selectedRadioButton != null) {
                    // The index is the button's position among all children of the group. For
                    // example, picking the third added button stores 2 when the layout's group
                    // starts with no children.
                    int selectedIndex = radioGroup.indexOfChild(selectedRadioButton);
                    String selectedValue = selectedRadioButton.getText().toString();

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("ravn_chat_size_index", selectedIndex); //Index of selected Value
                    editor.apply();
                }
                alertDialog.dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Lets the user pick how long before the app closes. It stores both a delay in seconds and the
     * chosen option index.
     */
    public void selectTerminationTimeFromList(final Activity activity) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String savedInput = sharedPreferences.getString("close_app_time", "0");
        // The stored index, not the delay, decides which button is prechecked. The default "0"
        // checks the first option.
        String indexSelected = sharedPreferences.getString("close_app_time_value", "0");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Reuses the chat-size layout, with its radio group filled from terminate_time_options
        // instead.
        final View dialogView = inflater.inflate(R.layout.custom_pref_chat_size, null);
        final TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup);

        String[] chatSizes = activity.getResources().getStringArray(R.array.terminate_time_options);

        for (int i = 0; i < chatSizes.length; i++) {
            String s = chatSizes[i];
            RadioButton radioButton = new RadioButton(activity);
            radioButton.setText(s);
            // The loop position is compared as text with the stored index. For example, with "3"
            // saved, only the fourth button (i = 3) starts checked.
            radioButton.setChecked(String.valueOf(i).equals(indexSelected));
            radioGroup.addView(radioButton);
        }
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton selectedRadioButton = (RadioButton) radioGroup.findViewById(checkedId);
                if (selectedRadioButton != null) {
                    int selectedIndex = radioGroup.indexOfChild(selectedRadioButton);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Stores the termination delay in seconds and the selected option index
                    switch (selectedIndex) {
                        case 0:
                            editor.putString("close_app_time", "0");
                            editor.putString("close_app_time_value", "" + selectedIndex);
                            break;
                        case 1:
                            editor.putString("close_app_time", "30");
                            editor.putString("close_app_time_value", "" + selectedIndex);
                            break;
                        case 2:
                            editor.putString("close_app_time", "300");
                            editor.putString("close_app_time_value", "" + selectedIndex);
                            break;
                        case 3:
                            editor.putString("close_app_time", "900");
                            editor.putString("close_app_time_value", "" + selectedIndex);
                            break;
                        case 4:
                            editor.putString("close_app_time", "1800");
                            editor.putString("close_app_time_value", "" + selectedIndex);
                            break;
                        case 5:
                            editor.putString("close_app_time", "3600");
                            editor.putString("close_app_time_value", "" + selectedIndex);
                            break;
                        case 6:
                            editor.putString("close_app_time", "14400");
                            editor.putString("close_app_time_value", "" + selectedIndex);
                            break;
                    }
                    // Positions past 6 match no case, so apply commits an empty edit and the
                    // stored values stay as they were.
                    editor.apply();
                }
                alertDialog.dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Lets the user pick an app theme from theme_color_options and stores the chosen label as the
     * "app_theme" string.
     */
    public void chooseTheme(final Activity activity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default "Default" prechecks a button only if the options array contains that exact
        // label.
        String selectedTheme = sharedPreferences.getString("app_theme", "Default");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_pref_chat_size, null);
        final TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        final TextView txtTitle = (TextView) dialogView.findViewById(R.id.text_title);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup);
        txtTitle.setText("Choose theme");
        String[] chatSizes = activity.getResources().getStringArray(R.array.theme_color_options);

        for (String theme : chatSizes) {
            RadioButton radioButton = new RadioButton(activity);
            radioButton.setText(theme);
            // Matching is by exact label text, so a stored theme that differs in case or spelling
            // leaves nothing checked.
            radioButton.setChecked(theme.equals(selectedTheme));
            radioGroup.addView(radioButton);
        }
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton selectedRadioButton = (RadioButton) radioGroup.findViewById(checkedId);
                if (selectedRadioButton != null) {
                    String selectedValue = selectedRadioButton.getText().toString();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The visible label text is what gets stored, so readers of "app_theme" must
                    // compare against the same strings.
                    editor.putString("app_theme", selectedValue);
                    editor.apply();
                }
                alertDialog.dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Generic single-text-field editor for any string preference. It is prefilled with the current
     * value or the given default, and the edit is written back on OK.
     */
    public void changePreferenceValue(final Activity activity, String title, final String preferenceKey, String defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        final String value = sharedPreferences.getString(preferenceKey, defaultValue);

        // The title is passed in the same argument slot the other CustomAlertDialogBuilder calls
        // use for their hint string.
        final CustomAlertDialogBuilder alertBuilder = new CustomAlertDialogBuilder(activity, title, value);

        final AlertDialog alertDialog = alertBuilder.create();

        alertBuilder.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertBuilder.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // The value is written unconditionally on OK, so an empty field stores an empty
                // string under preferenceKey.
                Prefs.writePreferenceValue(activity, preferenceKey, alertBuilder.getEditTextValue());
            }
        });

        alertDialog.show();
    }

    /**
     * Edits the notification title and text. Both fields are prefilled from preferences, falling
     * back to string resources.
     */
    public void advancedNotification(final Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_pref_advanced_notification, null);
        final TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        final TextView tvOK = (TextView) dialogView.findViewById(R.id.tvOK);
        final EditText titleEtxt = (EditText) dialogView.findViewById(R.id.titleEditText);
        final EditText contentEtxt = (EditText) dialogView.findViewById(R.id.messageEditText);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The resource strings serve as defaults only while nothing is stored under these keys.
        final String strTitle = sharedPref.getString("notifications_title", activity.getString(R.string.notification_title));
        final String strMessage = sharedPref.getString("notifications_text", activity.getString(R.string.notification_message));
        titleEtxt.setText(strTitle);
        contentEtxt.setText(strMessage);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are written on OK, each under its own key, whatever their contents.
                alertDialog.dismiss();
                Prefs.writePreferenceValue(activity,
                        "notifications_title", titleEtxt.getText().toString());
                Prefs.writePreferenceValue(activity,
                        "notifications_text", contentEtxt.getText().toString());
            }
        });
        alertDialog.show();
    }

    /**
     * Saves the language code, reloads the language setting through Utils, then relaunches the app
     * so the new language takes effect.
     */
    public void selectAppLanguage(Activity activity, String newValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ravn_language_key", newValue);
        // The code is written before Utils.loadPrefereedLanguage runs, so it is already in the
        // preferences object when that call runs.
        editor.apply();
        Utils.loadPrefereedLanguage(activity);

        // Restart the app so the new language takes effect
        Intent i = activity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
        // NEW_TASK together with CLEAR_TASK starts the launch activity in a fresh task and clears
        // the existing one, so screens built with the old language are not kept in that task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Writes the fingerprint-entry flag under "finger_entry_key" and nothing else.
     */
    public void selectFingerPrintEntry(Activity activity, boolean b) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("finger_entry_key", b);
        editor.apply();
    }

    /**
     * Writes the quick-exit flag, then mirrors it on screen if the calling activity has an
     * emergency-exit view.
     */
    public void selectQuickExit(Activity activity, boolean b) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("ravn_exit", b);
        editor.apply();
        // The view is looked up on the activity, not the dialog. Screens without it are skipped by
        // the null check.
        View exit = activity.findViewById(R.id.emergencyExit);
        if (exit != null) {
            exit.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * POSTs the new username, with the stored number and password, to the change-username
     * endpoint. The callbacks then update the alias, show the server message, and notify other
     * components.
     */
    public void changeUsernameApi(Activity activity, final EditText etChangeUsername) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Read once when the request is built, from "ravn_jid" and "ravn_password". Either can be
        // null if never stored.
        final String phonenumber = sharedPreferences.getString("ravn_jid", null);
        final String password = sharedPreferences.getString("ravn_password", null);

        // Volley calls these listeners on the main thread, which lets them show toasts and send
        // broadcasts directly.
        StringRequest strReq = new StringRequest(Request.Method.POST, ServiceConstants.CHANGE_USERNAME,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // Both "status" and "msg" must be present. A missing key raises
                            // JSONException and goes to the catch block.
                            String status = jObj.getString("status");
                            String msg = jObj.getString("msg");

                            // Status "1" means success. The alias is taken again from the
                            // EditText, so it holds what the field contains when the response
                            // arrives.
                            if (status.equalsIgnoreCase("1")) {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                                sharedPreferences.edit().putString("ravn_jid_alias", etChangeUsername.getText().toString()).apply();

                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent("name_updated");
                                // FLAG_RECEIVER_FOREGROUND was added in API 16, so it is set only
                                // from that level up.
                                if (Build.VERSION.SDK_INT >= 16) {
                                    intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                                }
                                // The "name_updated" broadcast lets registered receivers refresh
                                // the displayed name.
                                activity.sendBroadcast(intent);

                                // The name and the current time in milliseconds are sent together
                                // over SmackConnection.
                                Thread nameUpdateThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SmackConnection.getInstance(activity).sendNameUpdateMessage(etChangeUsername.getText().toString(), String.valueOf(System.currentTimeMillis()));
                                    }
                                });

                                // The Runnable is handed to WorkQueue instead of being run inside
                                // the response callback.
                                WorkQueue.getInstance().execute(nameUpdateThread);
                            } else if (status.equalsIgnoreCase("0")) {
                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            Utils.reportException(e);
                            Toast.makeText(activity, R.string.confirmation_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures show the VolleyError's message as a toast, and no
                // preference changes.
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {

            // Volley calls this when it builds the form body, so the new name is read from the
            // field at that point, not at method entry.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String name = etChangeUsername.getText().toString();
                params.put("phonenumber", phonenumber);
                params.put("password", password);
                params.put("new_name", name);
                return params;
            }
        };
        // 30000 ms timeout, 0 retries, backoff multiplier 1.0, so the request is tried once and
        // fails after 30 seconds at most.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        // Queued under the "string_req" tag through AppController's shared request queue.
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }
}
