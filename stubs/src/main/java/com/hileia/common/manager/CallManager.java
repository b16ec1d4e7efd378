// Stand-in for the conference/IM engine: calls of the client logged in (call, join, invite, accept, hang up).
package com.hileia.common.manager;

import com.hileia.common.entity.proto.Enums;
import com.hileia.common.server.ConferenceServer;

public class CallManager {
    /** returns the session id; the called users ring until they accept or refuse */
    public String call(Enums.SessionSource source, String extra, String[] userIds) {
        return ConferenceServer.call(getSelfUserId(), userIds);
    }

    /** returns the session id of the room, or "" (and a close with 20) when the room or key is wrong */
    public String join(Enums.SessionSource source, String extra, String roomId, int roomKey, boolean micOff) {
        return ConferenceServer.join(getSelfUserId(), roomId, roomKey, micOff);
    }

    public int invite(String sessionId, String[] userIds) {
        return ConferenceServer.invite(sessionId, getSelfUserId(), userIds);
    }

    /** answers a ringing session */
    public int accept(String sessionId) {
        return ConferenceServer.accept(sessionId, getSelfUserId());
    }

    /** refuses a ringing session or leaves a talking one; the session then closes for this client with 20 */
    public int hangup(String sessionId) {
        return ConferenceServer.leave(sessionId, getSelfUserId());
    }

    public CallSession getSessionById(String sessionId) {
        return ConferenceServer.session(sessionId) == null ? null : new CallSession(sessionId);
    }

    /** the session this client rings or talks in, null when none */
    public CallSession getCurCallSession() {
        ConferenceServer.Session session = ConferenceServer.currentSession(getSelfUserId());
        return session == null ? null : new CallSession(session.getId());
    }

    public String getSelfUserId() {
        String userId = ConferenceServer.localUserId();
        return userId == null ? "" : userId;
    }
}
