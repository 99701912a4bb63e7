package com.synebex.stellarwallet.fragments;

import android.support.v4.app.Fragment;

/**
 * The wallet's balance and send/receive screen.
 */
public class WalletFragment extends Fragment {

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        public WalletFragment newInstance() {
            return new WalletFragment();
        }
    }
}
