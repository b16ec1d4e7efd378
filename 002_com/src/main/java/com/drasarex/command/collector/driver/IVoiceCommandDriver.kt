/*
 * Keeps a thread-safe registry of command objects keyed by a unique string, and pushes their
 * combined command words to a subclass-defined sink. It also routes each recognized phrase back to
 * the first registered command that accepts it. Commands join through onVoiceDriverCreate and
 * leave through onVoiceDriverDestory. refreshCommands rebuilds the word sets on a single
 * background worker and hands them to submitInner. notifyRecognizedResult filters and dispatches
 * on the main thread, and falls back to notifyTargetSearchFailed when no command handles the
 * phrase.
 */
package com.drasarex.command.collector.driver

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process

import androidx.core.content.ContextCompat

import com.drasarex.command.collector.helper.CommandImpl
import com.drasarex.command.collector.helper.CommandRegisterType
import com.drasarex.streamy.DynamicDebug
import com.drasarex.streamy.TrackedRunnable
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.runBlocking

/**
 * Subclasses supply only submitInner; registration, word aggregation and dispatch are shared here.
 */
abstract class IVoiceCommandDriver(protected val context: Context) {

    /**
     * A generator may return null when it cannot build a driver for the given context.
     */
    interface VoiceCommandDriverGenerator {
        fun generateVoiceCommandDriver(context: Context): IVoiceCommandDriver?
    }

    /**
     * Gates the verbose logging paths.
     */
    val dynamicDebug by DynamicDebug()

    private val commandMap by lazy { ConcurrentHashMap<String, CommandImpl>() }

    /**
     * Holds the last map that submitInner accepted, so unchanged refreshes can be told apart from
     * real changes.
     */
    private val registerTypeCommandMapCache: AtomicReference<Map<CommandRegisterType, Set<String>>?> by lazy { AtomicReference() }

    /**
     * Posting through the main looper runs dispatches one at a time on the main thread, in arrival
     * order.
     */
    private val voiceRecognizedHandler by lazy { Handler(Looper.getMainLooper()) }

    // Single worker with a one-slot queue: only the latest pending refresh is kept
    private val exector by lazy {
        // With one task running and one queued, a further call drops the queued task; since each
        // run reads commandMap afresh, the surviving task still sees the latest registrations.
        ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, ArrayBlockingQueue(1), ThreadPoolExecutor.DiscardOldestPolicy())
    }

    init {
        // The process name is found by matching this pid among running processes; it logs as null
        // when there is no match or more than one distinct name.
        XLogger.i("collector2403071700", "${this.toStringByVeracityClass()}#init -> " +
                "packageName:[${context.packageName}]，" +
                "processName:[${ContextCompat.getSystemService(context, ActivityManager::class.java)?.runningAppProcesses?.asSequence()
                    ?.filter { it.pid == Process.myPid() }
                    ?.mapNotNull { it.processName }
                    ?.filter { it.isNotBlank() }
                    ?.distinct()
                    ?.singleOrNull()
                }]"
        )
    }

    fun onVoiceDriverCreate(uniq: String, targetCommand: CommandImpl) {
        // This throws only when a different instance is already stored under uniq; registering the
        // same instance again does nothing.
        if (commandMap.getOrDefault(uniq, targetCommand) != targetCommand)
            throw IllegalStateException("${this.toStringByVeracityClass()}#onVoiceDriverCreate不允许重复添加Command实例 -> $uniq|版本:1.0.5,路径:external_command_collector_base,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev.user/StreamyDevKits.git")
        commandMap.putIfAbsent(uniq, targetCommand)
    }

    fun onVoiceDriverDestory(uniq: String) {
        XLogger.i("collector2403071700", "${this.toStringByVeracityClass()}#onVoiceDriverDestory -> $uniq")
        commandMap.remove(uniq)
    }

    fun refreshCommands() {
        if (dynamicDebug) {
            XLogger.i("collector2403071700", "${this.toStringByVeracityClass()}#refreshCommands")
        }
        // runBlocking lets the suspend submitInner run on the plain worker thread.
        exector.execute(TrackedRunnable({
            runBlocking<Unit> {
                commandMap.values.filter {
                    // Commands that fail either their own or their base register check contribute
                    // no words.
                    if (it.checkRegisterPermission() == false || !it.base.checkRegisterPermission()) {
                        if (dynamicDebug) {
                            XLogger.e("collector2403071700", "${this@IVoiceCommandDriver.toStringByVeracityClass()}#refreshCommands -> [${it.base.uniqTag}]权限校验失败")
                        }
                        false
                    } else true
                }.asSequence().groupBy { it.base.commandRegisterType }.asSequence().map { entry ->
                    entry.key to entry.value.asSequence()
                        .map { it.registedCommands }
                        .flatten()
                        .map { it.trim() }
                        .filter { it.isNotBlank() }
                        .toSet()
                }.toMap().let {
                    // Every register type gets an entry, empty if no command uses it. For example,
                    // words " go ", "go" and "" under one type become the set {go}.
                    CommandRegisterType.values().map { type ->
                        type to it[type].orEmpty().toSortedSet()
                    }
                }.toMap().apply {
                    if (submitInner(this)) {
                        // getAndSet returns the previous map, so the info log fires only when the
                        // submitted sets differ by content from the last accepted ones.
                        if (registerTypeCommandMapCache.getAndSet(this) != this) {
                            XLogger.i("collector2403071700", "${this@IVoiceCommandDriver.toStringByVeracityClass()}#submitInner -> $this")
                        } else if (dynamicDebug) {
                            XLogger.i("collector2403071700", "${this@IVoiceCommandDriver.toStringByVeracityClass()}#submitInner -> 与上次命令词集合一致:[$this]")
                        }
                    } else {
                        // On failure the cache is left as it was, so a later successful submit of
                        // the same sets still counts as a change.
                        XLogger.e("collector2403071700", "${this@IVoiceCommandDriver.toStringByVeracityClass()}#submitInner -> 提交失败(等待重试):$this")
                    }
                }
            }
        }, dynamicDebug))
    }

    /**
     * @return 提交成功
     */
    protected abstract suspend fun submitInner(registerTypeCommandMap: Map<CommandRegisterType, Set<String>>): Boolean

    /**
     * 命令识别后分发
     */
    fun notifyRecognizedResult(recognizedString: String) {
        //消费队列
        voiceRecognizedHandler.post {
            //校验权限并响应命令
            if(commandMap.values.filter {
                    // A command is eligible only if it and its base pass both register and handle
                    // checks for this phrase.
                    val mergedResult = it.checkRegisterPermission() && it.checkHandlePermission(recognizedString) &&
                            it.base.checkRegisterPermission() && it.base.checkHandlePermission(recognizedString)
                    if(!mergedResult&&dynamicDebug) XLogger.e("collector2403071700", "${this@IVoiceCommandDriver.toStringByVeracityClass()}#notifyRecognizedResult -> [${it.base.uniqTag}]权限校验失败")
                    mergedResult
                }
                .any {
                // any stops at the first command that returns true. A thrown exception or a
                // non-true result counts as unhandled, and the next command is tried.
                runCatching {
                    XLogger.i("collector2403071700", "${this@IVoiceCommandDriver.toStringByVeracityClass()}#disposeCommand可响应实体-> [${it.base.uniqTag}]")
                    XLogger.i("collector2403071700", "${this@IVoiceCommandDriver.toStringByVeracityClass()} -> ${it.base.uniqTag}准备分发命令词[$recognizedString]至目标对象")
                    it.handleRecognizedCommand(recognizedString)
                }.onFailure { ex ->
                    XLogger.e("collector2403071700", "${this@IVoiceCommandDriver.toStringByVeracityClass()} -> [${it.base.uniqTag}]响应handleRecognizedCommand异常",ex)
                }.getOrNull()==true
            }.not())
                // This is reached when no command passed the checks or none of them handled the
                // phrase.
                notifyTargetSearchFailed(recognizedString)
        }
    }

    protected fun notifyTargetSearchFailed(recognizedString: String) {
        XLogger.i("collector2403071700", "${this.toStringByVeracityClass()} -> 命令词[${recognizedString}]无法匹配有效响应目标")
    }

}
