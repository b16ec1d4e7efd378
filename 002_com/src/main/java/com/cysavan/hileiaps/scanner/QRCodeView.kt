package com.cysavan.hileiaps.scanner

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.mediaengine.api.ICameraEngine
import com.cysavan.mediaengine.engines.NativeCameraEngine
import java.util.concurrent.Executors

/**
 * A camera scanner: while spotting, the back camera's frames are decoded one at a time off the main
 * thread, and the [Delegate] hears, on the main thread, the text found, a change of the scene's
 * brightness, or a camera that cannot open.
 */
abstract class QRCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), ICameraEngine.OnNewFrameListener {

    interface Delegate {
        fun onScanQRCodeSuccess(result: String?)

        fun onCameraAmbientBrightnessChanged(isDark: Boolean)

        fun onScanQRCodeOpenCameraError()
    }

    val scanBoxView = ScanBoxView(context).also {
        addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private var delegate: Delegate? = null
    private var camera: ICameraEngine? = null
    private var spotting = false
    private var decoding = false
    private var dark: Boolean? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val decoder = Executors.newSingleThreadExecutor()

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    /**
     * Opens the back camera; opening it twice keeps the first.
     */
    fun startCamera() {
        if (camera != null) return
        camera = runCatching {
            NativeCameraEngine(context, false).apply {
                setOnNewFrameListener(this@QRCodeView)
                openCamera(1, null)
            }
        }.onFailure { DebugUtils.loge("QRCodeView#startCamera -> ${it.message}") }.getOrNull()
        if (camera == null) delegate?.onScanQRCodeOpenCameraError()
    }

    /**
     * Starts decoding the frames and shows the scan box.
     */
    fun startSpotAndShowRect() {
        spotting = true
        scanBoxView.visibility = VISIBLE
    }

    fun stopCamera() {
        spotting = false
        camera?.setOnNewFrameListener(null)
        camera?.closeCamera()
        camera = null
    }

    fun onDestroy() {
        stopCamera()
        decoder.shutdownNow()
    }

    /**
     * The text of the code in a grey (luma) image of [width] x [height], or null when none is found.
     */
    protected abstract fun processData(luma: ByteArray, width: Int, height: Int): String?

    override fun onNewFrame(data: ByteArray, width: Int, height: Int, rotation: Int) {
        if (!spotting || decoding) return
        val isDark = isDark(data, width, height)
        if (isDark != dark) {
            dark = isDark
            delegate?.onCameraAmbientBrightnessChanged(isDark)
        }
        decoding = true
        val frame = data.copyOf(width * height)
        decoder.execute {
            val result = runCatching { processData(frame, width, height) }.getOrNull()
            mainHandler.post {
                decoding = false
                if (result != null && spotting) {
                    spotting = false
                    delegate?.onScanQRCodeSuccess(result)
                }
            }
        }
    }

    override fun onTextureFrame(surfaceTexture: SurfaceTexture?, matrix: FloatArray?, width: Int, height: Int, rotation: Int) {
    }

    override fun onError(error: Int) {
        DebugUtils.loge("QRCodeView#onError -> $error")
        stopCamera()
        delegate?.onScanQRCodeOpenCameraError()
    }

    /**
     * A scene whose mean luma, sampled on a coarse grid, is below 60 of 255 is dark.
     */
    private fun isDark(data: ByteArray, width: Int, height: Int): Boolean {
        var sum = 0L
        var count = 0
        for (y in 0 until height step 16) for (x in 0 until width step 16) {
            sum += data[y * width + x].toInt() and 0xff
            count++
        }
        return count > 0 && sum / count < 60
    }
}
