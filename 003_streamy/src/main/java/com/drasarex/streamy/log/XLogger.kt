package com.drasarex.streamy.log

import com.drasarex.streamy.external_common_jdk.mutate
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 打印引擎
 */
object XLogger {
    /**
     * 默认的日志打印引擎
     * AndroidLogcatHandler & SystemOutPrinterLogcatHandler
     */
    private val defaultLogcatHandlers:  Set<ILogcatHandler> by lazy {
        // Reflection keeps the Android handler optional. It is used only if the class loads and
        // has exactly one constructor; any failure gives null.
        var handler = kotlin.runCatching {
            Class.forName("com.drasarex.streamy.AndroidLogcatHandler").mutate {
                it.constructors.singleOrNull()?.newInstance()
            }
        }.getOrNull()
        (handler as? ILogcatHandler)?.mutate { setOf(it) }?.let { return@lazy it }

        // Falls back to the console handler by the same rule.
        handler = kotlin.runCatching {
            Class.forName("com.drasarex.streamy.log.SystemOutPrinterLogcatHandler").mutate {
                it.constructors.singleOrNull()?.newInstance()
            }
        }.getOrNull()
        (handler as? ILogcatHandler)?.mutate { setOf(it) }?.let { return@lazy it }

        // Reached only when neither default can be built, so the first log call fails.
        throw IllegalStateException(
            "${XLogger::class.java.simpleName} -> 缺少缺省日志引擎|" +
                    "版本:1.0.5," +
                    "路径:external_common_jdk," +
                    "提交记录:4b18f0e," +
                    "分支:beta,仓库:git@git.example:dev/StreamyDevKits.git")
    }

    /**
     * 引擎集合
     */
    private val logcatHandlers: CopyOnWriteArraySet<ILogcatHandler> by lazy {
        // A separate mutable copy, so register can remove defaults without touching
        // defaultLogcatHandlers.
        CopyOnWriteArraySet<ILogcatHandler>().apply {
            defaultLogcatHandlers.apply { addAll(this@apply) }
        }
    }

    /**
     * 注册日志引擎，并移除默认引擎
     */
    fun register(logcatHandler: ILogcatHandler) {
        logcatHandlers.apply {
            // Defaults are removed on every call, so registered handlers accumulate and replace
            // them.
            removeAll(defaultLogcatHandlers)
            add(logcatHandler)
        }
    }

    fun i(tag: String, msg: String) {
        (logcatHandlers.takeIf { it.isNotEmpty() } ?: let {
            println("${XLogger::class.java.name}未绑定日志处理器[${ILogcatHandler::class.java.name}]")
            return@let null
        })?.forEach {
            it.i(tag, msg)
        }
    }

    fun e(tag: String, msg: String, error: Throwable? = null) {
        (logcatHandlers.takeIf { it.isNotEmpty() } ?: let {
            println("${XLogger::class.java.name}未绑定日志处理器[${ILogcatHandler::class.java.name}]")
            return@let null
        })?.forEach {
            it.e(tag, msg, error)
        }
    }
}
