package com.cysavan.mediaengine;

import com.hileia.common.utils.XLog;
import com.cysavan.mediaengine.api.IMediaView;
import com.cysavan.mediaengine.entity.MediaView;

/**
 * Holds the video views of the call and which user's video is shown full screen.
 */
public class MediaViewHolder {
    private static final String TAG = "MediaViewHolder";
    private static final MediaViewHolder INSTANCE = new MediaViewHolder();

    private IMediaView mMediaView;
    private String mFullScreenId;

    private MediaViewHolder() {
    }

    public static MediaViewHolder getInstance() {
        return INSTANCE;
    }

    public IMediaView getMediaView() {
        return mMediaView;
    }

    public void setMediaView(IMediaView mediaView) {
        mMediaView = mediaView;
    }

    public boolean isInFullScreen() {
        return mFullScreenId != null;
    }

    /** The user shown full screen, null when none is. */
    public String getFullScreenId() {
        return mFullScreenId;
    }

    /** Shows the user full screen and hands back the user's view. */
    public MediaView enterFullScreen(String userId) {
        XLog.i(TAG, "enterFullScreen %s", userId);
        mFullScreenId = userId;
        return mMediaView.addVideoView(userId);
    }

    public void exitFullScreen() {
        XLog.i(TAG, "exitFullScreen %s", mFullScreenId);
        mFullScreenId = null;
    }

    /** Leaves full screen and drops every view. */
    public void leaveChannel() {
        mFullScreenId = null;
        if (mMediaView != null) {
            mMediaView.removeAllView();
        }
    }
}
