package com.cysavan.mediaengine.engines;

import com.cysavan.mediaengine.api.ICameraEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The cameras of the device in the order they were registered, with one of them selected (the
 * first at the start), and the screen-capture engine.
 */
public class CameraPlugin {
    private static final CameraPlugin INSTANCE = new CameraPlugin();

    private final List<ICameraEngine> mCameras = new ArrayList<>();
    private int mSelected;
    private ScreenCaptureEngine mScreenCapture;

    private CameraPlugin() {
    }

    public static CameraPlugin getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCamera(ICameraEngine engine) {
        if (!mCameras.contains(engine)) {
            mCameras.add(engine);
        }
    }

    /**
     * An engine that is not registered (or null) is ignored. The selection stays on its camera, or
     * moves on to the next one when its camera goes.
     */
    public synchronized void unRegisterCamera(ICameraEngine engine) {
        int index = mCameras.indexOf(engine);
        if (index < 0) {
            return;
        }
        mCameras.remove(index);
        if (index < mSelected) {
            mSelected--;
        }
        if (mSelected >= mCameras.size()) {
            mSelected = 0;
        }
    }

    public synchronized void clearCamera() {
        mCameras.clear();
        mSelected = 0;
    }

    /**
     * The selected camera, after moving the selection one camera on (back to the first after the
     * last) when moveOn is true; null when none is registered.
     */
    public synchronized ICameraEngine nextCameraEngine(boolean moveOn) {
        if (mCameras.isEmpty()) {
            return null;
        }
        if (moveOn) {
            mSelected = (mSelected + 1) % mCameras.size();
        }
        return mCameras.get(mSelected);
    }

    public synchronized void setScreenCapture(ScreenCaptureEngine screenCapture) {
        mScreenCapture = screenCapture;
    }

    public synchronized ScreenCaptureEngine getScreenCapture() {
        return mScreenCapture;
    }
}
