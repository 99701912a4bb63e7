package com.app.rcn.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.rcn.R;
import com.app.rcn.utils.ConfirmationDialog;

/**
 * The account tab of the settings screen. Each row opens the matching ConfirmationDialog, which
 * stores the choice in the default SharedPreferences.
 */
public class AccountSettingsFragment extends Fragment {

    /**
     * How a setting is kept in the SharedPreferences: as a boolean, or as a string.
     */
    public enum PreferenceType {
        Boolean,
        String
    }

    public AccountSettingsFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.tvChangeUsername).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmationDialog().changeUsername(getActivity());
            }
        });
        view.findViewById(R.id.tvChangePhoneNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmationDialog().changePhoneNumber(getActivity());
            }
        });
        view.findViewById(R.id.tvSelectFingerPrintEntry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmationDialog().selectFingerPrintEntry(getActivity());
            }
        });
        view.findViewById(R.id.tvQuickExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmationDialog().selectQuickExitEntry(getActivity());
            }
        });
        view.findViewById(R.id.tvSelectLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmationDialog().selectLanguageFromList(getActivity());
            }
        });
        view.findViewById(R.id.tvChatFontSize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmationDialog().selectChatSizeFromList(getActivity());
            }
        });
        view.findViewById(R.id.tvCloseAppTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmationDialog().selectTerminationTimeFromList(getActivity());
            }
        });
        view.findViewById(R.id.tvChooseTheme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmationDialog().chooseTheme(getActivity());
            }
        });
    }
}
