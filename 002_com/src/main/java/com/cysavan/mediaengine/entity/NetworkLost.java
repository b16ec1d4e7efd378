package com.cysavan.mediaengine.entity;

/**
 * Packet loss statistics of the channel; no field of it is read.
 */
public class NetworkLost {
}
