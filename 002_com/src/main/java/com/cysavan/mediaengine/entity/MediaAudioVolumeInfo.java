package com.cysavan.mediaengine.entity;

/**
 * The volume (0..255) of one speaker; uid 0 is the local user.
 */
public class MediaAudioVolumeInfo {
    public int uid;
    public int volume;

    public MediaAudioVolumeInfo(int uid, int volume) {
        this.uid = uid;
        this.volume = volume;
    }
}
