// Stand-in for PinLockView's PinLockListener: what a PIN pad reports as the PIN is typed, emptied or completed.
package com.andrognito.pinlockview;

public interface PinLockListener {

    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
