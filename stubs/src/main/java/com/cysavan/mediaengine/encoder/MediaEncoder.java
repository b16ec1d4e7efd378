// Stand-in for the recording encoders (MediaCodec + MediaMuxer): the base, writing what it is given to its file as it is.
package com.cysavan.mediaengine.encoder;

import com.hileia.common.utils.XLog;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class MediaEncoder {
    private static final String TAG = "MediaEncoder";

    private final String mPath;
    private final MediaEncoderListener mListener;
    private OutputStream mOut;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected MediaEncoder(String path, MediaEncoderListener listener) {
        mPath = path;
        mListener = listener;
    }

    public String getPath() {
        return mPath;
    }

    /** opens (empties) the file and reports onPrepared */
    public void prepare() throws IOException {
        synchronized (this) {
            mOut = new BufferedOutputStream(new FileOutputStream(mPath));
        }
        mListener.onPrepared(this);
    }

    public synchronized boolean isRecording() {
        return mOut != null;
    }

    /** false when not recording or when the file cannot be written (the encoder then stops) */
    protected boolean write(byte[] data, int length) {
        synchronized (this) {
            if (mOut == null) {
                return false;
            }
            try {
                mOut.write(data, 0, length);
                return true;
            } catch (IOException e) {
                XLog.e(TAG, "write %s: %s", mPath, e);
            }
        }
        stopRecording();
        return false;
    }

    /** closes the file and reports onStopped; does nothing when not recording */
    public void stopRecording() {
        synchronized (this) {
            if (mOut == null) {
                return;
            }
            try {
                mOut.close();
            } catch (IOException e) {
                XLog.e(TAG, "close %s: %s", mPath, e);
            }
            mOut = null;
        }
        mListener.onStopped(this);
    }
}
