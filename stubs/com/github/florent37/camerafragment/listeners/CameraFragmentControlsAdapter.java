// Stand-in for CameraFragment's CameraFragmentControlsAdapter: callbacks that lock or allow the screen's controls, each doing nothing unless overridden.
package com.github.florent37.camerafragment.listeners;

public class CameraFragmentControlsAdapter {

    public void lockControls() {
    }

    public void unLockControls() {
    }

    public void allowCameraSwitching(boolean allow) {
    }

    public void allowRecord(boolean allow) {
    }

    public void setMediaActionSwitchVisible(boolean visible) {
    }
}
