// Stand-in for screen capture (MediaProjection): sends frames of a plain image between start and stop; a run can make it fail or be cancelled.
package com.cysavan.mediaengine.engines;

import android.content.Context;
import android.graphics.SurfaceTexture;

public class ScreenCaptureEngine extends PlainFrameEngine {
    private volatile OnScreenCaptureListener mCaptureListener;
    private int mQuality;

    public interface OnScreenCaptureListener {
        void onStarted();

        void onError(int error);

        void onCancelled();
    }

    public ScreenCaptureEngine(Context context) {
        super(224);
    }

    public void setOnScreenCaptureListener(OnScreenCaptureListener listener) {
        mCaptureListener = listener;
    }

    /** sets the size of the frames; they flow once started */
    @Override
    public void openCamera(int quality, SurfaceTexture surfaceTexture) {
        mQuality = quality;
    }

    @Override
    public void closeCamera() {
        stopFrames();
    }

    @Override
    public boolean isFrontCamera() {
        return false;
    }

    /** starts sending frames and reports onStarted on the main looper */
    public void start(int densityDpi) {
        prepare(mQuality);
        startFrames();
        handler().post(() -> {
            OnScreenCaptureListener l = mCaptureListener;
            if (l != null) {
                l.onStarted();
            }
        });
    }

    public void stop() {
        stopFrames();
    }

    public void release() {
        stopFrames();
        mCaptureListener = null;
        setOnNewFrameListener(null);
    }

    /** for a run: the capture fails with this error and stops */
    public void fail(int error) {
        stopFrames();
        OnScreenCaptureListener l = mCaptureListener;
        if (l != null) {
            l.onError(error);
        }
    }

    /** for a run: the user refuses the capture */
    public void cancel() {
        stopFrames();
        OnScreenCaptureListener l = mCaptureListener;
        if (l != null) {
            l.onCancelled();
        }
    }
}
