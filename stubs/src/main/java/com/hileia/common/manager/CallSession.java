// Stand-in for the conference/IM engine: one session as this client sees it, and what it does in it.
package com.hileia.common.manager;

import com.hileia.common.entity.proto.EntityOuterClass.Entity;
import com.hileia.common.entity.proto.Sync.CSync;
import com.hileia.common.server.ConferenceServer;

/** return codes: 0 OK, 1 refused (not talking, no such user, another owner's mode), 4028 media limit */
public class CallSession {
    private final String sessionId;

    CallSession(String sessionId) {
        this.sessionId = sessionId;
    }

    private ConferenceServer.Session session() {
        return ConferenceServer.session(sessionId);
    }

    private static String self() {
        String userId = ConferenceServer.localUserId();
        return userId == null ? "" : userId;
    }

    public String getRoomId() {
        return session() == null ? "" : session().getRoomId();
    }

    public int getRoomKey() {
        return session() == null ? 0 : session().getRoomKey();
    }

    public Entity.ChannelUserData getChannelUserData() {
        Entity.ChannelUserData.Builder data = Entity.ChannelUserData.newBuilder();
        if (session() != null) {
            data.addAllChannelUserArray(session().getMembers());
        }
        return data.build();
    }

    /** type Normal while no mode runs */
    public Entity.ChannelCooperationInfo getChannelCooperationInfo() {
        return session() == null ? Entity.ChannelCooperationInfo.getDefaultInstance() : session().getCooperation();
    }

    public Entity.MediaEngineConfigInfo getMediaEngineConfigInfo() {
        return ConferenceServer.mediaEngineConfig();
    }

    public int switchMic(String userId, boolean on) {
        return ConferenceServer.switchMedia(sessionId, userId, 1, on);
    }

    public int switchCamera(String userId, boolean on) {
        return ConferenceServer.switchMedia(sessionId, userId, 2, on);
    }

    public int switchSpeaker(String userId, boolean on) {
        return ConferenceServer.switchMedia(sessionId, userId, 3, on);
    }

    /** starts a mode this client owns (whiteboard, annotation, freeze with its image, SLAM, screen share) or ends it with Normal */
    public int switchCooperation(Entity.CooperationType type, String beCtrlId, String imageUrl) {
        return ConferenceServer.setCooperation(sessionId, self(), type, beCtrlId, imageUrl);
    }

    public int draw(CSync.DrawDataWebNotify draw) {
        return ConferenceServer.draw(sessionId, self(), draw);
    }

    /** takes back this client's last stroke (in SLAM mode: its last SLAM mark) */
    public int erase() {
        return ConferenceServer.erase(sessionId, self());
    }

    public int clear() {
        return ConferenceServer.clear(sessionId, self());
    }

    public int mark(CSync.SyncMarkNotify mark) {
        return ConferenceServer.mark(sessionId, self(), mark);
    }

    public int slamMark(CSync.SlamMarkNotify mark) {
        return ConferenceServer.slamMark(sessionId, self(), mark);
    }

    /** type 1 board image, 2 file; the statuses come through onChannelMessageStatusChanged */
    public int sendFile(String path, int type) {
        return ConferenceServer.sendFile(sessionId, self(), path, type);
    }

    public int zoom(String userId, int ratio) {
        return ConferenceServer.request(sessionId, self(), userId, "zoom", ratio);
    }

    public int focus(String userId, int x, int y) {
        return ConferenceServer.request(sessionId, self(), userId, "focus", new int[]{x, y});
    }

    public int switchLight(String userId, boolean on) {
        return ConferenceServer.request(sessionId, self(), userId, "switchLight", on);
    }

    public int switchRemoteCamera(String userId) {
        return ConferenceServer.request(sessionId, self(), userId, "switchRemoteCamera", Boolean.TRUE);
    }

    /** puts the user out of the session */
    public int hangup(String userId) {
        return ConferenceServer.kick(sessionId, self(), userId);
    }

    public int muteAll() {
        return ConferenceServer.muteAll(sessionId, self());
    }
}
