// Stand-in for CameraFragment's CameraFragmentStateAdapter: callbacks for the camera's state (face, flash, photo or video, recording), each doing nothing unless overridden.
package com.github.florent37.camerafragment.listeners;

import java.io.File;

public class CameraFragmentStateAdapter {

    public void onCurrentCameraBack() {
    }

    public void onCurrentCameraFront() {
    }

    public void onFlashAuto() {
    }

    public void onFlashOn() {
    }

    public void onFlashOff() {
    }

    public void onCameraSetupForPhoto() {
    }

    public void onCameraSetupForVideo() {
    }

    public void onRecordStateVideoReadyForRecord() {
    }

    public void onRecordStateVideoInProgress() {
    }

    public void onRecordStatePhoto() {
    }

    public void shouldRotateControls(int degrees) {
    }

    public void onStartVideoRecord(File outputFile) {
    }

    public void onStopVideoRecord() {
    }
}
