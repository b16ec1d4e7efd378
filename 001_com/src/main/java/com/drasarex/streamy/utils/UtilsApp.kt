/*
 * Finds the running Application without a Context by calling the hidden ActivityThread class
 * through reflection. Any exception along the way is logged and turned into null.
 */
package com.drasarex.streamy.utils

import android.annotation.SuppressLint
import android.app.Application

import com.drasarex.streamy.log.XLogger

/**
 * Application相关工具
 */
object UtilsApp {

    /**
     * 通过反射获取 App
     */
    fun getApplicationByReflect(): Application? =
            kotlin.runCatching {
                @SuppressLint("PrivateApi") val activityThreadClass =
                        Class.forName("android.app.ActivityThread")
                // currentActivityThread is static, so invoke takes a null receiver. Its result is
                // then the receiver for getApplication.
                val activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null)
                val app = activityThreadClass.getMethod("getApplication").invoke(activityThread)
                // 非 Application 实例时返回 null
                app as? Application
            }.onFailure {
                // getOrNull runs after the log call, so callers never see an exception, only null.
                XLogger.e(
                        "ext_common2403071700",
                        "getApplicationByReflect|版本:1.0.5,路径:external_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git",
                        it,
                )
            }.getOrNull()
}
