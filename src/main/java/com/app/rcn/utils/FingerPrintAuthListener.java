package com.app.rcn.utils;

/**
 * Result of a fingerprint authentication.
 */
public interface FingerPrintAuthListener {

    void authenticated();

    void failed();
}
