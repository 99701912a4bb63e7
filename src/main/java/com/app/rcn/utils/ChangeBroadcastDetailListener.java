/*
 * Single-method callback that implementers receive with no arguments through update.
 */
package com.app.rcn.utils;

public interface ChangeBroadcastDetailListener {
    void update();
}
