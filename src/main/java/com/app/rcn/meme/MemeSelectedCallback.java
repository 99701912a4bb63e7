/*
 * Listener called with one string when the user picks a meme.
 */
package com.app.rcn.meme;

public interface MemeSelectedCallback {
     void onMemeSelected(String meme);
}
