/*
 * Shows a settings screen of switches and radio groups that read and write boolean entries in the
 * default SharedPreferences, plus actions for passcode, dialer code, decoy screen, password
 * recovery, notification title, battery optimisation and leaving the service. onCreateView
 * inflates the layout and binds the views through ButterKnife, so every bound field is filled
 * before onViewCreated runs. onViewCreated loads stored values into the widgets and only then
 * attaches their listeners. The four radio groups use the same preference keys as four of the
 * switches, so either widget writes the same entry. Leaving goes through a confirmation dialog and
 * then an API call; success clears local data and calls Utils.upTo with Starter.
 */
package com.app.rcn.views.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.RavnHandler;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.ConfirmationDialog;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.DecoyOptionActivity;
import com.app.rcn.views.QuestionActivity;
import com.app.rcn.views.Starter;
import com.moe.pushlibrary.MoEHelper;

/**
 * A simple {@link Fragment} subclass.
 */
public class StealthSettingFragment extends Fragment {


    /**
     * Request code passed with the battery-optimisation intent so that its result can be told
     * apart from other activity results.
     */
    protected static final int REQUEST_BATTERY_OP = 18943;

    /**
     * Host activity, cast in onCreateView and used for analytics events and the progress dialog.
     * The fragment must sit in a BaseActivity, or the cast throws ClassCastException.
     */
    private BaseActivity baseActivity;

    @BindView(R.id.notificationOnOff)
    SwitchCompat notificationOnOff;
    @BindView(R.id.soundOnOff)
    SwitchCompat soundOnOff;
    @BindView(R.id.lightOnOff)
    SwitchCompat lightOnOff;
    @BindView(R.id.vibrateOnOff)
    SwitchCompat vibrateOnOff;
    @BindView(R.id.encryptionOnOff)
    SwitchCompat encryptionOnOff;
    @BindView(R.id.typingOnOff)
    SwitchCompat typingOnOff;

    @BindView(R.id.notifyRadioGroup)
    RadioGroup notifyRadioGroup;
    @BindView(R.id.notificationSoundRadioGroup)
    RadioGroup notificationSoundRadioGroup;
    @BindView(R.id.notificationLightRadioGroup)
    RadioGroup notificationLightRadioGroup;
    @BindView(R.id.notificationVibrateRadioGroup)
    RadioGroup notificationVibrateRadioGroup;

    public StealthSettingFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stealth_setting, container, false);
        baseActivity = (BaseActivity) getActivity();
        // Binding must happen here, before onViewCreated reads the switch and radio-group fields,
        // which are null until then.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each manager's listener is set before checkRadioButtonFromPreference is called. When
        // checking the stored button changes its state, onCheckedChanged fires at once, which
        // styles every button as active or inactive and writes the same value back. Swapping the
        // two calls would leave the group unstyled until the first tap.
        final RadioButtonManager notifyGroupManager = new RadioButtonManager("notifications_key", AccountSettingsFragment.PreferenceType.Boolean, notifyRadioGroup);
        // Each group falls back to true when nothing is stored, matching its switch below.
        notifyGroupManager.setDefaultBooleanValue(true);
        notifyRadioGroup.setOnCheckedChangeListener(notifyGroupManager);
        notifyGroupManager.checkRadioButtonFromPreference();

        final RadioButtonManager notificationSoundGroupManager = new RadioButtonManager("notifications_sound", AccountSettingsFragment.PreferenceType.Boolean, notificationSoundRadioGroup);
        notificationSoundGroupManager.setDefaultBooleanValue(true);
        notificationSoundRadioGroup.setOnCheckedChangeListener(notificationSoundGroupManager);
        notificationSoundGroupManager.checkRadioButtonFromPreference();


        final RadioButtonManager notificationLightSoundGroupManager = new RadioButtonManager("notifications_light", AccountSettingsFragment.PreferenceType.Boolean, notificationLightRadioGroup);
        notificationLightSoundGroupManager.setDefaultBooleanValue(true);
        notificationLightRadioGroup.setOnCheckedChangeListener(notificationLightSoundGroupManager);
        notificationLightSoundGroupManager.checkRadioButtonFromPreference();

        final RadioButtonManager notificationVibrateGroupManager = new RadioButtonManager("notifications_vibrate", AccountSettingsFragment.PreferenceType.Boolean, notificationVibrateRadioGroup);
        notificationVibrateGroupManager.setDefaultBooleanValue(true);
        notificationVibrateRadioGroup.setOnCheckedChangeListener(notificationVibrateGroupManager);
        notificationVibrateGroupManager.checkRadioButtonFromPreference();

        SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The switches are set before their listeners below are attached, so loading the stored
        // values writes nothing back. Every key falls back to true when absent.
        notificationOnOff.setChecked(sharedPreferences.getBoolean("notifications_key", true));
        soundOnOff.setChecked(sharedPreferences.getBoolean("notifications_sound", true));
        lightOnOff.setChecked(sharedPreferences.getBoolean("notifications_light", true));
        vibrateOnOff.setChecked(sharedPreferences.getBoolean("notifications_vibrate", true));
        encryptionOnOff.setChecked(sharedPreferences.getBoolean("encryption_enable", true));
        typingOnOff.setChecked(sharedPreferences.getBoolean("composing_enabled", true));

        // The changed flags default to false and are read once here. The listeners capture these
        // snapshots, so while a flag was false at load, every toggle writes it true again until
        // the view is recreated.
        final boolean isSoundChanged = sharedPreferences.getBoolean("notifications_sound_changed", false);
        final boolean isLightChanged = sharedPreferences.getBoolean("notifications_light_changed", false);
        final boolean isVibrateChanged = sharedPreferences.getBoolean("notifications_vibrate_changed", false);
        final boolean isEncryptChanged = sharedPreferences.getBoolean("encryption_enable_changed", false);
        final boolean isTypingValueChanged = sharedPreferences.getBoolean("composing_enabled", true);

        typingOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isTypingValueChanged) {
                    Prefs.writePreferenceValue(getContext(), "composing_enabled", true);
                }
                Prefs.writePreferenceValue(getContext(), "composing_enabled", isChecked);
            }
        });

        notificationOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This writes the key that notifyRadioGroup also writes, but the radio group reads
                // it only on load, so its shown selection does not follow this switch.
                Prefs.writePreferenceValue(getContext(), "notifications_key", isChecked);
            }
        });

        soundOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On the first toggle after load, the sound setting is marked as user-changed
                // before the value itself is written; the light, vibrate and encryption switches
                // below follow the same pattern.
                if (!isSoundChanged) {
                    Prefs.writePreferenceValue(getContext(), "notifications_sound_changed", true);
                }
                Prefs.writePreferenceValue(getContext(), "notifications_sound", isChecked);
            }
        });

        lightOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isLightChanged) {
                    Prefs.writePreferenceValue(getContext(), "notifications_light_changed", true);
                }
                Prefs.writePreferenceValue(getContext(), "notifications_light", isChecked);
            }
        });

        vibrateOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isVibrateChanged) {
                    Prefs.writePreferenceValue(getContext(), "notifications_vibrate_changed", true);
                }
                Prefs.writePreferenceValue(getContext(), "notifications_vibrate", isChecked);
            }
        });

        encryptionOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isEncryptChanged) {
                    Prefs.writePreferenceValue(getContext(), "encryption_enable_changed", true);
                }
                Prefs.writePreferenceValue(getContext(), "encryption_enable", isChecked);
            }
        });

        // Registered directly rather than through @OnClick, and the account is never deleted
        // without the confirmation dialog first.
        view.findViewById(R.id.tvLeaveRavn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLeaveRavn();
            }
        });
    }

    /**
     * Asks before the account is deleted; Yes runs leaveRavn.
     */
    private void confirmLeaveRavn() {
        // AlertDialog buttons close the dialog when tapped; Yes passes the current activity as the
        // context for the whole unregister flow.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(AppController.getInstance().getAppName());
        alertDialog.setMessage(getString(R.string.confirm_delete_account));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                leaveRavn(getActivity());
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Bound by StealthSettingFragment_ViewBinding through a debounced click listener; the handlers
     * are package-private so that class can call them.
     */
    @OnClick(R.id.tvChangePasscodeForApp)
    void changePasscodeForApp() {
        baseActivity.trackEvent("CHANGE_PASSCODE_EVENT");
        new ConfirmationDialog().changePasscode(getActivity());
    }

    @OnClick(R.id.tvAccessDialer)
    void changeDialerAccess() {
        baseActivity.trackEvent("CHANGE_DIALER_ACCESS_EVENT");
        new ConfirmationDialog().phoneDailerCode(getActivity());
    }

    @OnClick(R.id.tvSelectDecoyAppToShow)
    void selectDecoyAppToShow() {
        baseActivity.trackEvent("ACTIVATE_FAKESCREEN_EVENT");
        moveToSelectDecoyActivity();

    }

    @OnClick(R.id.tvBatteryOptimisationForApp)
    void showBatteryOptimisationForApp() {


        openBatteryOptimizationDialogIfNeeded();
    }

    private void openBatteryOptimizationDialogIfNeeded() {
        // isIgnoringBatteryOptimizations and the request intent exist only from API 23 (M), so
        // older devices just get a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(getActivity(), R.string.device_does_not_support_battery_op, Toast.LENGTH_SHORT).show();
            return;
        }
        String packageName = getActivity().getPackageName();
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // The app is already exempt, so nothing is requested.
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            Toast.makeText(getActivity(), R.string.already_enabled, Toast.LENGTH_SHORT).show();
        } else {
            // The request targets this app through a package: URI. Devices with no handler throw
            // ActivityNotFoundException, which is answered with the same unsupported toast.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            try {
                startActivityForResult(intent, REQUEST_BATTERY_OP);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.device_does_not_support_battery_op, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void moveToSelectDecoyActivity() {
        final Intent intent = new Intent(getContext(), DecoyOptionActivity.class);
        // Sets the boolean extra named kill to true for DecoyOptionActivity to read.
        intent.putExtra("kill", true);
        startActivity(intent);
    }


    @OnClick(R.id.tvRecoverPassword)
    void recoverPassword() {


        baseActivity.trackEvent("ACTIVATE_RECOVER_PASSCODE");
        moveToRecoverPasscode();
    }

    private void moveToRecoverPasscode() {
        final Intent intent = new Intent(getContext(), QuestionActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.tvNotificationTitle)
    void setDefaultNotificationTitle() {

        baseActivity.trackEvent("CUSTOM_NOTIFICATION_EVENT");
        new ConfirmationDialog().advancedNotification(getActivity());
    }


    /**
     * Shows the progress dialog, then unregisters the current user id with the fixed language code
     * en. Both callbacks hide the progress dialog.
     */
    public void leaveRavn(final Context context) {
        baseActivity.showProgressDialog();

        String langCode = "en";
        String oatXMPPId = AppController.getInstance().getMyUserId();


        APIHandler.shared().unregisterFromRavnV2(context, langCode, oatXMPPId, new APIListener() {
            @Override
            public void success(Object object) {

                // The success path runs in this order: stop the chat server, clear all app data,
                // log out the MoEHelper user, then call Utils.upTo with Starter.
                baseActivity.hideProgressDialog();

                RavnHandler.shared().stopChatServer(context);
                AppController.getInstance().clearAllAppData();

                MoEHelper.getInstance(context).logoutUser();
                Utils.upTo(context, Starter.class);
            }

            @Override
            public void failure(Object object) {
                baseActivity.hideProgressDialog();
                // Expects the failure payload to be a String message; any other type throws
                // ClassCastException here.
                Toast.makeText(context, (String) object, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps a radio group in sync with a stored preference; each button's hint holds the value it stands for.
     */
    class RadioButtonManager implements RadioGroup.OnCheckedChangeListener {

        private RadioGroup radioGroup;
        private String preferenceKey;
        private AccountSettingsFragment.PreferenceType preferenceType;
        /**
         * Fallback used when the key is absent. It is false unless setDefaultBooleanValue runs
         * first, which all four managers in onViewCreated do.
         */
        private boolean defaultBooleanValue = false;
        private String defaultStringValue = "";
        /**
         * The stored value as text: a boolean becomes "true" or "false", so button hints are
         * matched against those strings.
         */
        private String currentPreferenceValue = "";

        public RadioButtonManager(String preferenceKey, AccountSettingsFragment.PreferenceType preferenceType, RadioGroup radioGroup) {
            this.preferenceKey = preferenceKey;
            this.preferenceType = preferenceType;
            this.radioGroup = radioGroup;
        }

        /**
         * Reads the stored value, restyles every RadioButton child with the bundled bold font
         * (plus 0.2 em letter spacing on Lollipop and later), and checks each button whose hint
         * equals the value, ignoring case. Example: with nothing stored and a default of true, the
         * value is "true", so a button hinted "True" is checked. Children that are not
         * RadioButtons are skipped.
         */
        public void checkRadioButtonFromPreference() {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

            if (preferenceType == AccountSettingsFragment.PreferenceType.Boolean) {
                this.currentPreferenceValue = Boolean.toString(sharedPreferences.getBoolean(preferenceKey, defaultBooleanValue));
            } else {
                this.currentPreferenceValue = sharedPreferences.getString(preferenceKey, defaultStringValue);
            }

            // The font is loaded from assets on every call; createFromAsset throws if the asset
            // file is absent.
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/SF-UI-Text-Bold.otf");
            int i = 0, count = radioGroup.getChildCount();
            while (i < count) {
                View radioView = radioGroup.getChildAt(i);
                if (radioView instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton) radioView;
                    radioButton.setTypeface(typeface);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        radioButton.setLetterSpacing(.2f);
                    }
                    if (radioButton.getHint().toString().equalsIgnoreCase(currentPreferenceValue)) {
                        radioButton.setChecked(true);
                    }
                }
                i++;
            }
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Looks up the checked button by id, paints every other RadioButton inactive and that
            // one active, then stores its hint.
            RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);

            int i = 0, count = group.getChildCount();
            while (i < count) {
                View radioView = group.getChildAt(i);
                if (radioView instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton) radioView;
                    if (radioButton != checkedRadioButton) {
                        setInactiveBackground(radioButton);
                    }
                }
                i++;
            }
            setActiveBackground(checkedRadioButton);
            // Hints double as stored values, so a button hinted "false" writes false for a Boolean
            // key.
            setPreferenceValue(checkedRadioButton.getHint().toString());

        }

        private void setPreferenceValue(String value) {

            // An absent or empty hint leaves the preference untouched.
            if (value == null || value.equals("")) {
                return;
            }

            if (preferenceType == AccountSettingsFragment.PreferenceType.Boolean) {
                // parseBoolean yields true only for "true" in any letter case; any other text
                // stores false.
                Prefs.writePreferenceValue(getContext(), preferenceKey, Boolean.parseBoolean(value));
            } else {
                Prefs.writePreferenceValue(getContext(), preferenceKey, value);
            }

        }

        /**
         * Active is white text on violet; setInactiveBackground below uses violet text on gray.
         */
        private void setActiveBackground(RadioButton radioButton) {
            radioButton.setTextColor(getResources().getColor(R.color.white));
            radioButton.setBackgroundColor(getResources().getColor(R.color.violet));
        }

        private void setInactiveBackground(RadioButton radioButton) {
            radioButton.setTextColor(getResources().getColor(R.color.violet));
            radioButton.setBackgroundColor(getResources().getColor(R.color.gray));
        }

        /**
         * Must be called before checkRadioButtonFromPreference for the default to affect the first
         * load.
         */
        public void setDefaultBooleanValue(boolean defaultBooleanValue) {
            this.defaultBooleanValue = defaultBooleanValue;
        }
    }
}
