package com.cysavan.mediaengine.entity;

/**
 * Video settings of a channel; bit rates in kbps, reportInterval in ms.
 */
public class MediaConfig {
    public boolean enableBeauty;
    public boolean enableSecondStream;
    public boolean hwEncode;
    public boolean hwDecode;
    public int fps;
    public int width;
    public int height;
    public int maxBitRate;
    public int minBitRate;
    public int reportInterval;
}
