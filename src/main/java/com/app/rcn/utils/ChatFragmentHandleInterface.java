/*
 * Single-method callback passing one boolean selection state to implementers.
 */
package com.app.rcn.utils;

public interface ChatFragmentHandleInterface {
    void selected(boolean selected);
}
