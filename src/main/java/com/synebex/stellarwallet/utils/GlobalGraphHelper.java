/*
 * Reports, through a static Companion instance, whether a wallet exists, by checking that the
 * secret seed stored for the application instance is non-empty.
 */
package com.synebex.stellarwallet.utils;

import com.app.rcn.utils.AppController;

public class GlobalGraphHelper {

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        /**
         * A wallet exists once its secret seed is stored.
         */
        public boolean isExistingWallet() {
            return AccountUtils.Companion.getSecretSeed(AppController.getInstance()).length > 0;
        }
    }
}
