// Stand-in for the video recording encoder: writes each NV21 frame it is given to its file.
package com.cysavan.mediaengine.encoder;

public class MediaVideoEncoder extends MediaEncoder {
    private final int mWidth;
    private final int mHeight;

    public MediaVideoEncoder(String path, MediaEncoderListener listener, int width, int height) {
        super(path, listener);
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** one NV21 frame of the encoder's size */
    public boolean encodeFrame(byte[] nv21) {
        return write(nv21, mWidth * mHeight * 3 / 2);
    }
}
