/*
 * Finds the voice-command driver for the running app. It first asks the Application, if it
 * implements VoiceCommandDriverGenerator, to build one, and a non-null result wins. Otherwise it
 * scans the app's own APK for classes accepted by VoiceDriverClassFilter and drops
 * NoneVoiceCommandDriver and its subclasses. It instantiates the remaining class only when exactly
 * one is left. If both paths fail, it logs an error and falls back to a new
 * NoneVoiceCommandDriver.
 */
package com.drasarex.command.collector.helper

import android.os.Build

import com.drasarex.command.collector.driver.IVoiceCommandDriver
import com.drasarex.streamy.external_common_jdk.generateWithinAutoConstructor
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.log.XLogger
import com.drasarex.streamy.utils.UtilsApp

internal object VoiceCommandDriverFinder : (Class<IVoiceCommandDriver>) -> IVoiceCommandDriver? {

    private val TAG = IVoiceCommandDriver::class.java.simpleName

    override fun invoke(driverClass: Class<IVoiceCommandDriver>): IVoiceCommandDriver? {
        // When no Application is obtained, the safe call skips the whole lookup.
        return UtilsApp.getApplicationByReflect()?.mutate { appCtx ->
            (appCtx as? IVoiceCommandDriver.VoiceCommandDriverGenerator)
                ?.generateVoiceCommandDriver(appCtx)
                ?.also { XLogger.i(tag = "collector2403071700", msg = "加载语音识别引擎驱动[自定义] -> ${Build.MODEL}|${Build.BRAND}|${Build.BOARD}|${Build.PRODUCT}|${Build.TYPE}|${it}") }
                ?.let { return@mutate it }

            ClassScaner(
                appCtx.packageManager.getApplicationInfo(appCtx.packageName, 0).sourceDir
            )
                .scan(VoiceDriverClassFilter())
                .filterNotNull()
                .mapIndexed { index, clazz ->
                    XLogger.i(tag = "collector2403071700", msg = "$TAG#ClassScaner扫描到驱动程序 -> [$index]$clazz")
                    return@mapIndexed clazz
                }
                .filterNot { NoneVoiceCommandDriver::class.java.isAssignableFrom(it) }
                .singleOrNull()?.let { driverClaz ->
                    driverClaz.generateWithinAutoConstructor(appCtx) as? IVoiceCommandDriver
                }?.also {
                    XLogger.i(tag = "collector2403071700", msg = "加载语音识别引擎驱动[自检索] -> $it")
                }?.let {
                    return@mutate it
                }
            XLogger.e(tag = "collector2403071700", msg = "$TAG#generateVoiceCommandDriver异常 -> ${Build.MODEL}|${Build.BRAND}|版本:1.0.5,路径:external_command_collector_base,提交记录:4b18f0e,分支:beta,仓库:git@git.example:team/repo.git")
            return@mutate NoneVoiceCommandDriver(appCtx)
        }
    }
}
