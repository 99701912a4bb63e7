// Stand-in for CameraFragment's CameraFragmentVideoRecordTextAdapter: callbacks for the recording's size and duration texts, each doing nothing unless overridden.
package com.github.florent37.camerafragment.listeners;

public class CameraFragmentVideoRecordTextAdapter {

    public void setRecordSizeText(long size, String text) {
    }

    public void setRecordSizeTextVisible(boolean visible) {
    }

    public void setRecordDurationText(String text) {
    }

    public void setRecordDurationTextVisible(boolean visible) {
    }
}
