/*
 * Runs a full-screen, landscape QR scanner that keeps the screen on and asks for camera
 * permission. The zxing view reports back through the delegate callbacks here. The camera and scan
 * box start in initData, and again in onStart when permission is held. They stop in onStop. A
 * decoded result is passed to EventManager and closes the screen, and a camera-open failure also
 * closes it.
 */
package com.cysavan.presentation.scanner

import android.Manifest
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.core.EventManager
import com.cysavan.hileiaps.scanner.QRCodeView
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.presentation.ui.base.BaseActivity
import com.cysavan.publiclib.utils.OnMultiClickListener
import kotlinx.android.synthetic.main.activity_scanner.*

class ScannerActivity : BaseActivity(), QRCodeView.Delegate {
    private val CHOOSE_QRCODE_FROM_GALLERY = 663
    override var TAG: String = "ScannerActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this and the window
        // flags run ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        //设置全屏显示
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        //设置屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun requestPermissionList() {
        requestList.add(Manifest.permission.CAMERA)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_scanner
    }

    override fun initView() {
        zxingView.setDelegate(this)
        scanner_back.setOnClickListener(object : OnMultiClickListener(){
            override fun onMultiClick(v: View?) {
                finish()
            }
        })

    }

    override fun initData() {
        zxingView.startCamera()
        zxingView.startSpotAndShowRect()
    }


    override fun onStart() {
        super.onStart()
        Log.i("Test", "onStart")
        if (hasPermission() == true) {
            zxingView.startCamera()
            zxingView.startSpotAndShowRect()
        }
    }

    override fun onStop() {
        Log.i("Test", "onStop")
        zxingView.stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        // The delegate is cleared before the view is destroyed, so no scan or brightness callback
        // reaches this activity afterwards.
        zxingView.setDelegate(null)
        zxingView.onDestroy() // 销毁二维码扫描控件
        super.onDestroy()
    }

    // A null result is ignored and scanning continues. A non-null result is forwarded once and the
    // scanner closes.
    override fun onScanQRCodeSuccess(result: String?) {
        DebugUtils.logI("onScanQRCodeSuccess:${result}")
        result?.let {
            EventManager.qrCodeResult(it)
            finish()
        }
    }

    // The low-light hint is appended only if it is not already present, so repeated dark reports
    // add it once. When light returns, the text is cut at the hint's first index, dropping the
    // hint and anything after it. For example, "Scan" plus the hint goes back to "Scan".
    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
        val scanBoxView = zxingView.scanBoxView
        var tipText = scanBoxView.tipText
        val ambientBrightnessTip = "\n环境过暗，请打开闪光灯"
        if (isDark) {
            if (!tipText.contains(ambientBrightnessTip)) {
                scanBoxView.tipText = tipText + ambientBrightnessTip
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip))
                scanBoxView.tipText = tipText
            }
        }
    }

    override fun onScanQRCodeOpenCameraError() {
        DebugUtils.loge("onScanQRCodeOpenCameraError 打开相机出错")
        finish()
    }
}
