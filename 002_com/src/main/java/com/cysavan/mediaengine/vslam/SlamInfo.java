package com.cysavan.mediaengine.vslam;

/**
 * The SLAM pose that goes with one video frame; a frame taken while SLAM does not track carries
 * an empty one.
 */
public class SlamInfo {
}
