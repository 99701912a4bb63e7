/*
 * Wallet home screen. It offers to create or recover a wallet, or hands over to the wallet view
 * when a wallet already exists. onCreateView inflates the layout, sets the host's title, finds the
 * two buttons and registers a receiver for six chat and image actions on the activity; onPause
 * unregisters it. onViewCreated asks GlobalGraphHelper whether a wallet exists. If one does, it
 * hides both buttons and asks HomeActivity to show a WalletFragment; otherwise the buttons open
 * dialogs. Each dialog starts the mnemonic-creation or recovery activity with the option the user
 * picked.
 */
package com.app.rcn.views.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.views.HomeActivity;
import com.synebex.stellarwallet.activities.MnemonicActivity;
import com.synebex.stellarwallet.activities.RecoverWalletActivity;
import com.synebex.stellarwallet.fragments.WalletFragment;
import com.synebex.stellarwallet.models.MnemonicType;
import com.synebex.stellarwallet.utils.GlobalGraphHelper;

public class HomeWalletFragment extends Fragment {

    /**
     * Both buttons are found in onCreateView and used in onViewCreated, which relies on
     * onCreateView having run first.
     */
    Button createWalletButton;
    Button recoverWalletButton;
    int container;
    private BroadcastReceiver mReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wallet_home, container, false);

        // The title view is looked up in the host activity's layout, not in this fragment's view.
        // The host must contain tvTitle, or setText fails with NullPointerException.
        TextView headerTxt = getActivity().findViewById(R.id.tvTitle);
        headerTxt.setText(R.string.wallet);

        createWalletButton = view.findViewById(R.id.createWalletButton);
        recoverWalletButton = view.findViewById(R.id.recoverWalletButton);

        // Switching on a string action throws NullPointerException if a broadcast arrives with no
        // action. The filter below lets through only the six named actions.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // The registered actions are received but not handled on this screen
                switch (intent.getAction()) {
                    case "rcn.xmpp.newmessage":
                        break;

                    case "rcn.xmpp.newgroupmessage":
                        break;

                    case "image_downloaded":
                        break;

                    case "s3_group_image_downloaded":
                        break;

                    case "rcn.xmpp.update.newmessage":
                        break;

                    case "rcn.xmpp.update.newgroupmessage":
                        break;
                }
            }
        };

        // The filter holds the same six actions as the switch cases above.
        IntentFilter intentFilter = new IntentFilter("rcn.xmpp.newmessage");
        intentFilter.addAction("rcn.xmpp.newgroupmessage");
        intentFilter.addAction("image_downloaded");
        intentFilter.addAction("s3_group_image_downloaded");
        intentFilter.addAction("rcn.xmpp.update.newmessage");
        intentFilter.addAction("rcn.xmpp.update.newgroupmessage");
        // The receiver is registered on the activity, so it keeps receiving until onPause removes
        // it. It is added again only when the view is rebuilt.
        getActivity().registerReceiver(mReceiver, intentFilter);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // The wallet check runs again further down, after the listeners are set. The buttons
        // therefore get click handlers even when they are hidden.
        if (GlobalGraphHelper.Companion.isExistingWallet()) {
            createWalletButton.setVisibility(View.GONE);
            recoverWalletButton.setVisibility(View.GONE);
        }

        createWalletButton.setOnClickListener(view1 -> {
            showCreateDialog();
        });

        recoverWalletButton.setOnClickListener(view1 -> {
            showRecoverDialog();
        });

        // The cast requires a HomeActivity host. The wallet fragment is shown through the host
        // rather than through this fragment's own manager.
        if (GlobalGraphHelper.Companion.isExistingWallet()) {
            ((HomeActivity)getActivity()).showWallet(WalletFragment.Companion.newInstance());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public boolean getUserVisibleHint() {
        return super.getUserVisibleHint();
    }

    private void showCreateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.create_wallet));
        builder.setItems(new CharSequence[]{
                        getString(R.string.create_word_option_1),
                        getString(R.string.create_word_option_2)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped item's index: 0, the first option, gives WORD_12,
                        // and any other index, such as 1, gives WORD_24.
                        MnemonicType type = (which == 0) ? MnemonicType.WORD_12 : MnemonicType.WORD_24;

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // The public name passed on is read from the default shared preferences
                        // under "ravn_jid_alias".
                        String publicName = sharedPreferences.getString("ravn_jid_alias", "");
                        startActivity(MnemonicActivity.Companion.newCreateMnemonicIntent(getActivity(), type, true, publicName));
                    }
                });
        builder.create().show();
    }

    private void showRecoverDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.recover_wallet));
        builder.setItems(new CharSequence[]{
                        getString(R.string.recover_from_phrase),
                        getString(R.string.recover_from_seed)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0, recover from phrase, gives true; index 1, recover from seed,
                        // gives false.
                        boolean shouldRecoverFromMnemonic = (which == 0);
                        startActivity(RecoverWalletActivity.Companion.newInstance(getActivity(), shouldRecoverFromMnemonic));
                    }
                });
        builder.create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Exceptions from unregistering are swallowed. For example, unregisterReceiver throws
        // IllegalArgumentException when the receiver is no longer registered, as on a second pause
        // with no new onCreateView in between.
        try {
            // getActivity() returns null once the fragment is detached, so the receiver is removed
            // only while a host is present.
            if (getActivity() != null && mReceiver != null) {
                getActivity().unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setContainer(int container) {
        this.container = container;
    }

}
