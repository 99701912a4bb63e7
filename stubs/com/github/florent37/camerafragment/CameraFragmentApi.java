// Stand-in for CameraFragment's CameraFragmentApi: the controls a screen drives the camera with.
package com.github.florent37.camerafragment;

import com.github.florent37.camerafragment.listeners.CameraFragmentResultAdapter;

public interface CameraFragmentApi {

    void takePhotoOrCaptureVideo(CameraFragmentResultAdapter callback, String directoryPath, String fileName);

    void openSettingDialog();

    void switchCameraTypeFrontBack();

    void switchActionPhotoVideo();

    void toggleFlashMode();
}
