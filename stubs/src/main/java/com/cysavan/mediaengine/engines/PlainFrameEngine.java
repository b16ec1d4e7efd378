// Stand-in for the video devices (camera, screen capture): the part they share, a plain NV21 image sent as frames on the main looper.
package com.cysavan.mediaengine.engines;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.cysavan.mediaengine.MediaEngineConstant;
import com.cysavan.mediaengine.api.ICameraEngine;

import java.util.Arrays;

/**
 * Sends one plain image of the size the quality asks (0 640x360, 1 1280x720, 2 1920x1080) 15
 * times a second to the frame listener while sending; keeps the zoom and the focus point asked.
 */
public abstract class PlainFrameEngine implements ICameraEngine {
    private static final long FRAME_MS = 1000 / 15;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final byte mLuma;
    private volatile OnNewFrameListener mListener;
    private byte[] mFrame;
    private int mWidth;
    private int mHeight;
    private int mOrientation = MediaEngineConstant.ScreenOrientation.LANDSCAPE;
    private float mZoom = 1f;
    private int mFocusX;
    private int mFocusY;
    private volatile boolean mSending;

    private final Runnable mSend = new Runnable() {
        @Override
        public void run() {
            OnNewFrameListener listener = mListener;
            if (listener != null) {
                listener.onNewFrame(mFrame, mWidth, mHeight,
                        mOrientation == MediaEngineConstant.ScreenOrientation.LANDSCAPE ? 0 : 90);
            }
            mHandler.postDelayed(this, FRAME_MS);
        }
    };

    private static volatile Bitmap sScene;

    /** what stands in front of the cameras from now on (null: nothing but the plain image); a run sets it */
    public static void setScene(Bitmap scene) {
        sScene = scene;
    }

    /** luma: the grey of the image, 0..255 */
    protected PlainFrameEngine(int luma) {
        mLuma = (byte) luma;
    }

    /** builds the image of that quality */
    protected void prepare(int quality) {
        mWidth = quality == 2 ? 1920 : quality == 1 ? 1280 : 640;
        mHeight = quality == 2 ? 1080 : quality == 1 ? 720 : 360;
        mFrame = new byte[mWidth * mHeight * 3 / 2];
        Arrays.fill(mFrame, 0, mWidth * mHeight, mLuma);
        Arrays.fill(mFrame, mWidth * mHeight, mFrame.length, (byte) 128);
        Bitmap scene = sScene;
        if (scene != null) {
            // the scene, scaled to the frame, as its luma (grey) plane
            Bitmap scaled = Bitmap.createScaledBitmap(scene, mWidth, mHeight, false);
            int[] row = new int[mWidth];
            for (int y = 0; y < mHeight; y++) {
                scaled.getPixels(row, 0, mWidth, 0, y, mWidth, 1);
                for (int x = 0; x < mWidth; x++) {
                    int c = row[x];
                    mFrame[y * mWidth + x] = (byte) ((((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000);
                }
            }
        }
    }

    protected void startFrames() {
        mSending = true;
        mHandler.removeCallbacks(mSend);
        mHandler.post(mSend);
    }

    protected void stopFrames() {
        mSending = false;
        mHandler.removeCallbacks(mSend);
    }

    /** stops the frames and reports the error to the frame listener on the main looper */
    protected void sendError(int error) {
        stopFrames();
        mHandler.post(() -> {
            OnNewFrameListener listener = mListener;
            if (listener != null) {
                listener.onError(error);
            }
        });
    }

    protected Handler handler() {
        return mHandler;
    }

    @Override
    public void setOnNewFrameListener(OnNewFrameListener listener) {
        mListener = listener;
    }

    @Override
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    @Override
    public void handleZoom(float ratio) {
        mZoom = ratio;
    }

    /** focusing succeeds while frames are sent */
    @Override
    public void handleFocus(int x, int y, FocusCallback callback) {
        mFocusX = x;
        mFocusY = y;
        callback.onFocus(mSending);
    }

    public float getZoom() {
        return mZoom;
    }

    public int getFocusX() {
        return mFocusX;
    }

    public int getFocusY() {
        return mFocusY;
    }
}
