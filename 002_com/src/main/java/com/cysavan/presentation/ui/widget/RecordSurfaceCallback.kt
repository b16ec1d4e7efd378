package com.cysavan.presentation.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.SurfaceHolder
import com.hileia.common.utils.XLog
import com.cysavan.mediaengine.MediaEngineConstant
import com.cysavan.mediaengine.encoder.MediaEncoder
import com.cysavan.mediaengine.encoder.MediaVideoEncoder
import com.cysavan.mediaengine.vslam.SlamInfo
import java.io.IOException

/**
 * The recording screen's video pipeline. Between start and stop, camera frames are drawn as a
 * grey picture on the preview surface while that surface exists; between startRecord and
 * stopRecord, each frame of the started size that comes while not suspended goes to the video
 * encoder. Frames may come from the camera's thread.
 */
class RecordSurfaceCallback(ctx: Context, private val rootDir: String) : SurfaceHolder.Callback {

    enum class SourceType {
        LANDSCAPE_FRONT_CAMERA,
        LANDSCAPE_BACK_CAMERA
    }

    @Volatile
    private var surfaceHolder: SurfaceHolder? = null

    @Volatile
    private var previewing = false

    @Volatile
    private var sourceType = SourceType.LANDSCAPE_BACK_CAMERA

    @Volatile
    private var encoder: MediaVideoEncoder? = null

    @Volatile
    private var suspended = false

    private var width = 1280
    private var height = 720
    private var bitmap: Bitmap? = null
    private var pixels = IntArray(0)
    private val dst = Rect()
    private val surfaceLock = Any()
    private var textureWarned = false

    /** true from a successful startRecord to stopRecord, suspended or not */
    val isRecording: Boolean
        get() = encoder?.isRecording == true

    /** resolution as the camera takes it (0 640x360, 1 1280x720, 2 1920x1080): the recorded size */
    fun start(resolution: Int) {
        width = if (resolution == 2) 1920 else if (resolution == 1) 1280 else 640
        height = if (resolution == 2) 1080 else if (resolution == 1) 720 else 360
        previewing = true
        XLog.i(TAG, "start %dx%d, root %s", width, height, rootDir)
    }

    fun stop() {
        previewing = false
    }

    /** a front camera is shown mirrored */
    fun updateSource(type: SourceType) {
        sourceType = type
    }

    /** the listener hears onPrepared once the file is open, onStopped once it is closed */
    fun startRecord(path: String, listener: MediaEncoder.MediaEncoderListener) {
        val videoEncoder = MediaVideoEncoder(path, listener, width, height)
        suspended = false
        encoder = videoEncoder
        try {
            videoEncoder.prepare()
        } catch (e: IOException) {
            XLog.e(TAG, "startRecord %s: %s", path, e)
            encoder = null
        }
    }

    fun stopRecord() {
        val videoEncoder = encoder
        encoder = null
        suspended = false
        videoEncoder?.stopRecording()
    }

    /** frames are dropped, not recorded, until continueRecord */
    fun suspendRecord() {
        suspended = true
    }

    fun continueRecord() {
        suspended = false
    }

    fun inputVideoFrame(
        data: ByteArray, len: Int, w: Int, h: Int, fmt: Int, mirror: Int, tsMs: Long, slam: SlamInfo
    ) {
        if (fmt != MediaEngineConstant.VideoFMT.VIDEO_FMT_NV21 || len < w * h * 3 / 2) return
        val holder = surfaceHolder
        if (previewing && holder != null) {
            drawFrame(holder, data, w, h,
                mirror == MediaEngineConstant.MirrorMode.VIDEO_MIRROR_MODE_ENABLED
                    || sourceType == SourceType.LANDSCAPE_FRONT_CAMERA)
        }
        val videoEncoder = encoder
        if (videoEncoder != null && !suspended && w == videoEncoder.width && h == videoEncoder.height) {
            videoEncoder.encodeFrame(data)
        }
    }

    /** texture frames can only be read in a GL context, which this pipeline has not: they are dropped */
    fun inputVideoFrameGLES(
        st: SurfaceTexture?, texId: Int, matrix: FloatArray?, w: Int, h: Int, fmt: Int, mirror: Int, tsMs: Long
    ) {
        if (!textureWarned) {
            textureWarned = true
            XLog.w(TAG, "texture frames (%dx%d) are not recorded", w, h)
        }
    }

    // The NV21 luma plane as a grey bitmap, as large as the surface holds it, centred.
    private fun drawFrame(holder: SurfaceHolder, data: ByteArray, w: Int, h: Int, mirrored: Boolean) {
        var bmp = bitmap
        if (bmp == null || bmp.width != w || bmp.height != h) {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmap = bmp
            pixels = IntArray(w * h)
        }
        for (i in 0 until w * h) {
            val y = data[i].toInt() and 0xff
            pixels[i] = -0x1000000 or (y shl 16) or (y shl 8) or y
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h)
        synchronized(surfaceLock) {
            if (surfaceHolder !== holder) return
            val canvas = holder.lockCanvas() ?: return
            try {
                val frame = holder.surfaceFrame
                val scale = minOf(frame.width() / w.toFloat(), frame.height() / h.toFloat())
                val dw = (w * scale).toInt()
                val dh = (h * scale).toInt()
                dst.set((frame.width() - dw) / 2, (frame.height() - dh) / 2,
                    (frame.width() + dw) / 2, (frame.height() + dh) / 2)
                canvas.drawColor(Color.BLACK)
                if (mirrored) canvas.scale(-1f, 1f, frame.exactCenterX(), frame.exactCenterY())
                canvas.drawBitmap(bmp, null, dst, null)
            } finally {
                holder.unlockCanvasAndPost(canvas)
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    // Waits for a frame being drawn, so the surface is not used once this returns.
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        synchronized(surfaceLock) {
            surfaceHolder = null
        }
    }

    companion object {
        private const val TAG = "RecordSurfaceCallback"
    }
}
