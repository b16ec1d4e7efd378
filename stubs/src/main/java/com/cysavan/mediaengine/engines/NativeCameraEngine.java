// Stand-in for the device camera (front or back): sends frames of a plain image while open; a run can make it fail.
package com.cysavan.mediaengine.engines;

import android.content.Context;
import android.graphics.SurfaceTexture;

public class NativeCameraEngine extends PlainFrameEngine {
    private static volatile int sOpenError;
    private final boolean mIsFront;

    /** for a run: the cameras opened from now on report this error instead of frames (0: they work) */
    public static void setOpenError(int error) {
        sOpenError = error;
    }

    public NativeCameraEngine(Context context, boolean isFront) {
        super(isFront ? 160 : 96);
        mIsFront = isFront;
    }

    @Override
    public void openCamera(int quality, SurfaceTexture surfaceTexture) {
        if (sOpenError != 0) {
            sendError(sOpenError);
            return;
        }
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
