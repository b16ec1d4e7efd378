/*
 * Toast subclass that hands message rendering to an IToastStyle: setToastText logs the text, then
 * forwards it with the extra list to the style's drawToastMessage.
 */
package com.drasarex.streamy.toast.compat

import android.app.Application
import android.widget.Toast
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import com.drasarex.streamy.toast.style.IToastStyle

open class BaseToastCompat(application: Application, private val toastStyle: IToastStyle) : Toast(application) {

    fun setToastText(message: CharSequence, extra: List<Any>?) {
        // Without a view, the call returns before anything is logged or drawn.
        val view = view ?: return
        // Any exception from logging or drawing is caught and dropped, so the caller never sees
        // it.
        runCatching {
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#${toastStyle.toStringByVeracityClass()}#drawToastMessage -> [$message]")
            toastStyle.drawToastMessage(message, extra)
        }
    }
}
