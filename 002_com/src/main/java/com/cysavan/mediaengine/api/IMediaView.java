package com.cysavan.mediaengine.api;

import com.cysavan.mediaengine.entity.MediaView;

/**
 * The video views of a channel, one per user.
 */
public interface IMediaView {

    void init();

    void removeAllView();

    /** The user's view, created on the first call and handed back on later ones. */
    MediaView addVideoView(String userId);

    void removeVideoView(String userId);

    void pauseVideoView(String userId);

    void resumeVideoView(String userId);
}
