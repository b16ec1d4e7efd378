package com.cysavan.mediaengine.entity;

/**
 * Link quality of one user ("0" the local user): 0 unknown, 1 excellent ... 6 down.
 */
public class NetworkQuality {
    public String userId;
    public int upLinkQuality;
    public int downLinkQuality;
}
