/*
 * Toast subclass that, during construction, uses reflection to wrap the handler held by Toast's
 * mTN object in a SafeHandler. A WindowManager.BadTokenException raised while the original handler
 * processes a message is then logged instead of thrown. If any reflective step fails, the error is
 * logged and the toast keeps its original handler.
 */
package com.drasarex.streamy.toast.compat

import android.annotation.SuppressLint
import android.app.Application
import android.os.Handler
import android.os.Message
import android.view.WindowManager
import android.widget.Toast
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import com.drasarex.streamy.toast.style.IToastStyle

@SuppressLint("SoonBlockedPrivateApi")
class SafeToastCompat(application: Application, toastStyle: IToastStyle) : BaseToastCompat(application, toastStyle) {

    init {
        // Replace the handler of the toast's internal TN with one that swallows BadTokenException
        runCatching {
            val fieldTn       = Toast::class.java      .getDeclaredField("mTN"     ).apply { isAccessible = true }
            val fieldHandler  = fieldTn.type           .getDeclaredField("mHandler").apply { isAccessible = true }
            val tn            = fieldTn     [this]
            // If the value is not a Handler, this cast throws and the failure path below runs.
            val oldHandler    = fieldHandler[tn           ] as Handler
            val newHandler    = SafeHandler (oldHandler   )
            fieldHandler[tn] = newHandler
        }.onFailure {
            XLogger.e("inter_common2403071700", "${toStringByVeracityClass()}#init", it)
        }
    }

    /**
     * Handler() with no Looper binds to the looper of the thread that constructs the toast.
     */
    inner class SafeHandler(private val mHandler: Handler) : Handler() {

        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
        }

        override fun handleMessage(msg: Message) {
            try {
                // Only BadTokenException is caught; other exceptions from the wrapped handler
                // still propagate.
                mHandler.handleMessage(msg)
            } catch (ignored: WindowManager.BadTokenException) {
                XLogger.i("inter_common2403071700", "${ignored.message}")
            }
        }
    }
}
