package com.cysavan.mediaengine.api;

import android.graphics.SurfaceTexture;

/**
 * A video source: a camera or the screen. Frames go to the one {@link OnNewFrameListener} while it
 * is open.
 */
public interface ICameraEngine {

    /** quality 0 is 640x360, 1 is 1280x720, 2 is 1920x1080 */
    void openCamera(int quality, SurfaceTexture surfaceTexture);

    void closeCamera();

    /** null stops the delivery of frames */
    void setOnNewFrameListener(OnNewFrameListener listener);

    boolean isFrontCamera();

    /** a MediaEngineConstant.ScreenOrientation value */
    void setOrientation(int orientation);

    /** 1 is no zoom */
    void handleZoom(float ratio);

    /** focuses on the point of the frame, then answers the callback */
    void handleFocus(int x, int y, FocusCallback callback);

    interface OnNewFrameListener {
        void onNewFrame(byte[] data, int width, int height, int rotation);

        void onTextureFrame(SurfaceTexture surfaceTexture, float[] matrix, int width, int height, int rotation);

        void onError(int error);
    }

    interface FocusCallback {
        void onFocus(boolean success);
    }
}
