/*
 * Shows toast text through one lazily built ToastHandler per wrapper. show drops null or blank
 * text and posts the work to the main looper, so queueing, showing and the first creation of the
 * handler all run on the main thread. The Application comes lazily from UtilsApp, and a missing
 * one throws when it is first needed.
 */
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
import com.drasarex.streamy.utils.UtilsApp

@SuppressLint("PrivateApi")
class ToastWrapper(private val toastStyle: IToastStyle) {

    private val application: Application by lazy {
        UtilsApp.getApplicationByReflect()
            ?: throw NullPointerException("you should init first|\u7248\u672c:1.0.5,\u8def\u5f84:internal_common,\u63d0\u4ea4\u8bb0\u5f55:4b18f0e,\u5206\u652f:beta,\u4ed3\u5e93:git@git.example:team/project.git")
    }

    private val mainLooperHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * The implementation is picked once. With notifications enabled, API 25 exactly gets
     * SafeToastCompat and every other level gets BaseToastCompat. With notifications disabled,
     * SupportToastCompat is used. Later changes to that setting are not seen.
     */
    private val sToastHandler: ToastHandler by lazy {
        (if (application.isNotificationEnabled()) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                SafeToastCompat(application, toastStyle)
            } else {
                BaseToastCompat(application, toastStyle)
            }
        } else {
            SupportToastCompat(application, toastStyle)
        }).let {
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#ToastHandler -> $it")
            ToastHandler(application, toastStyle, it)
        }
    }

    @Synchronized
    fun show(text: CharSequence?, extra: List<Any>?) {
        if (text.isNullOrBlank()) return
        mainLooperHandler.post {
            sToastHandler.add(ToastData(text, extra))
            sToastHandler.show()
        }
    }

}
