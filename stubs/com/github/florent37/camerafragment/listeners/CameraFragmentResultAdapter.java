// Stand-in for CameraFragment's CameraFragmentResultAdapter: callbacks for a taken photo or recorded video, each doing nothing unless overridden.
package com.github.florent37.camerafragment.listeners;

public class CameraFragmentResultAdapter {

    public void onVideoRecorded(String filePath) {
    }

    public void onPhotoTaken(byte[] bytes, String filePath) {
    }
}
