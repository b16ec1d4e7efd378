// Stand-in for the LeiaRTC media engine: an in-process channel whose users are the talking members of the conference stand-in's session of that room.
package com.cysavan.mediaengine.leiartcimpl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cysavan.mediaengine.api.IMediaEngine;
import com.cysavan.mediaengine.entity.EngineConfigInfo;
import com.cysavan.mediaengine.entity.MediaAudioVolumeInfo;
import com.cysavan.mediaengine.entity.MediaConfig;
import com.cysavan.mediaengine.entity.NetworkLost;
import com.cysavan.mediaengine.entity.NetworkQuality;
import com.cysavan.mediaengine.vslam.MarkerInfo;
import com.hileia.common.entity.proto.EntityOuterClass.Entity;
import com.hileia.common.server.ConferenceServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * While in a channel it reads the conference server on the main looper every {@link #POLL_MS}:
 * members who start or stop talking in the session whose roomId is the channel id are reported as
 * onUserJoined / onUserOffline, and every talking member's volume (128 with the mic open, else 0;
 * remote ones scaled by the playback volume, 0 while the speaker is muted or the channel paused)
 * through the volume listener. Every report interval it reports the local network as excellent.
 * Local frames pushed while in the channel and not paused are counted as sent.
 */
public class LeiaRtcMediaEngine implements IMediaEngine {
    public static final long POLL_MS = 500;
    private static final int SPEAKING = 128;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final boolean mAecOn;
    private final Set<String> mPeers = new LinkedHashSet<>();
    private final List<MarkerInfo> mSlamMarks = Collections.synchronizedList(new ArrayList<>());
    private volatile ChannelStatusListener mStatusListener;
    private volatile ChannelVolumeListener mVolumeListener;
    private volatile String mUserId;
    private volatile String mChannelId;
    private volatile boolean mPaused;
    private volatile boolean mSpeakerMuted;
    private volatile int mPlaybackVolume = 100;
    private volatile boolean mSlam;
    private volatile long mSentFrames;
    private EngineConfigInfo mConfig;
    private MediaConfig mMediaConfig;
    private boolean mLandscape;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            poll();
            mHandler.postDelayed(this, POLL_MS);
        }
    };

    private final Runnable mReport = new Runnable() {
        @Override
        public void run() {
            ChannelStatusListener l = mStatusListener;
            if (l != null) {
                NetworkQuality quality = new NetworkQuality();
                quality.userId = "0";
                quality.upLinkQuality = 1;
                quality.downLinkQuality = 1;
                l.onNetworkQuality(quality);
                l.onRtcStats(new NetworkLost());
            }
            MediaConfig config = mMediaConfig;
            mHandler.postDelayed(this, config == null || config.reportInterval <= 0 ? 2000 : config.reportInterval);
        }
    };

    public LeiaRtcMediaEngine(Context context, boolean aecOn) {
        mAecOn = aecOn;
    }

    @Override
    public void init(EngineConfigInfo config) {
        mConfig = config;
    }

    @Override
    public void destroy() {
        leaveChannel();
        mStatusListener = null;
        mVolumeListener = null;
    }

    @Override
    public String getVersion() {
        return "leiartc-standin-1.0";
    }

    @Override
    public void setMediaConfig(MediaConfig config) {
        mMediaConfig = config;
    }

    @Override
    public void setLandscape(boolean landscape) {
        mLandscape = landscape;
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        mPlaybackVolume = volume;
    }

    @Override
    public void muteSpeaker(boolean mute) {
        mSpeakerMuted = mute;
    }

    @Override
    public void setChannelListener(ChannelStatusListener statusListener, ChannelVolumeListener volumeListener) {
        mStatusListener = statusListener;
        mVolumeListener = volumeListener;
    }

    /** answers onJoinChannelSuccess on the main looper, then reports the users of the channel */
    @Override
    public void enterChannel(String userId, String channelId, int quality, boolean enableCBR, String arPath) {
        mUserId = userId;
        mChannelId = channelId;
        mHandler.post(() -> {
            synchronized (mPeers) {
                mPeers.clear();
            }
            ChannelStatusListener l = mStatusListener;
            if (l != null) {
                l.onJoinChannelSuccess();
            }
            mHandler.removeCallbacks(mPoll);
            mHandler.removeCallbacks(mReport);
            mHandler.post(mPoll);
            mHandler.post(mReport);
        });
    }

    @Override
    public void leaveChannel() {
        mChannelId = null;
        mHandler.removeCallbacksAndMessages(null);
        synchronized (mPeers) {
            mPeers.clear();
        }
    }

    @Override
    public void pauseChannel() {
        mPaused = true;
    }

    @Override
    public void resumeChannel() {
        mPaused = false;
    }

    @Override
    public void pushVideoFrame(byte[] data, int width, int height, int rotation) {
        if (mChannelId != null && !mPaused) {
            mSentFrames++;
        }
    }

    public long getSentFrames() {
        return mSentFrames;
    }

    @Override
    public void startSlam() {
        mSlamMarks.clear();
        mSlam = true;
    }

    @Override
    public void stopSlam(boolean keepMarks) {
        mSlam = false;
        if (!keepMarks) {
            mSlamMarks.clear();
        }
    }

    /** kept while SLAM runs */
    @Override
    public void addSlamMark(MarkerInfo marker) {
        if (mSlam) {
            mSlamMarks.add(marker);
        }
    }

    public List<MarkerInfo> getSlamMarks() {
        return new ArrayList<>(mSlamMarks);
    }

    private void poll() {
        String channelId = mChannelId;
        if (channelId == null) {
            return;
        }
        ConferenceServer.Session session = ConferenceServer.sessionByRoom(channelId);
        List<Entity.ChannelUserStateInfo> members = session == null || session.getState() == 5
                ? Collections.emptyList() : session.getMembers();
        Set<String> talking = new LinkedHashSet<>();
        List<MediaAudioVolumeInfo> speakers = new ArrayList<>();
        int total = 0;
        for (Entity.ChannelUserStateInfo m : members) {
            if (m.getSessionState() != 4) {
                continue;
            }
            boolean self = m.getUserID().equals(mUserId);
            int volume = !m.getIsMicOpen() || mPaused ? 0 : self ? SPEAKING
                    : mSpeakerMuted ? 0 : SPEAKING * mPlaybackVolume / 100;
            if (!self) {
                talking.add(m.getUserID());
            }
            try {
                speakers.add(new MediaAudioVolumeInfo(self ? 0 : Integer.parseInt(m.getUserID()), volume));
                total = Math.min(255, total + volume);
            } catch (NumberFormatException e) {
                // the engine's uids are numbers; a user id that is none has no volume
            }
        }
        List<String> joined = new ArrayList<>();
        List<String> left = new ArrayList<>();
        synchronized (mPeers) {
            for (String id : talking) {
                if (!mPeers.contains(id)) {
                    joined.add(id);
                }
            }
            for (String id : mPeers) {
                if (!talking.contains(id)) {
                    left.add(id);
                }
            }
            mPeers.clear();
            mPeers.addAll(talking);
        }
        ChannelStatusListener status = mStatusListener;
        if (status != null) {
            for (String id : joined) {
                status.onUserJoined(id);
            }
            for (String id : left) {
                status.onUserOffline(id);
            }
        }
        ChannelVolumeListener volumes = mVolumeListener;
        if (volumes != null && !speakers.isEmpty()) {
            volumes.onAudioVolumeIndication(speakers, total);
        }
    }
}
