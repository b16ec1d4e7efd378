package com.cysavan.mediaengine;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;

import com.hileia.common.entity.proto.Sync;
import com.hileia.common.utils.XLog;
import com.cysavan.mediaengine.api.ICameraEngine;
import com.cysavan.mediaengine.api.IMediaEngine;
import com.cysavan.mediaengine.engines.CameraPlugin;
import com.cysavan.mediaengine.engines.ScreenCaptureEngine;
import com.cysavan.mediaengine.engines.ScreenCaptureService;
import com.cysavan.mediaengine.vslam.MarkerInfo;

/**
 * Holds the media engine of the call and the video source open now (a camera or the screen). The
 * frames of that source go to the engine as the local video.
 */
public class MediaEngineHolder {
    private static final String TAG = "MediaEngineHolder";
    private static final MediaEngineHolder INSTANCE = new MediaEngineHolder();

    private Context mContext;
    private volatile IMediaEngine mMediaEngine;
    private ICameraEngine mCameraEngine;
    private SurfaceTexture mSurfaceTexture;
    private IMediaEngine.ChannelStatusListener mStatusListener;
    private IMediaEngine.ChannelVolumeListener mVolumeListener;
    private String mChannelId;
    private volatile int mCameraErrorCode;

    private final ICameraEngine.OnNewFrameListener mFrameListener = new ICameraEngine.OnNewFrameListener() {
        @Override
        public void onNewFrame(byte[] data, int width, int height, int rotation) {
            IMediaEngine engine = mMediaEngine;
            if (engine != null) {
                engine.pushVideoFrame(data, width, height, rotation);
            }
        }

        @Override
        public void onTextureFrame(SurfaceTexture surfaceTexture, float[] matrix, int width, int height, int rotation) {
            // The engine takes NV21 frames only.
        }

        @Override
        public void onError(int error) {
            XLog.e(TAG, "camera error %d", error);
            mCameraErrorCode = error;
        }
    };

    private MediaEngineHolder() {
    }

    public static MediaEngineHolder getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public IMediaEngine getMediaEngine() {
        return mMediaEngine;
    }

    /** The channel listeners set before move to the new engine. */
    public void setMediaEngine(IMediaEngine engine) {
        mMediaEngine = engine;
        if (engine != null) {
            engine.setChannelListener(mStatusListener, mVolumeListener);
        }
    }

    /** The video source open now, null when none is. */
    public ICameraEngine getCameraEngine() {
        return mCameraEngine;
    }

    /** The error the open source reported, 0 when it reported none since it was opened. */
    public int getCameraErrorCode() {
        return mCameraErrorCode;
    }

    /** Closes the source open now, then opens this one. */
    public synchronized void openCamera(int quality, ICameraEngine engine) {
        XLog.i(TAG, "openCamera quality:%d front:%s", quality, engine.isFrontCamera());
        closeCamera();
        mCameraErrorCode = 0;
        mCameraEngine = engine;
        mSurfaceTexture = new SurfaceTexture(0);
        engine.setOnNewFrameListener(mFrameListener);
        engine.openCamera(quality, mSurfaceTexture);
    }

    /** Closing the screen capture stops ScreenCaptureService too. */
    public synchronized void closeCamera() {
        if (mCameraEngine == null) {
            return;
        }
        XLog.i(TAG, "closeCamera");
        if (mCameraEngine instanceof ScreenCaptureEngine) {
            mContext.stopService(new Intent(mContext, ScreenCaptureService.class));
        }
        mCameraEngine.closeCamera();
        mCameraEngine.setOnNewFrameListener(null);
        mCameraEngine = null;
        mSurfaceTexture.release();
        mSurfaceTexture = null;
    }

    /**
     * Selects the next registered camera and, when a source is open, opens that camera in its
     * place.
     */
    public synchronized void reverseCamera(int quality) {
        ICameraEngine next = CameraPlugin.getInstance().nextCameraEngine(true);
        if (next != null && mCameraEngine != null) {
            openCamera(quality, next);
        }
    }

    /** Either listener may be null; the engine reports to these from now on. */
    public void setChannelListener(IMediaEngine.ChannelStatusListener statusListener,
                                   IMediaEngine.ChannelVolumeListener volumeListener) {
        mStatusListener = statusListener;
        mVolumeListener = volumeListener;
        IMediaEngine engine = mMediaEngine;
        if (engine != null) {
            engine.setChannelListener(statusListener, volumeListener);
        }
    }

    public void enterChannel(String userId, String channelId, int quality, boolean enableCBR, String arPath) {
        XLog.i(TAG, "enterChannel userId:%s channelId:%s", userId, channelId);
        mChannelId = channelId;
        mMediaEngine.enterChannel(userId, channelId, quality, enableCBR, arPath);
    }

    public void leaveChannel() {
        XLog.i(TAG, "leaveChannel %s", mChannelId);
        mChannelId = null;
        IMediaEngine engine = mMediaEngine;
        if (engine != null) {
            engine.leaveChannel();
        }
    }

    /** An empty channelId asks whether any channel is entered. */
    public boolean isInChannel(String channelId) {
        String current = mChannelId;
        return current != null && (channelId.isEmpty() || channelId.equals(current));
    }

    /**
     * The capture engine becomes the open source, then ScreenCaptureService starts it and reports
     * its start, errors and stop as broadcasts; the service runs until that source is closed.
     */
    public void startScreenCapture(int quality, ICameraEngine engine) {
        openCamera(quality, engine);
        mContext.startService(new Intent(mContext, ScreenCaptureService.class));
    }

    public void stopScreenCapture() {
        closeCamera();
    }

    public void startSlam() {
        mMediaEngine.startSlam();
    }

    public void stopSlam(boolean keepMarks) {
        mMediaEngine.stopSlam(keepMarks);
    }

    /** Places a mark of the conference in the SLAM scene of the engine. */
    public void addSlamMark(Sync.CSync.SlamMarkNotify notify) {
        MarkerInfo marker = new MarkerInfo();
        marker.id = notify.getMarkId();
        marker.type = MarkerInfo.MarkType.values()[notify.getType()];
        marker.color = notify.getColor();
        marker.x = notify.getPoint().getX();
        marker.y = notify.getPoint().getY();
        marker.text = notify.getText();
        marker.imagePath = notify.getImagePath();
        mMediaEngine.addSlamMark(marker);
    }

    /** Closes the source, leaves the channel and destroys the engine. */
    public void destroy() {
        XLog.i(TAG, "destroy");
        closeCamera();
        leaveChannel();
        IMediaEngine engine = mMediaEngine;
        mMediaEngine = null;
        if (engine != null) {
            engine.destroy();
        }
    }
}
