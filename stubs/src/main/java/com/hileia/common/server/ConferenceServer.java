// Stand-in for the conference/IM engine: the conference server behind it, in process, with the peers a run acts as.
package com.hileia.common.server;

import android.os.Handler;
import android.os.Looper;

import com.hileia.common.enginer.LeiaBoxEngine;
import com.hileia.common.entity.proto.EntityOuterClass.Entity;
import com.hileia.common.entity.proto.Retcode.RetCode;
import com.hileia.common.entity.proto.Sync.CSync;
import com.hileia.common.listener.ILeiaBoxEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Accounts and sessions (members, cooperation mode, board, marks, files). Every user, this client
 * (the one logged in on {@link LeiaBoxEngine}) and the peers alike, acts through the same calls;
 * this client gets what concerns it through the engine's listener on the main looper.
 * Member sessionState: 0 ringing, 1 out (stateReason 1 left, 3 busy or refused, 8 offline or no
 * answer), 4 talking. Session state: 1 calling, 4 talking (two or more talk), 5 closed.
 */
public final class ConferenceServer {
    public static final int RING_TIMEOUT_MS = 60000;
    /** device type given to the account this client logs in with: AR glasses */
    public static final int DEVICE_GLASSES = 3;

    private static final int OK = RetCode.RC_OK_VALUE;
    private static final int FAILED = RetCode.RC_FAILED_VALUE;
    private static final Object LOCK = new Object();
    private static final Random RANDOM = new Random();
    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    private static final Map<String, Session> SESSIONS = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> REQUESTS = new HashMap<>();
    private static final Entity.MediaEngineConfigInfo MEDIA = Entity.MediaEngineConfigInfo.newBuilder()
            .setMediaType(3)
            .setLeiartc(Entity.LeiaRtcConfig.newBuilder().setAppId("leiartc").setAppKey("leiabox")
                    .addServerAddress("127.0.0.1"))
            .build();
    private static String localUserId;
    private static int lastId;
    private static int maxOpenMics = 16;
    private static int maxOpenVideos = 16;
    private static Handler handler;

    private ConferenceServer() {
    }

    public static final class Account {
        public final String userId;
        public final String name;
        public final String avatarUrl;
        public final int deviceType;

        Account(String userId, String name, String avatarUrl, int deviceType) {
            this.userId = userId;
            this.name = nz(name);
            this.avatarUrl = nz(avatarUrl);
            this.deviceType = deviceType;
        }
    }

    private static final class Member {
        final String userId;
        final String name;
        final int deviceType;
        int state = 1;
        int reason;
        int ring;
        boolean mic = true;
        boolean video;
        boolean speaker = true;

        Member(String userId) {
            Account a = ACCOUNTS.get(userId);
            this.userId = userId;
            this.name = a == null ? "" : a.name;
            this.deviceType = a == null ? 0 : a.deviceType;
        }
    }

    public static final class Session {
        final String id;
        final String roomId;
        final int roomKey;
        final String creatorId;
        final long createdAt = System.currentTimeMillis();
        int state = 1;
        int closeReason;
        int lastReason;
        boolean talked;
        final Map<String, Member> members = new LinkedHashMap<>();
        Entity.ChannelCooperationInfo cooperation = Entity.ChannelCooperationInfo.getDefaultInstance();
        final List<CSync.DrawDataWebNotify> board = new ArrayList<>();
        final List<CSync.SyncMarkNotify> marks = new ArrayList<>();
        final List<CSync.SlamMarkNotify> slamMarks = new ArrayList<>();
        final List<Entity.ChannelMsgInfo> files = new ArrayList<>();

        Session(String id, String roomId, int roomKey, String creatorId) {
            this.id = id;
            this.roomId = roomId;
            this.roomKey = roomKey;
            this.creatorId = creatorId;
        }

        public String getId() {
            return id;
        }

        public String getRoomId() {
            return roomId;
        }

        public int getRoomKey() {
            return roomKey;
        }

        public String getCreatorId() {
            return creatorId;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public int getState() {
            synchronized (LOCK) {
                return state;
            }
        }

        public int getCloseReason() {
            synchronized (LOCK) {
                return closeReason;
            }
        }

        public Entity.ChannelCooperationInfo getCooperation() {
            synchronized (LOCK) {
                return cooperation;
            }
        }

        /** every member, isSelf seen from this client */
        public List<Entity.ChannelUserStateInfo> getMembers() {
            synchronized (LOCK) {
                List<Entity.ChannelUserStateInfo> list = new ArrayList<>();
                for (Member m : members.values()) {
                    list.add(info(m, 0));
                }
                return list;
            }
        }

        /** the strokes on the board now */
        public List<CSync.DrawDataWebNotify> getBoard() {
            synchronized (LOCK) {
                return new ArrayList<>(board);
            }
        }

        public List<CSync.SyncMarkNotify> getMarks() {
            synchronized (LOCK) {
                return new ArrayList<>(marks);
            }
        }

        public List<CSync.SlamMarkNotify> getSlamMarks() {
            synchronized (LOCK) {
                return new ArrayList<>(slamMarks);
            }
        }

        /** files sent in the channel (status 2, url and the sender's localPath) */
        public List<Entity.ChannelMsgInfo> getFiles() {
            synchronized (LOCK) {
                return new ArrayList<>(files);
            }
        }
    }

    // ---------------------------------------------------------------- accounts, reading

    public static void reset() {
        synchronized (LOCK) {
            ACCOUNTS.clear();
            SESSIONS.clear();
            REQUESTS.clear();
            localUserId = null;
            lastId = 0;
            maxOpenMics = 16;
            maxOpenVideos = 16;
        }
    }

    public static Account addAccount(String userId, String name, String avatarUrl, int deviceType) {
        synchronized (LOCK) {
            Account a = new Account(userId, name, avatarUrl, deviceType);
            ACCOUNTS.put(userId, a);
            return a;
        }
    }

    public static Account account(String userId) {
        synchronized (LOCK) {
            return ACCOUNTS.get(userId);
        }
    }

    public static List<Account> accounts() {
        synchronized (LOCK) {
            return new ArrayList<>(ACCOUNTS.values());
        }
    }

    public static Session session(String sessionId) {
        synchronized (LOCK) {
            return SESSIONS.get(sessionId);
        }
    }

    public static Session sessionByRoom(String roomId) {
        synchronized (LOCK) {
            for (Session s : SESSIONS.values()) {
                if (s.roomId.equals(roomId)) {
                    return s;
                }
            }
            return null;
        }
    }

    public static List<Session> sessions() {
        synchronized (LOCK) {
            return new ArrayList<>(SESSIONS.values());
        }
    }

    /** the session the user rings or talks in, null when none */
    public static Session currentSession(String userId) {
        synchronized (LOCK) {
            Session found = null;
            for (Session s : SESSIONS.values()) {
                Member m = s.state == 5 ? null : s.members.get(userId);
                if (m != null && (m.state == 0 || m.state == 4)) {
                    found = s;
                }
            }
            return found;
        }
    }

    /** opening a mic or camera past these counts in a session answers 4028 */
    public static void setMediaLimits(int maxMics, int maxVideos) {
        synchronized (LOCK) {
            maxOpenMics = maxMics;
            maxOpenVideos = maxVideos;
        }
    }

    public static Entity.MediaEngineConfigInfo mediaEngineConfig() {
        return MEDIA;
    }

    public static String localUserId() {
        synchronized (LOCK) {
            return localUserId;
        }
    }

    public static Peer peer(String userId) {
        return new Peer(userId);
    }

    // ---------------------------------------------------------------- this client

    /** signs this client in; an account not known yet is opened with the given name */
    public static int login(String userId, String name) {
        if (userId == null || userId.isEmpty()) {
            return FAILED;
        }
        synchronized (LOCK) {
            if (!ACCOUNTS.containsKey(userId)) {
                addAccount(userId, name, "", DEVICE_GLASSES);
            }
            localUserId = userId;
            return OK;
        }
    }

    /** signs this client out; its session closes for it with 108 */
    public static void logout() {
        synchronized (LOCK) {
            Session s = localUserId == null ? null : currentSession(localUserId);
            if (s != null) {
                toLocal(closed(s.id, RetCode.RC_LOCAL_CLOSED_VALUE));
                out(s, s.members.get(localUserId));
            }
            localUserId = null;
        }
    }

    // ---------------------------------------------------------------- calls

    /** the caller calls the users; the session closes with 6 when nobody but the caller is left to call */
    public static String call(String callerId, String[] userIds) {
        synchronized (LOCK) {
            lastId++;
            Session s = new Session("session-" + lastId, String.valueOf(100000 + lastId),
                    1000 + RANDOM.nextInt(9000), callerId);
            SESSIONS.put(s.id, s);
            Member caller = new Member(callerId);
            caller.state = 4;
            s.members.put(callerId, caller);
            for (String id : userIds) {
                if (!id.equals(callerId)) {
                    ring(s, id, callerId);
                }
            }
            if (s.members.size() == 1) {
                close(s, RetCode.RC_CALL_SELF_VALUE);
            } else {
                settle(s);
            }
            return s.id;
        }
    }

    public static int invite(String sessionId, String actorId, String[] userIds) {
        synchronized (LOCK) {
            Session s = SESSIONS.get(sessionId);
            if (talking(s, actorId) == null) {
                return FAILED;
            }
            for (String id : userIds) {
                ring(s, id, actorId);
            }
            return OK;
        }
    }

    /** a ringing user answers, with its mic open */
    public static int accept(String sessionId, String userId) {
        synchronized (LOCK) {
            Session s = SESSIONS.get(sessionId);
            Member m = member(s, userId);
            if (m == null || m.state != 0) {
                return FAILED;
            }
            m.mic = true;
            enter(s, m, false);
            return OK;
        }
    }

    /** joins the room's session with its key; returns its id, or "" (and a close with 20) when there is none */
    public static String join(String userId, String roomId, int roomKey, boolean micOff) {
        synchronized (LOCK) {
            Session s = sessionByRoom(roomId);
            if (s == null || s.state == 5 || s.roomKey != roomKey) {
                if (userId.equals(localUserId)) {
                    toLocal(closed("", RetCode.RC_TERMINATED_VALUE));
                }
                return "";
            }
            Member m = s.members.get(userId);
            if (m == null) {
                m = new Member(userId);
                s.members.put(userId, m);
            }
            if (m.state != 4) {
                m.mic = !micOff;
                enter(s, m, m.state != 0);
            }
            return s.id;
        }
    }

    /** refuses while ringing, leaves while talking; the user itself gets its session closed with 20 */
    public static int leave(String sessionId, String userId) {
        synchronized (LOCK) {
            Session s = SESSIONS.get(sessionId);
            Member m = member(s, userId);
            if (m == null || (m.state != 0 && m.state != 4)) {
                return FAILED;
            }
            if (userId.equals(localUserId)) {
                toLocal(closed(sessionId, RetCode.RC_TERMINATED_VALUE));
            }
            out(s, m);
            return OK;
        }
    }

    /** the actor puts a talking member out of the session */
    public static int kick(String sessionId, String actorId, String targetId) {
        synchronized (LOCK) {
            int rc = request(sessionId, actorId, targetId, "hangup", Boolean.TRUE);
            if (rc == OK) {
                leave(sessionId, targetId);
            }
            return rc;
        }
    }

    // ---------------------------------------------------------------- media and requests

    /** mediaType 1 mic, 2 camera, 3 speaker */
    public static int switchMedia(String sessionId, String userId, int mediaType, boolean on) {
        synchronized (LOCK) {
            Session s = SESSIONS.get(sessionId);
            Member m = talking(s, userId);
            if (m == null) {
                return FAILED;
            }
            boolean now = mediaType == 1 ? m.mic : mediaType == 2 ? m.video : m.speaker;
            if (now == on) {
                return OK;
            }
            if (on && (mediaType == 1 && open(s, 1) >= maxOpenMics || mediaType == 2 && open(s, 2) >= maxOpenVideos)) {
                return RetCode.RC_MEDIA_LIMIT_VALUE;
            }
            if (mediaType == 1) {
                m.mic = on;
            } else if (mediaType == 2) {
                m.video = on;
            } else {
                m.speaker = on;
            }
            changed(s, m, mediaType);
            return OK;
        }
    }

    /** closes the mic of every other talking member */
    public static int muteAll(String sessionId, String actorId) {
        synchronized (LOCK) {
            Session s = SESSIONS.get(sessionId);
            Member a = talking(s, actorId);
            if (a == null) {
                return FAILED;
            }
            for (Member m : s.members.values()) {
                if (m != a && m.state == 4) {
                    requests(m.userId).put("muteAll", Boolean.TRUE);
                    if (m.mic) {
                        m.mic = false;
                        changed(s, m, 1);
                    }
                }
            }
            return OK;
        }
    }

    /** a request to a talking member's device (switchLight, switchRemoteCamera, zoom, focus, hangup), kept per user */
    public static int request(String sessionId, String actorId, String targetId, String name, Object value) {
        synchronized (LOCK) {
            Session s = SESSIONS.get(sessionId);
            if (talking(s, actorId) == null || talking(s, targetId) == null) {
                return FAILED;
            }
            requests(targetId).put(name, value);
            return OK;
        }
    }

    // ---------------------------------------------------------------- cooperation and board

    /** starts a mode (the actor owns it) or, with Normal, ends the actor's mode; another owner's mode blocks both */
    public static int setCooperation(String sessionId, String actorId, Entity.CooperationType type,
                                     String beCtrlId, String imageUrl) {
        synchronized (LOCK) {
            Session s = SESSIONS.get(sessionId);
            if (talking(s, actorId) == null) {
                return FAILED;
            }
            Entity.ChannelCooperationInfo now = s.cooperation;
            boolean active = now.getType() != Entity.CooperationType.Normal;
            if (active && !now.getOwnerId().equals(actorId) || !active && type == Entity.CooperationType.Normal) {
                return FAILED;
            }
            if (type == Entity.CooperationType.Normal) {
                cooperate(s, now.toBuilder().setType(type).build());
            } else {
                cooperate(s, Entity.ChannelCooperationInfo.newBuilder().setType(type).setOwnerId(actorId)
                        .setBeCtrlId(nz(beCtrlId)).setOwnerUrl(nz(imageUrl)).setReceiverUrl(nz(imageUrl)).build());
            }
            return OK;
        }
    }

    public static int draw(String sessionId, String actorId, CSync.DrawDataWebNotify draw) {
        synchronized (LOCK) {
            return stroke(SESSIONS.get(sessionId), actorId, draw).isEmpty() ? FAILED : OK;
        }
    }

    /** takes back the actor's last stroke, or in SLAM mode its last SLAM mark */
    public static int erase(String sessionId, String actorId) {
        synchronized (LOCK) {
            Session s = SESSIONS.get(sessionId);
            if (talking(s, actorId) == null) {
                return FAILED;
            }
            boolean slam = s.cooperation.getType() == Entity.CooperationType.SlamAnnotation;
            for (int i = (slam ? s.slamMarks : s.board).size() - 1; i >= 0; i--) {
                if (slam && s.slamMarks.get(i).getUserId().equals(actorId)) {
                    return unmark(s, actorId, s.slamMarks.get(i).getMarkId());
                }
                if (!slam && s.board.get(i).getUserId().equals(actorId)) {
                    return revoke(s, actorId, s.board.get(i).getDrawId());
                }
            }
            return FAILED;
        }
    }

    /** clears the board, or in SLAM mode every SLAM mark */
    public static int clear(String sessionId, String actorId) {
        synchronized (LOCK) {
            Session s = SESSIONS.get(sessionId);
            if (talking(s, actorId) == null) {
                return FAILED;
            }
            if (s.cooperation.getType() == Entity.CooperationType.SlamAnnotation) {
                return unmark(s, actorId, null);
            }
            s.board.clear();
            final CSync.DrawDataArrayNotify cleared = CSync.DrawDataArrayNotify.newBuilder().setUserId(actorId).build();
            relay(s, actorId, l -> l.onDrawClear(cleared));
            return OK;
        }
    }

    public static int mark(String sessionId, String actorId, CSync.SyncMarkNotify mark) {
        synchronized (LOCK) {
            Session s = SESSIONS.get(sessionId);
            if (talking(s, actorId) == null) {
                return FAILED;
            }
            final CSync.SyncMarkNotify sent = mark.toBuilder().setUserId(actorId).build();
            s.marks.add(sent);
            relay(s, actorId, l -> l.onMark(sent));
            return OK;
        }
    }

    public static int slamMark(String sessionId, String actorId, CSync.SlamMarkNotify mark) {
        synchronized (LOCK) {
            return slam(SESSIONS.get(sessionId), actorId, mark).isEmpty() ? FAILED : OK;
        }
    }

    // ---------------------------------------------------------------- files

    /**
     * Sends a file (type 1 board image, 2 file) to the channel. The sender sees 1, progress, then 2
     * with url {"text":"/channel/roomId/name"} (3 when the file cannot be read); this client as a
     * receiver sees 5, progress, then 6 with the copy in its download folder (7 when the copy fails).
     */
    public static int sendFile(String sessionId, String actorId, String path, int type) {
        final File file = new File(path);
        final String name = file.getName();
        synchronized (LOCK) {
            Session s = SESSIONS.get(sessionId);
            if (talking(s, actorId) == null) {
                return FAILED;
            }
            boolean readable = file.isFile() && file.canRead();
            String url = "{\"text\":\"/channel/" + s.roomId + "/" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
            if (readable) {
                s.files.add(message(2, type, name, url, path));
            }
            if (actorId.equals(localUserId)) {
                toLocal(messageEvent(message(1, type, name, "", path)));
                toLocal(l -> l.onProgress(readable ? "100" : "0"));
                toLocal(messageEvent(message(readable ? 2 : 3, type, name, readable ? url : "", path)));
                return readable ? OK : FAILED;
            }
            if (!readable) {
                return FAILED;
            }
            if (!localTalking(s)) {
                return OK;
            }
            toLocal(messageEvent(message(5, type, name, url, "")));
        }
        // this client downloads it into its download folder; the app keeps what it wants in the channel folder
        File copy = new File(LeiaBoxEngine.getInstance().settingManager().getRootDir(), "download/" + name);
        copy.getParentFile().mkdirs();
        boolean copied = copy(file, copy);
        toLocal(l -> l.onProgress(copied ? "100" : "0"));
        toLocal(messageEvent(message(copied ? 6 : 7, type, name, "", copied ? copy.getAbsolutePath() : "")));
        return OK;
    }

    // ---------------------------------------------------------------- peers

    /** a remote user as a run plays it; each call acts in the session the user rings or talks in */
    public static final class Peer {
        private final String userId;

        Peer(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }

        private String sessionId() {
            Session s = currentSession(userId);
            return s == null ? "" : s.id;
        }

        /** calls this client (and the other users given); returns the session id */
        public String callClient(String... otherUserIds) {
            String[] ids = new String[otherUserIds.length + 1];
            ids[0] = nz(localUserId());
            System.arraycopy(otherUserIds, 0, ids, 1, otherUserIds.length);
            return call(userId, ids);
        }

        public int accept() {
            return ConferenceServer.accept(sessionId(), userId);
        }

        public int refuse() {
            synchronized (LOCK) {
                Session s = currentSession(userId);
                return s == null || s.members.get(userId).state != 0 ? FAILED : ConferenceServer.leave(s.id, userId);
            }
        }

        public int join(String roomId) {
            synchronized (LOCK) {
                Session s = sessionByRoom(roomId);
                return s == null || ConferenceServer.join(userId, roomId, s.roomKey, false).isEmpty() ? FAILED : OK;
            }
        }

        public int leave() {
            return ConferenceServer.leave(sessionId(), userId);
        }

        /** the caller ends the session for everyone (close 20); anyone else leaves it */
        public int hangup() {
            synchronized (LOCK) {
                Session s = currentSession(userId);
                if (s == null || !s.creatorId.equals(userId)) {
                    return leave();
                }
                Member m = s.members.get(userId);
                m.state = 1;
                m.reason = 1;
                close(s, RetCode.RC_TERMINATED_VALUE);
                return OK;
            }
        }

        public int switchMic(boolean on) {
            return switchMedia(sessionId(), userId, 1, on);
        }

        public int switchCamera(boolean on) {
            return switchMedia(sessionId(), userId, 2, on);
        }

        public int switchSpeaker(boolean on) {
            return switchMedia(sessionId(), userId, 3, on);
        }

        public int sendMark(String beCtrlUserId, int color, float x, float y) {
            return mark(sessionId(), userId, CSync.SyncMarkNotify.newBuilder().setBeCtrlUserId(beCtrlUserId)
                    .setColor(color).setPoint(point(x, y)).build());
        }

        /** a stroke through the points x0, y0, x1, y1, ...; returns its drawId ("" when refused) */
        public String sendDraw(int type, int color, float... xy) {
            CSync.DrawDataWebNotify.Builder b = CSync.DrawDataWebNotify.newBuilder().setType(type).setColor(color);
            for (int i = 0; i + 1 < xy.length; i += 2) {
                b.addPoints(point(xy[i], xy[i + 1]));
            }
            synchronized (LOCK) {
                return stroke(currentSession(userId), userId, b.build());
            }
        }

        public int clearDraw() {
            return clear(sessionId(), userId);
        }

        public int revoke(String drawId) {
            synchronized (LOCK) {
                Session s = currentSession(userId);
                return talking(s, userId) == null ? FAILED : ConferenceServer.revoke(s, userId, drawId);
            }
        }

        /** type 0 point, 1 text (content), 2 image (content: its path); returns the markId ("" when refused) */
        public String sendSlamMark(String beControlUserId, int type, float x, float y, String content) {
            CSync.SlamMarkNotify.Builder b = CSync.SlamMarkNotify.newBuilder().setBeControlUserId(beControlUserId)
                    .setType(type).setPoint(point(x, y));
            if (type == 2) {
                b.setImagePath(nz(content));
            } else {
                b.setText(nz(content));
            }
            synchronized (LOCK) {
                return slam(currentSession(userId), userId, b.build());
            }
        }

        /** null removes every SLAM mark */
        public int removeSlamMark(String markId) {
            synchronized (LOCK) {
                Session s = currentSession(userId);
                return talking(s, userId) == null ? FAILED : unmark(s, userId, markId);
            }
        }

        /** starts a mode owned by this user, or ends it with Normal */
        public int changeCooperation(Entity.CooperationType type, String beCtrlId, String imageUrl) {
            return setCooperation(sessionId(), userId, type, beCtrlId, imageUrl);
        }

        /** type: a RemoteControlType number (3 mic); this client gets it when it talks in the session */
        public int remoteControl(int type, boolean onOff, String targetUserId) {
            final CSync.RemoteControl control = CSync.RemoteControl.newBuilder().setType(type).setOnOff(onOff)
                    .setControledUserId(targetUserId).build();
            return toTalking("remoteControl", control, targetUserId, l -> l.onRemoteControl(control));
        }

        public int zoomCamera(String targetUserId, float zoom) {
            final CSync.CameraZoomNotify notify = CSync.CameraZoomNotify.newBuilder().setToUserId(targetUserId)
                    .setZoom(zoom).build();
            return toTalking("zoom", notify, targetUserId, l -> l.onCameraZoom(notify));
        }

        public int sendFile(String path, int type) {
            return ConferenceServer.sendFile(sessionId(), userId, path, type);
        }

        /** the last request of that name another user made to this user (see {@link #request}), or null */
        public Object lastRequest(String name) {
            synchronized (LOCK) {
                return requests(userId).get(name);
            }
        }

        private int toTalking(String name, Object value, String targetUserId, Event event) {
            synchronized (LOCK) {
                Session s = currentSession(userId);
                int rc = s == null ? FAILED : request(s.id, userId, targetUserId, name, value);
                if (rc == OK && localTalking(s)) {
                    toLocal(event);
                }
                return rc;
            }
        }
    }

    // ---------------------------------------------------------------- inside

    private interface Event {
        void send(ILeiaBoxEventListener listener);
    }

    private static synchronized Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static void toLocal(final Event event) {
        handler().post(() -> {
            ILeiaBoxEventListener l = LeiaBoxEngine.getInstance().getEventListener();
            if (l != null) {
                event.send(l);
            }
        });
    }

    private static Event messageEvent(final Entity.ChannelMsgInfo info) {
        return l -> l.onChannelMessageStatusChanged(info);
    }

    private static Member member(Session s, String userId) {
        return s == null || s.state == 5 ? null : s.members.get(userId);
    }

    private static Member talking(Session s, String userId) {
        Member m = member(s, userId);
        return m != null && m.state == 4 ? m : null;
    }

    private static boolean localIn(Session s) {
        Member m = member(s, localUserId);
        return m != null && (m.state == 0 || m.state == 4);
    }

    private static boolean localTalking(Session s) {
        return talking(s, localUserId) != null;
    }

    private static Map<String, Object> requests(String userId) {
        Map<String, Object> map = REQUESTS.get(userId);
        if (map == null) {
            map = new HashMap<>();
            REQUESTS.put(userId, map);
        }
        return map;
    }

    private static int open(Session s, int mediaType) {
        int n = 0;
        for (Member m : s.members.values()) {
            if (m.state == 4 && (mediaType == 1 ? m.mic : m.video)) {
                n++;
            }
        }
        return n;
    }

    private static void ring(final Session s, String userId, String callerId) {
        Member m = s.members.get(userId);
        if (m != null && (m.state == 0 || m.state == 4)) {
            return;
        }
        boolean busy = currentSession(userId) != null;
        if (m == null) {
            m = new Member(userId);
            s.members.put(userId, m);
        }
        if (!ACCOUNTS.containsKey(userId)) {
            m.reason = 8;
            s.lastReason = RetCode.RC_NO_ANSWER_VALUE;
        } else if (busy) {
            m.reason = 3;
            s.lastReason = RetCode.RC_BUSY_VALUE;
        } else {
            final Member ringing = m;
            final int ring = ++m.ring;
            m.state = 0;
            m.reason = 0;
            handler().postDelayed(() -> ringOut(s, ringing, ring), RING_TIMEOUT_MS);
            if (userId.equals(localUserId)) {
                Account a = ACCOUNTS.get(callerId);
                final Entity.UserInfo caller = Entity.UserInfo.newBuilder().setUserID(callerId)
                        .setUserName(a == null ? "" : a.name).build();
                toLocal(l -> l.onIncomingCall(s.id, caller));
            }
        }
        if (localTalking(s)) {
            final Entity.ChannelUserStateInfo info = info(m, 0);
            toLocal(l -> l.onUserJoined(info));
        }
    }

    private static void ringOut(Session s, Member m, int ring) {
        synchronized (LOCK) {
            if (SESSIONS.get(s.id) != s || s.state == 5 || m.state != 0 || m.ring != ring) {
                return;
            }
            boolean local = m.userId.equals(localUserId);
            if (local) {
                toLocal(closed(s.id, RetCode.RC_CALLEE_TIMEOUT_VALUE));
            }
            drop(s, m, 8, local ? RetCode.RC_CALLEE_TIMEOUT_VALUE : RetCode.RC_NO_ANSWER_VALUE);
        }
    }

    private static void enter(Session s, Member m, boolean joined) {
        boolean wasTalking = s.state == 4;
        m.state = 4;
        m.reason = 0;
        if (!m.userId.equals(localUserId) && localTalking(s)) {
            final Entity.ChannelUserStateInfo info = info(m, 0);
            toLocal(joined ? l -> l.onUserJoined(info) : l -> l.onUserStateChanged(info));
        }
        settle(s);
        if (wasTalking && m.userId.equals(localUserId)) {
            toLocal(state(s.id, 4, 0));
        }
    }

    private static void out(Session s, Member m) {
        if (m.state == 0) {
            drop(s, m, 3, RetCode.RC_REFUSED_VALUE);
        } else {
            drop(s, m, 1, RetCode.RC_TERMINATED_VALUE);
        }
    }

    // a member who is out has no mic or camera open any more
    private static void drop(Session s, Member m, int reason, int closeReason) {
        boolean wasTalking = m.state == 4;
        m.state = 1;
        m.mic = false;
        m.video = false;
        m.reason = reason;
        s.lastReason = closeReason;
        if (localTalking(s)) {
            final Entity.ChannelUserStateInfo info = info(m, 0);
            toLocal(wasTalking ? l -> l.onUserQuit(info) : l -> l.onUserStateChanged(info));
        }
        Entity.ChannelCooperationInfo mode = s.cooperation;
        if (mode.getType() != Entity.CooperationType.Normal && mode.getOwnerId().equals(m.userId)) {
            cooperate(s, mode.toBuilder().setType(Entity.CooperationType.Normal).build());
        }
        if (!s.talked && m.userId.equals(s.creatorId)) {
            close(s, closeReason);
        } else {
            settle(s);
        }
    }

    // talking once two talk; closed once fewer than two talk and nobody rings after someone dropped out
    private static void settle(Session s) {
        if (s.state == 5) {
            return;
        }
        int talking = 0;
        int ringing = 0;
        for (Member m : s.members.values()) {
            talking += m.state == 4 ? 1 : 0;
            ringing += m.state == 0 ? 1 : 0;
        }
        if (talking >= 2 && s.state != 4) {
            s.state = 4;
            s.talked = true;
            if (localTalking(s)) {
                toLocal(state(s.id, 4, 0));
            }
        } else if (talking < 2 && ringing == 0 && s.lastReason != 0) {
            close(s, s.talked ? RetCode.RC_TERMINATED_VALUE : s.lastReason);
        }
    }

    private static void close(Session s, int reason) {
        boolean tell = localIn(s);
        s.state = 5;
        s.closeReason = reason;
        if (tell) {
            toLocal(state(s.id, 5, reason));
        }
    }

    private static void changed(Session s, Member m, int mediaType) {
        if (localTalking(s)) {
            final Entity.ChannelUserStateInfo info = info(m, mediaType);
            toLocal(l -> l.onUserStateChanged(info));
        }
    }

    private static void cooperate(Session s, final Entity.ChannelCooperationInfo mode) {
        s.cooperation = mode;
        if (localTalking(s)) {
            toLocal(l -> l.onCooperationModeChanged(mode));
        }
    }

    // to this client unless it is the sender
    private static void relay(Session s, String actorId, Event event) {
        if (!actorId.equals(localUserId) && localTalking(s)) {
            toLocal(event);
        }
    }

    private static String stroke(Session s, String actorId, CSync.DrawDataWebNotify draw) {
        if (talking(s, actorId) == null) {
            return "";
        }
        final CSync.DrawDataWebNotify sent = draw.toBuilder().setUserId(actorId)
                .setDrawId(draw.getDrawId().isEmpty() ? "draw-" + ++lastId : draw.getDrawId()).build();
        s.board.add(sent);
        relay(s, actorId, l -> l.onDrawData(sent));
        return sent.getDrawId();
    }

    private static int revoke(Session s, String actorId, String drawId) {
        for (Iterator<CSync.DrawDataWebNotify> it = s.board.iterator(); it.hasNext(); ) {
            if (it.next().getDrawId().equals(drawId)) {
                it.remove();
                final CSync.DrawDataArrayNotify left = CSync.DrawDataArrayNotify.newBuilder().setUserId(actorId)
                        .addAllDrawData(s.board).build();
                relay(s, actorId, l -> l.onDrawRevoke(left));
                return OK;
            }
        }
        return FAILED;
    }

    private static String slam(Session s, String actorId, CSync.SlamMarkNotify mark) {
        if (talking(s, actorId) == null) {
            return "";
        }
        final CSync.SlamMarkNotify sent = mark.toBuilder().setUserId(actorId)
                .setMarkId(mark.getMarkId().isEmpty() ? "mark-" + ++lastId : mark.getMarkId()).build();
        s.slamMarks.add(sent);
        relay(s, actorId, l -> l.onSlam2DMark(sent));
        return sent.getMarkId();
    }

    private static int unmark(Session s, String actorId, String markId) {
        if (markId == null) {
            s.slamMarks.clear();
            relay(s, actorId, l -> l.onSlam2DMarkRemove(null));
            return OK;
        }
        for (Iterator<CSync.SlamMarkNotify> it = s.slamMarks.iterator(); it.hasNext(); ) {
            if (it.next().getMarkId().equals(markId)) {
                it.remove();
                final CSync.DrawRevokeNotify removed = CSync.DrawRevokeNotify.newBuilder().setUserId(actorId)
                        .setMarkId(markId).build();
                relay(s, actorId, l -> l.onSlam2DMarkRemove(removed));
                return OK;
            }
        }
        return FAILED;
    }

    private static Entity.ChannelUserStateInfo info(Member m, int mediaType) {
        return Entity.ChannelUserStateInfo.newBuilder().setUserID(m.userId).setUserName(m.name)
                .setSessionState(m.state).setStateReason(m.reason).setDeviceType(m.deviceType).setMediaType(mediaType)
                .setIsSelf(m.userId.equals(localUserId)).setIsVideoOpen(m.video).setIsMicOpen(m.mic)
                .setIsSpeakerOpen(m.speaker).build();
    }

    private static Event state(String sessionId, int state, int reason) {
        final Entity.SessionStateInfo info = Entity.SessionStateInfo.newBuilder().setSessionId(sessionId)
                .setSessionState(state).setCloseReason(reason).build();
        return l -> l.onSessionStateChanged(info);
    }

    private static Event closed(String sessionId, int reason) {
        return state(sessionId, 5, reason);
    }

    private static Entity.ChannelMsgInfo message(int status, int type, String name, String url, String path) {
        return Entity.ChannelMsgInfo.newBuilder().setStatus(status).setType(type).setFileName(name).setUrl(url)
                .setLocalPath(path).build();
    }

    private static CSync.Point point(float x, float y) {
        return CSync.Point.newBuilder().setX(x).setY(y).build();
    }

    private static boolean copy(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
