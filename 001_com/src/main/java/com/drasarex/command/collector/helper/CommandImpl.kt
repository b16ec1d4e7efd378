/*
 * Keeps, for one BaseCommand, a map from business keys to voice command words and a map to one
 * IVoiceHandle per key, and links them to a voice recognition driver obtained through a delegate.
 * The driver comes from the application if it implements VoiceCommandDriverGenerator, else from
 * scanning the app's own APK for a single driver class, else NoneVoiceCommandDriver. Callers add
 * words with register and then call registerComplete so the driver refreshes. Recognized words
 * come back through checkHandlePermission and handleRecognizedCommand, which match words exactly
 * and let base narrow the keys. unRegister, clear and destory undo the mappings, and destory also
 * detaches from the driver.
 */
package com.drasarex.command.collector.helper

import android.os.Build
import com.alibaba.fastjson.JSON
import com.drasarex.command.collector.BaseCommand
import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.drasarex.command.collector.driver.IVoiceCommandDriver
import com.drasarex.streamy.SingletonDelegate
import com.drasarex.streamy.external_common_jdk.generateWithinAutoConstructor
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.log.XLogger
import com.drasarex.streamy.utils.UtilsApp
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap

abstract class CommandImpl constructor(val base: BaseCommand) {
    /**
     * 语音识别驱动延时初始化
     */
    private val voiceCommandDriver: IVoiceCommandDriver? by
        SingletonDelegate<IVoiceCommandDriver?> {
            // Yields null when the application cannot be obtained; otherwise the result is the
            // generator's driver, the scanned driver, or the fallback below.
            UtilsApp.getApplicationByReflect()?.mutate { app ->
                (app as? IVoiceCommandDriver.VoiceCommandDriverGenerator)?.generateVoiceCommandDriver(
                    app
                )
                    ?.apply {
                        XLogger.i(
                            "collector2403071700",
                            "加载语音识别引擎驱动[自定义] -> ${Build.MODEL}|${Build.BRAND}|${Build.BOARD}|${Build.PRODUCT}|${Build.TYPE}|$this"
                        )
                    }
                    ?: run {
                        val basePackageName = app.packageName
                        // Scans the installed APK at sourceDir for classes accepted by
                        // VoiceDriverClassFilter.
                        app.packageManager.getApplicationInfo(basePackageName, 0).sourceDir.run {
                            ClassScaner(this)
                                .scan(VoiceDriverClassFilter())
                                .filterNotNull()
                                .mapIndexed { index, clazz ->
                                    XLogger.i(
                                        "collector2403071700",
                                        "${IVoiceCommandDriver::class.java.simpleName}#ClassScaner扫描到驱动程序 -> [${index}]$clazz"
                                    )
                                    clazz
                                }.filterNot {
                                    // NoneVoiceCommandDriver types are dropped so only a real
                                    // driver counts; singleOrNull then gives null when zero or two
                                    // or more remain, e.g. two scanned drivers lead to the
                                    // fallback.
                                    NoneVoiceCommandDriver::class.java.isAssignableFrom(it)
                                }
                                .singleOrNull()
                                ?.generateWithinAutoConstructor(app)
                                ?.let { it as? IVoiceCommandDriver }
                                ?.apply {
                                    XLogger.i(
                                        "collector2403071700",
                                        "加载语音识别引擎驱动[自检索] -> ${this}"
                                    )
                                }
                        } ?: NoneVoiceCommandDriver(app).apply {
                            XLogger.e(
                                "collector2403071700",
                                "${IVoiceCommandDriver::class.java.simpleName}#generateVoiceCommandDriver异常 -> ${Build.MODEL}|${Build.BRAND}|版本:1.0.5,路径:external_command_collector_base,提交记录:4b18f0e,分支:beta,仓库:git@git.example:developer/StreamyDevKits.git"
                            )
                        }
                    }
            }
        }

    /**
     * Registers this instance with the driver under base.uniqTag; destory later detaches the same
     * tag.
     */
    init {
        /*
            代理执行,关联引擎
         */
        voiceCommandDriver?.onVoiceDriverCreate(base.uniqTag, this)
    }

    /**
     * 业务多对映关系
     */
    private val keyWithinVoiceCommandsMap = ConcurrentHashMap<Any, LinkedHashSet<String>>()
    /**
     * Holds one handle per key; register refuses a second, different callback for a key that
     * already has one.
     */
    private val keyWithinVoiceHandleMap = ConcurrentHashMap<Any, IVoiceHandle>()

    /**
     * 不支持注册的命令字集合(长度限制过滤掉)
     */
    private val unSupportCommandSets = LinkedHashSet<String>()

    /**
     * 是否输出调试日志
     */
    protected abstract fun useDebug(): Boolean

    /**
     * 校验解析命令字处理权限[IMPL特权级]
     */
    @Synchronized
    fun checkHandlePermission(recognizedCommand: String): Boolean {
        // Collects keys that have a word exactly equal to the recognized one, lets base narrow
        // them, and answers whether any remain; no handler is called.
        return keyWithinVoiceCommandsMap.filter { entry ->
            entry.value.any { targetCommand ->
                isCommandEquals(
                    left = targetCommand,
                    right = recognizedCommand
                )
            }
        }.keys.filterNotNull().run { base.filterMatchedKeyByRecognizedCommand(this) }.isNotEmpty().mutate {
            if (useDebug())
                XLogger.i(
                    "collector2403071700",
                    "[${base.uniqTag}校验命令词处理权限[$recognizedCommand] -> $it",
                )
            it
        }
    }

    /**
     * 校验命令字注册权限[特许权限]
     */
    fun checkRegisterPermission(): Boolean = true

    /**
     * 处理识别完毕后的命令字
     */
    @Synchronized
    fun handleRecognizedCommand(recognizedCmd: String): Boolean? {
        // Uses the same matching as checkHandlePermission.
        keyWithinVoiceCommandsMap.filter { entry ->
            entry.value.any { targetCommand ->
                isCommandEquals(
                    left = targetCommand,
                    right = recognizedCmd
                )
            }
        }.keys.filterNotNull().run { base.filterMatchedKeyByRecognizedCommand(this) }.apply {
            if (isEmpty()) {
                XLogger.i(
                    "collector2403071700",
                    "${base.uniqTag}内存中的命令词已刷新，但还没提交至语音引擎"
                )
                // Null tells the caller that no key matched after base's filter, as opposed to
                // false for matched but unconsumed.
                return null
            }
        }.forEach { key ->
            XLogger.i(
                "collector2403071700",
                "${base.uniqTag} 命令词[$recognizedCmd]找到响应目标: $key|${keyWithinVoiceHandleMap[key]}",
            )
            // Keys are tried in order; keys without a handle are skipped, and the first handler
            // returning true stops the loop.
            try {
                keyWithinVoiceHandleMap[key]?.apply {
                    if (handleVoiceResult(key, recognizedCmd)) {
                        XLogger.i(
                            "collector2403071700",
                            "命令词已被[$key]消费,结束传递"
                        )
                        return true
                    }
                }
            } catch (e: Throwable) {
                XLogger.e(
                    "collector2403071700",
                    "handleRecognizedCommand执行异常 -> $key",
                    e
                )
                // A throwing handler still ends dispatch with true, so the word is not offered to
                // later keys.
                return true
            }
        }
        // Matching keys existed but none of their handlers consumed the word.
        return false
    }

    /**
     * 注册命令字
     */
    @Synchronized
    fun register(key: Any, command: String, callback: IVoiceHandle, wrapper: (String) -> String) {
        // getOrDefault returns the given callback for an unknown key, so only a key already bound
        // to a different callback is rejected.
        if (keyWithinVoiceHandleMap.getOrDefault(key, callback) != callback) {
            XLogger.e(
                "collector2403071700",
                "命令词键值[$key]不允许绑定多个callback:[$callback,${keyWithinVoiceHandleMap[key]}]"
            )
            return
        }
        if (command.isNullOrBlank()) return
        // The trimmed word passes through wrapper; e.g. "  open map " becomes "open map" before
        // wrapping, and the wrapped form is what gets stored and matched.
        wrapper(command.trim()).apply {
            if (isBlank()) {
                XLogger.i(
                    "collector2403071700",
                    "命令词字数限制触发[${length}]: $this"
                )
                // A blank wrapper result marks the word unsupported; the trimmed original, not the
                // wrapped form, goes into unSupportCommandSets.
                unSupportCommandSets.add(command.trim())
                return
            }
        }.apply {
            //已注册则不重复。
            if (keyWithinVoiceCommandsMap[key]?.contains(this) == true) return
            keyWithinVoiceCommandsMap.getOrPut(key) {
                LinkedHashSet()
            }.add(this)
            // The callback is bound only once a word has actually been stored.
            keyWithinVoiceHandleMap[key] = callback
        }
    }

    /**
     * 通知语音引擎刷新命令字
     */
    fun registerComplete() {
        // Not synchronized; driver failures are logged and swallowed so the caller continues.
        try {
            if (useDebug()) {
                XLogger.i(
                    "collector2403071700",
                    "registerComplete:来自于${base.uniqTag}的请求..."
                )
            }
            voiceCommandDriver?.refreshCommands()
        } catch (e: Throwable) {
            XLogger.e(
                "collector2403071700",
                "registerComplete:来自于${base.uniqTag}的请求|版本:1.0.5,路径:external_command_collector_base,提交记录:4b18f0e,分支:beta,仓库:git@git.example:developer/StreamyDevKits.git",
                e
            )
        }
    }


    /**
     * 注销命令字
     */
    @Synchronized
    fun unRegister(keys: Set<Any>) {
        keys.forEach {
            keyWithinVoiceHandleMap.remove(it)
            // Logs only for keys that had words; keys that were never registered are ignored.
            keyWithinVoiceCommandsMap.remove(it)?.run {
                XLogger.i(
                    "collector2403071700",
                    "移除命令词监听:[${base.uniqTag}|$it|${JSON.toJSONString(this)}]"
                )
            }
        }
    }

    /**
     * 清空命令字
     */
    @Synchronized
    fun clear() {
        XLogger.i(
            "collector2403071700",
            "准备清空命令词: ${base.uniqTag}"
        )
        // Both maps are cleared only when both are non-empty; unSupportCommandSets is not cleared
        // here.
        if (keyWithinVoiceCommandsMap.isNotEmpty() && keyWithinVoiceHandleMap.isNotEmpty()) {
            keyWithinVoiceCommandsMap.clear()
            keyWithinVoiceHandleMap.clear()
        }
    }

    /**
     * 销毁
     */
    @Synchronized
    fun destory() {
        //清空命令字
        clear()
        XLogger.i(
            "collector2403071700",
            "准备销毁Command对象: ${base.uniqTag}"
        )
        voiceCommandDriver?.onVoiceDriverDestory(base.uniqTag)
    }

    /**
     * Null on either side counts as unequal; otherwise this is plain case-sensitive string
     * equality.
     */
    private fun isCommandEquals(left: String?, right: String?): Boolean {
        return left?.let { le ->
            right?.let { ri ->
                le == ri
            }
        } ?: false
    }

    /**
     * 获取已注册好的命令字(排除不支持的命令字)
     */
    @get:Synchronized
    val registedCommands: LinkedList<String> get() {
        // Builds a fresh list on each read; a word registered under two keys appears twice.
        return keyWithinVoiceCommandsMap.flatMap { entry ->
            entry.value.filterNot {
                unSupportCommandSets.contains(it)
            }
        }.run {
            LinkedList(this)
        }
    }

    /**
     * 查找命令字与给定命令相似的键值
     */
    @Synchronized
    fun foundLikedKeysByCommand(
        command: String,
        likedFilter: LikedFilter
    ): Set<Any> {
        // Unlike the exact match above, likeness is decided by likedFilter, with the given command
        // as the first argument and each stored word as the second.
        return keyWithinVoiceCommandsMap.filter { entry ->
            entry.value.any { likedFilter.isLikedWithinTarget(command, it) }
        }.keys.distinct().run { toSet() }
    }
}
