/*
 * Collects a source, an output and a square option, then builds a fresh Crop from them on each
 * start call. Call output and asSquare before start, because start reads the fields at that
 * moment.
 */
package com.app.rcn.utils;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.soundcloud.android.crop.Crop;

/**
 * Builder for the crop screen: new MyCrop(source).output(destination).asSquare().start(activity).
 * The result arrives under Crop.REQUEST_CROP and is read with Crop.getOutput.
 */
public class MyCrop {

    private final Uri source;
    private Uri output;
    /**
     * This stays false unless asSquare is called, and it is read only in build.
     */
    private boolean square;

    public MyCrop(Uri source) {
        this.source = source;
    }

    public MyCrop output(Uri output) {
        this.output = output;
        return this;
    }

    public MyCrop asSquare() {
        square = true;
        return this;
    }

    public void start(Activity activity) {
        build().start(activity);
    }

    public void start(Activity activity, Fragment fragment) {
        // Starts the crop screen from the fragment, so the fragment receives the result.
        build().start(activity, fragment);
    }

    private Crop build() {
        Crop crop = Crop.of(source, output);
        // Crop.of alone gives a free-form crop, and the square ratio is added only on request.
        if (square) {
            crop.asSquare();
        }
        return crop;
    }
}
