// Stand-in for CameraFragment's Configuration: which camera the fragment opens with.
package com.github.florent37.camerafragment.configuration;

import java.io.Serializable;

public class Configuration implements Serializable {

    public static final int CAMERA_FACE_FRONT = 6;
    public static final int CAMERA_FACE_REAR = 7;

    int camera = CAMERA_FACE_REAR;

    public int getCamera() {
        return camera;
    }

    public static class Builder {

        private final Configuration configuration = new Configuration();

        public Builder setCamera(int camera) {
            configuration.camera = camera;
            return this;
        }

        public Configuration build() {
            return configuration;
        }
    }
}
