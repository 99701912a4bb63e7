// Stand-in for CameraFragment's CameraFragment: no camera device here, so its view is empty; it keeps the camera face, flash mode and photo/video action and reports each change to the state listener. A photo taken is a plain grey frame, written where the caller asks; no video is recorded.
package com.github.florent37.camerafragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.github.florent37.camerafragment.configuration.Configuration;
import com.github.florent37.camerafragment.listeners.CameraFragmentControlsAdapter;
import com.github.florent37.camerafragment.listeners.CameraFragmentResultAdapter;
import com.github.florent37.camerafragment.listeners.CameraFragmentStateAdapter;
import com.github.florent37.camerafragment.listeners.CameraFragmentVideoRecordTextAdapter;

public class CameraFragment extends Fragment implements CameraFragmentApi {

    private static final String TAG = "CameraFragment";
    private static final String ARG_CONFIGURATION = "configuration";

    private enum FlashMode { AUTO, ON, OFF }

    private int cameraFace = Configuration.CAMERA_FACE_REAR;
    private FlashMode flashMode = FlashMode.AUTO;
    private boolean videoAction;

    private CameraFragmentStateAdapter stateListener;
    private CameraFragmentControlsAdapter controlsListener;
    private CameraFragmentVideoRecordTextAdapter textListener;

    public static CameraFragment newInstance(Configuration configuration) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CONFIGURATION, configuration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration configuration = getArguments() == null ? null
                : (Configuration) getArguments().getSerializable(ARG_CONFIGURATION);
        if (configuration != null) {
            cameraFace = configuration.getCamera();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notifyCameraFace();
        notifyFlashMode();
        notifyAction();
        if (textListener != null) {
            textListener.setRecordSizeTextVisible(false);
            textListener.setRecordDurationTextVisible(false);
        }
    }

    public void setStateListener(CameraFragmentStateAdapter stateListener) {
        this.stateListener = stateListener;
    }

    public void setControlsListener(CameraFragmentControlsAdapter controlsListener) {
        this.controlsListener = controlsListener;
    }

    public void setTextListener(CameraFragmentVideoRecordTextAdapter textListener) {
        this.textListener = textListener;
    }

    @Override
    public void takePhotoOrCaptureVideo(CameraFragmentResultAdapter callback, String directoryPath, String fileName) {
        if (controlsListener != null) {
            controlsListener.unLockControls();
        }
        // The library would start or stop a recording here and later call onVideoRecorded. This
        // stub only logs and returns, so the callback is never called and no recording state is
        // reported.
        if (videoAction) {
            Log.e(TAG, "No camera device: no video recorded into " + directoryPath + "/" + fileName);
            return;
        }
        File photo = new File(directoryPath, fileName);
        // The frame is a fixed 640 by 480 grey JPEG at quality 90, whatever camera face or flash
        // mode is set, where the library would pass the camera's own image.
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bytes.writeTo(out);
        } catch (IOException e) {
            Log.e(TAG, "No photo written to " + photo, e);
            return;
        }
        callback.onPhotoTaken(bytes.toByteArray(), photo.getAbsolutePath());
    }

    @Override
    public void openSettingDialog() {
        // The library's fragment shows a dialog here for choosing photo or video quality; this
        // stub only logs.
        Log.d(TAG, "No camera device: no settings to show");
    }

    @Override
    public void switchCameraTypeFrontBack() {
        cameraFace = cameraFace == Configuration.CAMERA_FACE_FRONT
                ? Configuration.CAMERA_FACE_REAR : Configuration.CAMERA_FACE_FRONT;
        notifyCameraFace();
    }

    @Override
    public void switchActionPhotoVideo() {
        videoAction = !videoAction;
        notifyAction();
    }

    @Override
    public void toggleFlashMode() {
        switch (flashMode) {
            case AUTO:
                flashMode = FlashMode.ON;
                break;
            case ON:
                flashMode = FlashMode.OFF;
                break;
            default:
                flashMode = FlashMode.AUTO;
        }
        notifyFlashMode();
    }

    private void notifyCameraFace() {
        if (stateListener == null) {
            return;
        }
        if (cameraFace == Configuration.CAMERA_FACE_FRONT) {
            stateListener.onCurrentCameraFront();
        } else {
            stateListener.onCurrentCameraBack();
        }
    }

    private void notifyFlashMode() {
        if (stateListener == null) {
            return;
        }
        switch (flashMode) {
            case AUTO:
                stateListener.onFlashAuto();
                break;
            case ON:
                stateListener.onFlashOn();
                break;
            default:
                stateListener.onFlashOff();
        }
    }

    private void notifyAction() {
        if (stateListener == null) {
            return;
        }
        if (videoAction) {
            stateListener.onCameraSetupForVideo();
            stateListener.onRecordStateVideoReadyForRecord();
        } else {
            stateListener.onCameraSetupForPhoto();
            stateListener.onRecordStatePhoto();
        }
    }
}
