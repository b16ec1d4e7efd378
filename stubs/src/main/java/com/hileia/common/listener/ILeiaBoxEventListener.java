// Stand-in for the conference/IM engine: the one listener through which it notifies the app, on the main looper.
package com.hileia.common.listener;

import com.hileia.common.entity.proto.EntityOuterClass.Entity;
import com.hileia.common.entity.proto.Sync.CSync;

public interface ILeiaBoxEventListener {
    // a user calls this client; the session rings until accept or hangup (or the ring times out: close 29)
    void onIncomingCall(String sessionId, Entity.UserInfo caller);

    // 4 talking, 5 closed with closeReason (this client's own view: it gets 5 when it leaves)
    void onSessionStateChanged(Entity.SessionStateInfo info);

    void onUserJoined(Entity.ChannelUserStateInfo info);

    void onUserStateChanged(Entity.ChannelUserStateInfo info);

    void onUserQuit(Entity.ChannelUserStateInfo info);

    void onChannelMessageStatusChanged(Entity.ChannelMsgInfo info);

    // file transfer progress in percent
    void onProgress(String progress);

    void onMark(CSync.SyncMarkNotify mark);

    void onDrawData(CSync.DrawDataWebNotify draw);

    void onDrawClear(CSync.DrawDataArrayNotify clear);

    // the strokes left on the board after a revoke
    void onDrawRevoke(CSync.DrawDataArrayNotify left);

    void onSlam2DMark(CSync.SlamMarkNotify mark);

    // null: every SLAM 2D mark was removed
    void onSlam2DMarkRemove(CSync.DrawRevokeNotify removed);

    // also sent to the user who changed the mode
    void onCooperationModeChanged(Entity.ChannelCooperationInfo info);

    void onRemoteControl(CSync.RemoteControl control);

    void onCameraZoom(CSync.CameraZoomNotify zoom);
}
