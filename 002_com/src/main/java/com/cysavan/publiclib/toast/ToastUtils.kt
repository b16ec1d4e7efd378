package com.cysavan.publiclib.toast

import androidx.annotation.StringRes
import com.drasarex.streamy.utils.UtilsApp
import com.drasarex.streamy.toast.ToastUtils as StreamyToast

/**
 * The app's toasts, shown in the style the streamy toast library takes from the Application.
 * Null or blank text shows nothing.
 */
object ToastUtils {

    @JvmStatic
    fun show(text: CharSequence?) {
        StreamyToast.show(text, null)
    }

    @JvmStatic
    fun show(@StringRes resId: Int) {
        show(UtilsApp.getApplicationByReflect()?.getString(resId))
    }
}
