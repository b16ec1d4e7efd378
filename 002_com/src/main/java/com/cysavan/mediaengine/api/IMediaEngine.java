package com.cysavan.mediaengine.api;

import com.cysavan.mediaengine.entity.EngineConfigInfo;
import com.cysavan.mediaengine.entity.MediaAudioVolumeInfo;
import com.cysavan.mediaengine.entity.MediaConfig;
import com.cysavan.mediaengine.entity.NetworkLost;
import com.cysavan.mediaengine.entity.NetworkQuality;
import com.cysavan.mediaengine.vslam.MarkerInfo;

import java.util.List;

/**
 * An RTC media engine: one channel at a time, local video pushed frame by frame, remote users and
 * their volumes reported through the channel listeners.
 */
public interface IMediaEngine {

    void init(EngineConfigInfo config);

    void destroy();

    String getVersion();

    void setMediaConfig(MediaConfig config);

    void setLandscape(boolean landscape);

    /** 0..100 of the remote users' playback volume */
    void adjustPlaybackSignalVolume(int volume);

    void muteSpeaker(boolean mute);

    /** Either listener may be null; null detaches it. */
    void setChannelListener(ChannelStatusListener statusListener, ChannelVolumeListener volumeListener);

    /** The result arrives as {@link ChannelStatusListener#onJoinChannelSuccess()}. */
    void enterChannel(String userId, String channelId, int quality, boolean enableCBR, String arPath);

    void leaveChannel();

    void pauseChannel();

    void resumeChannel();

    /** One NV21 frame of the local video. */
    void pushVideoFrame(byte[] data, int width, int height, int rotation);

    void startSlam();

    void stopSlam(boolean keepMarks);

    void addSlamMark(MarkerInfo marker);

    interface ChannelStatusListener {
        void onUserJoined(String uid);

        void onUserOffline(String uid);

        void onJoinChannelSuccess();

        void onRtcStats(NetworkLost networkLost);

        /** userId "0" is the local user. */
        void onNetworkQuality(NetworkQuality quality);
    }

    interface ChannelVolumeListener {
        /** uid 0 is the local user; volumes are 0..255. */
        void onAudioVolumeIndication(List<MediaAudioVolumeInfo> speakers, int totalVolume);
    }
}
