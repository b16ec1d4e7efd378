// Stand-in for the device camera (front or back): sends frames of a plain image while open.
package com.cysavan.mediaengine.engines;

import android.content.Context;
import android.graphics.SurfaceTexture;

public class NativeCameraEngine extends PlainFrameEngine {
    private final boolean mIsFront;

    public NativeCameraEngine(Context context, boolean isFront) {
        super(isFront ? 160 : 96);
        mIsFront = isFront;
    }

    @Override
    public void openCamera(int quality, SurfaceTexture surfaceTexture) {
        prepare(quality);
        startFrames();
    }

    @Override
    public void closeCamera() {
        stopFrames();
    }

    @Override
    public boolean isFrontCamera() {
        return mIsFront;
    }
}
