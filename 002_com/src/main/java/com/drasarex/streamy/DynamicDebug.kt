/*
 * Acts as a Boolean delegated property whose value is read from Settings.Global on every access.
 * The key is built from the package name, the outermost class and the class name. Each read
 * rebuilds the key and compares it with the last key seen to decide whether to log the adb command
 * hint. It also compares the new state with the last state to log switches.
 */
package com.drasarex.streamy

import android.app.Application
import android.provider.Settings
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import com.drasarex.streamy.utils.UtilsApp
import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * @Description:使用Settings.Global的属性来实时判断是否是调试模式;
 * 命令方式为:  adb shell settings put global 包名/外部类名/类名 1(0关)
 *
 * 注意:类名为空白(匿名类)时使用其父类的类名,键中的'$'会被去除
 */
class DynamicDebug : ReadOnlyProperty<Any, Boolean> {
    private val context: Application by lazy {
        (UtilsApp.getApplicationByReflect()
            ?: throw IllegalStateException("${this.toStringByVeracityClass()}#getApplicationByReflect|版本:1.0.5,路径:external_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:team/StreamyDevKits.git"))
    }
    private val debugKey: AtomicReference<String> by lazy { AtomicReference() }
    private val historyState: AtomicReference<Boolean> by lazy { AtomicReference() }
    override fun getValue(
        thisRef: Any,
        property: KProperty<*>,
    ): Boolean {
        // Splitting at the first '$' gives the outermost class, so a.B$C yields a.B.
        val superHost = thisRef::class.java.name.split("$").first()
        // Anonymous classes have a blank simple name, so their superclass name is used instead; if
        // that superclass is null the property reads false.
        val caller = (
            (thisRef::class.java.takeIf { it.simpleName.isNotBlank() }
                ?: thisRef::class.java.superclass)?.name
                ?: return false
            )
        // For package p and class a.B$C, caller is a.B$C and superHost is a.B, giving the key
        // p/a.B/a.BC once '$' is stripped.
        val debugSwitchKey = "${context.packageName}/${superHost}/${caller}".replace("$", "")
        val debugKeyHasReset = debugKey.getAndSet(debugSwitchKey) != debugSwitchKey
        val debugState =
            Settings.Global.getInt(context.contentResolver, debugKey.get(), 0) == 1

        // 调试键变化时打印开关提示
        if (debugKeyHasReset) {
            // Using Int.MIN_VALUE as the default tells an absent setting apart from one explicitly
            // set to 0.
            if (Settings.Global.getInt(context.contentResolver, debugKey.get(), Int.MIN_VALUE) == Int.MIN_VALUE) {
                XLogger.i(
                    "ext_common2403071700",
                    "${thisRef.toStringByVeracityClass()} -> 宿主使用默认调试参数:${debugKey.get()}",
                )
            }
            XLogger.i(
                "ext_common2403071700",
                if (!debugState) "使用命令开启宿主调试模式: adb shell settings put global ${debugKey.get()} 1"
                else "已开启宿主调试模式,可使用关闭命令: adb shell settings put global ${debugKey.get()} 0",
            )
        }

        // 状态变化时打印
        if (historyState.getAndSet(debugState) != debugState) {
            XLogger.i(
                "ext_common2403071700",
                "${thisRef.toStringByVeracityClass()} -> 宿主调试开关[${debugKey.get()}]状态切换至:$debugState",
            )
        }
        return debugState
    }
}
