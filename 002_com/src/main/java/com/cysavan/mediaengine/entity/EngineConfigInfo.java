package com.cysavan.mediaengine.entity;

import java.util.List;

/**
 * What a media engine needs to start: its type (3 LeiaRTC), credentials, servers and folders.
 */
public class EngineConfigInfo {
    public int mediaType;
    public String appKey;
    public String appSecret;
    public int serverAddressCount;
    public List<String> serverAddressList;
    public String logPath;
    public String rootPath;

    public EngineConfigInfo(int mediaType) {
        this.mediaType = mediaType;
    }
}
