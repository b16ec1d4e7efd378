package com.drasarex.streamy.toast.compat

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.internal_common.isNotificationEnabled
import com.drasarex.streamy.log.XLogger
import com.drasarex.streamy.toast.style.IToastStyle

@SuppressLint("PrivateApi")
class ToastWrapper(private val toastStyle: IToastStyle) {

    private val application     : Application  by lazy { Application  () }

    private val mainLooperHandler: Handler      by lazy { Handler(Looper.getMainLooper()) }
    /**
     * The compat is chosen once, on first use, from whether notifications are enabled and from the
     * SDK level, then reused.
     */
    private val sToastHandler    : ToastHandler by lazy {
        val toastCompat = if (application.isNotificationEnabled()) {
            // Android 7.1 needs the handler guard against BadTokenException
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                SafeToastCompat(application, toastStyle)
            } else {
                BaseToastCompat(application, toastStyle)
            }
        } else {
            SupportToastCompat(application, toastStyle)
        }
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#ToastHandler -> $toastCompat")
        ToastHandler(application, toastStyle, toastCompat)
    }

    @Synchronized
    fun show(text: CharSequence?, extra: List<Any?>?) {
        // Null or blank text is dropped before anything is queued.
        if (text.isNullOrBlank()) return
        // Queuing and showing always run on the main thread, so the lazy handler is also first
        // built there.
        mainLooperHandler.post {
            sToastHandler.add(ToastData(text, extra))
            sToastHandler.show()
        }
    }
}
