package com.cysavan.publiclib.entity.reqresult;

/**
 * A cooperation mode started or ended, posted to LiveDataBus "ctrl_data".
 * type: 0 whiteboard, 1 real-time mark, 2 freeze, 3 SLAM, 4 screen share.
 * Java, because Kotlin callers use both {@code data} and {@code setData(...)}.
 */
public class CtrlResult<T> {
    /** true when the mode starts, false when it ends. */
    private boolean status;
    private boolean isMyself;
    private int type;
    /** The user whose view is controlled; empty when there is none. */
    private String btCtrlId = "";
    private String ownerId;
    private T data;

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean isMyself() {
        return isMyself;
    }

    public void setMyself(boolean myself) {
        isMyself = myself;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBtCtrlId() {
        return btCtrlId;
    }

    public void setBtCtrlId(String btCtrlId) {
        this.btCtrlId = btCtrlId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
