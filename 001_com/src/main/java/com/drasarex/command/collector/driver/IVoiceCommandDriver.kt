package com.drasarex.command.collector.driver

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Process

import androidx.core.content.ContextCompat

import com.drasarex.command.collector.helper.CommandImpl
import com.drasarex.command.collector.helper.CommandRegisterType
import com.drasarex.streamy.DynamicDebug
import com.drasarex.streamy.TrackedRunnable
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.runBlocking

/**
 * 用于衔接识别 {@link BaseVoiceCommandCollector}则和 所有待识别命令词 {@link CommandImpl}
 * 尝试去解决命令词唯一识别Key的问题
 */
abstract class IVoiceCommandDriver(protected val context: Context) {
    val dynamicDebug:Boolean by DynamicDebug()

    /**
     * The process name is only logged. singleOrNull gives null when no name or more than one
     * distinct name matches this pid.
     */
    init {
        // 当前进程名
        val processName = ContextCompat.getSystemService(context,ActivityManager::class.java)
            ?.runningAppProcesses?.asSequence()
            ?.filter { it.pid == Process.myPid() }
            ?.mapNotNull { it.processName }
            ?.filter { it.isNotEmpty() }
            ?.distinct()
            ?.singleOrNull()
        XLogger.i("collector2403071700", "${this.toStringByVeracityClass()}#init -> " + "packageName:["+context.packageName+"]，processName:[${processName}]")
    }

    private val commandMap: HashMap<String, CommandImpl> by lazy { HashMap<String, CommandImpl>() }

    /**
     * Holds the latest command set per register type. refreshCommands reads it when the task runs,
     * not when it is queued, and submits nothing while it is null.
     */
    internal val registerTypeCommandMapCache by lazy { AtomicReference<Map<CommandRegisterType, Set<String>>?>() }

    //命令识别后，消费队列
    private val voiceRecognizedHandler: Handler by lazy {
        Handler(HandlerThread("VoiceRecognized").also { it.start() }.looper)
    }

    fun onVoiceDriverCreate(uniq:String,targetCommand: CommandImpl){
        // getOrDefault returns targetCommand for an absent key, so this throws only when a
        // different instance is already under uniq. Registering the same instance again is a
        // no-op.
        if(commandMap.getOrDefault(uniq,targetCommand)!=targetCommand){
            throw IllegalStateException("${this.toStringByVeracityClass()}#onVoiceDriverCreate不允许重复添加Command实例 -> ${uniq}|版本:1.0.5,路径:external_command_collector_base,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev-user/StreamyDevKits.git")
        }
        commandMap.putIfAbsent(uniq, targetCommand)
    }

    fun onVoiceDriverDestory(uniq:String){
        XLogger.i("collector2403071700", "${this.toStringByVeracityClass()}#onVoiceDriverDestory -> ${uniq}")
        commandMap.remove(uniq)
    }

    //设置新注册的命令词
    private val exector:ThreadPoolExecutor by lazy {
        // One thread with an unbounded queue, so refreshes run one at a time, in call order, and
        // never overlap.
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    }
    fun refreshCommands() {
        if(dynamicDebug){
            XLogger.i("collector2403071700", "${this.toStringByVeracityClass()}#refreshCommands")
        }
        // runBlocking lets the suspend submitInner run on the executor thread, which is held until
        // it finishes.
        val task:TrackedRunnable = TrackedRunnable({ runBlocking { registerTypeCommandMapCache.get()?.let { submitInner(it) } } }, dynamicDebug)
        exector.execute(task)
    }

    /**
     * for 具体命令词管理有平台衔接组件不同而不同，{@link BaseVoiceCommandCollector}只负责识别引擎初始化并且
     * 透传「命令词集」给Driver，由各自组件完成命令词管理
     */
    protected abstract suspend fun submitInner(registerTypeCommandMap:Map<CommandRegisterType,Set<String>>):Boolean

    /**
     * 命令识别后分发
     */
    fun notifyRecognizedResult(recognizedString: String) {
        //消费队列
        voiceRecognizedHandler.post {
            //校验权限并响应命令
            if(commandMap.values.filter {
                    // The command and its base must both pass the register and handle checks. &&
                    // stops at the first failing check.
                    val mergedResult = it.checkRegisterPermission() && it.checkHandlePermission(recognizedString) &&
                            it.getBase().checkRegisterPermission() && it.getBase().checkHandlePermission(recognizedString)
                    if(!mergedResult&&dynamicDebug) XLogger.e("collector2403071700", "${this@IVoiceCommandDriver.toStringByVeracityClass()}#notifyRecognizedResult -> [${it.getBase().getUniqTag()}]权限校验失败")
                    mergedResult
                }
                .any {
                runCatching {
                    XLogger.i("collector2403071700", "${this@IVoiceCommandDriver.toStringByVeracityClass()}#disposeCommand可响应实体-> [${it.getBase().getUniqTag()}]")
                    XLogger.i("collector2403071700", "${this@IVoiceCommandDriver.toStringByVeracityClass()} -> ${it.getBase().getUniqTag()}准备分发命令词[$recognizedString]至目标对象")
                    it.handleRecognizedCommand(recognizedString)
                }.onFailure { ex ->
                    XLogger.e("collector2403071700", "${this@IVoiceCommandDriver.toStringByVeracityClass()} -> [${it.getBase().getUniqTag()}]响应handleRecognizedCommand异常",ex)
                }.getOrNull()==true
            }.not())
                // Also reached when the map is empty or no command passed the checks.
                notifyTargetSearchFailed(recognizedString)
        }
    }

    protected fun notifyTargetSearchFailed(recognizedString: String) {
        XLogger.i("collector2403071700", "${this.toStringByVeracityClass()} -> 命令词[${recognizedString}]无法匹配有效响应目标")
    }

    interface VoiceCommandDriverGenerator{
        fun generateVoiceCommandDriver(context: Context): IVoiceCommandDriver?
    }

}
