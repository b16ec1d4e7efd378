/*
 * Gives the app one entry point for showing toasts in a shared style. The style is chosen once and
 * lazily: first the Application's own Style implementation if it returns non-null, then a match on
 * the device model, otherwise none. show reads the wrapper reference built from that style on
 * every call, and initStyle swaps in a wrapper over a style the caller supplies. Until a wrapper
 * exists, show only logs an error.
 */
package com.drasarex.streamy.toast

import android.os.Build
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import com.drasarex.streamy.toast.compat.ToastWrapper
import com.drasarex.streamy.toast.style.IToastStyle
import com.drasarex.streamy.toast.style.impl.ToastH100Style
import com.drasarex.streamy.toast.style.impl.ToastWkStyle
import com.drasarex.streamy.utils.UtilsApp
import java.util.concurrent.atomic.AtomicReference

/**
 * Toast工具类
 * 实现统一的Toast样式方式
 */
object ToastUtils {

    /**
     * 为保证全局Toast样式统一，定制化需求由项目的Application实现如下接口
     */
    fun interface Style {
        /**
         * Returning null falls through to the device-model defaults chosen in toastStyle.
         */
        fun createToastStyle(): IToastStyle?
    }

    /**
     * 获取默认的IToastStyle实例
     */
    private val toastStyle: IToastStyle? by lazy {
        // Runs on first access of toastWrapper and throws if no Application instance is found, so
        // the first show or initStyle call fails this way too.
        val application = UtilsApp.getApplicationByReflect() ?: throw IllegalStateException(toStringByVeracityClass())
        if (application is Style) {
            val styleByApp = application.createToastStyle()
            if (styleByApp != null) {
                XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#IToastStyle -> 基于Application#ToastUtils.Style接口:$styleByApp")
                return@lazy styleByApp
            }
        }
        // Matches the exact Build.MODEL string, and any other model gets no default style.
        when (Build.MODEL) {
            "WU-KONG", "G300" -> return@lazy ToastWkStyle(application)
            "HiAR H100" -> return@lazy ToastH100Style(application)
        }
        XLogger.e(
            "inter_common2403071700",
            "${toStringByVeracityClass()}#缺省Style实例 -> ${Build.MODEL}|${Build.BRAND}|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev.user/StreamyDevKits.git"
        )
        return@lazy null
    }

    /**
     * 持有ToastWrapper便于后续调用Toast
     */
    private val toastWrapper by lazy {
        if (toastStyle != null) {
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#IToastStyle接口实例 -> $toastStyle|${toastStyle!!.toStringByVeracityClass()}")
            return@lazy AtomicReference(ToastWrapper(toastStyle = toastStyle!!))
        } else {
            // An empty reference keeps show logging errors until initStyle stores a wrapper.
            return@lazy AtomicReference<ToastWrapper>()
        }
    }

    /**
     * 实现[IToastStyle]接口，初始化[toastWrapper]并持有
     * @note 为保证全局接口风格统一，调用Toast框架者不建议使用该接口，而是使用[ToastUtils.Style]由SDK内部完成默认样式配置
     */
    @Deprecated("为保证全局Toast样式统一，不建议主动调用该函数，而是基于Application实现ToastUtils.Style接口")
    fun initStyle(toastStyle: IToastStyle) {
        val toastWrapperNew = ToastWrapper(toastStyle = toastStyle)
        // Reading toastWrapper here first runs the lazy default setup, whose wrapper is then
        // replaced.
        if (toastWrapper.getAndSet(toastWrapperNew) != toastWrapperNew) {
            XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#initStyle -> $toastStyle")
        }
    }

    /**
     * 展示一句话
     */
    fun show(message: CharSequence) {
        // The null becomes a one-element vararg, which filterNotNull turns into an empty extra
        // list.
        show(message, null)
    }

    /**
     * 展示一句话，附带额外参数（空值会被过滤）
     */
    fun show(message: CharSequence?, vararg extra: Any?) {
        val wrapper = toastWrapper.get()
        wrapper?.show(message, extra.filterNotNull().toList())
            ?: XLogger.e("inter_common2403071700", "${toStringByVeracityClass()} -> Style初始化状态异常")
    }
}
