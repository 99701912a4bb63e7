/*
 * Callback that receives a selected image as an int.
 */
package com.app.rcn.handler;

public interface HandleSelectedImage {

    void handleImage(int path);
}
