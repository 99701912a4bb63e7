/*
 * Base PinLockListener that turns onEmpty and onPinChange into no-ops, so subclasses supply only
 * the remaining callbacks.
 */
package com.synebex.stellarwallet.interfaces;

import com.andrognito.pinlockview.PinLockListener;

public abstract class OnPinLockCompleteListener implements PinLockListener {
    @Override
    public void onEmpty() { }

    @Override
    public void onPinChange(int pinLength, String intermediatePin) { }
}
