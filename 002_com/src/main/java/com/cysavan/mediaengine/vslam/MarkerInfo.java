package com.cysavan.mediaengine.vslam;

/**
 * A SLAM mark placed on a point of the frame. The ordinal of its type is its type on the wire.
 */
public class MarkerInfo {
    public enum MarkType {
        MARK_POINT, MARK_TEXT, MARK_IMAGE
    }

    public String id;
    public MarkType type;
    public int color;
    public float x;
    public float y;
    public String text;
    public String imagePath;
}
