package com.app.rcn.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions for taking pictures: the camera and the storage the pictures are written to.
 */
public class MarshMallowPermission {

    /**
     * Index 0 is the camera, index 1 the external storage.
     */
    private static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * @param permission 0 checks the camera permission, 1 the storage permission
     */
    public static boolean isCameraAllowed(Activity activity, int permission) {
        return ContextCompat.checkSelfPermission(activity, CAMERA_PERMISSIONS[permission])
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the camera and storage permissions. The answer arrives in onRequestPermissionsResult
     * with this request code; grantResults[0] is the camera.
     */
    public static void cameraAllowInMarshMallow(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, requestCode);
    }
}
