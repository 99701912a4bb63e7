/*
 * Single-method callback that hands a String result to its implementer.
 */
package com.app.rcn.passcodeView;

public interface OnCompletionListener {
    void onCompleted(String result);
}
