package com.app.rcn.giphy;

/**
 * Notified with the GIF's address when the user picks a GIF.
 */
public interface GifSelectedCallback {
    void onGifSelected(String uri);
}
