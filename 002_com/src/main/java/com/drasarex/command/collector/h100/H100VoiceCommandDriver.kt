/*
 * Registers voice commands with a separate HiARSiri service over AIDL and passes recognized
 * commands back to the base driver. A session id is derived once from the firmware display string
 * and the current process. submitInner binds to the service, registers the shared callback stub
 * under that id, then sets or clears each command group. Recognized normal and contact commands
 * come back through the callback into notifyRecognizedResult. Construction also registers a
 * broadcast receiver so that a service-ready broadcast triggers refreshCommands.
 */
package com.drasarex.command.collector.h100

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import androidx.core.content.ContextCompat
import com.drasarex.command.collector.driver.IVoiceCommandDriver
import com.drasarex.command.collector.helper.CommandRegisterType
import com.drasarex.hiarsiri.IHiARBinderAidlInterface
import com.drasarex.hiarsiri.IHiARCallbackAidlInterface
import com.drasarex.streamy.external_common.waitServiceBinderInterfaceStub
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.util.Locale

/**
 * Open so subclasses may override sessionId; the constructor context goes to the base driver, and
 * the code reads it back through the inherited context.
 */
open class H100VoiceCommandDriver(_context: Context) :
    IVoiceCommandDriver(_context) {

    /**
     * Computed lazily on first use and then fixed for the instance's lifetime, so every
     * submitInner call sends the same id. It logs first, then takes the single dash-separated
     * segment of Build.DISPLAY that passes the filter. If no segment passes, more than one does,
     * or the segment yields fewer than three numeric dot parts, the id falls back to the package
     * name.
     */
    protected open val sessionId: String by lazy {
        "${toStringByVeracityClass()} -> 基于固件版本[${Build.DISPLAY}]创建sessionId".apply {
            XLogger.i("collector2403071700", this)
        }.let {
            // A segment like "1.2.3" gives parts [1, 2, 3] and version 10000 + 200 + 3 = 10203.
            // Non-numeric parts are dropped by mapNotNull before the size check, so "1.x.2.3" also
            // yields 10203.
            Build.DISPLAY?.split("-")?.singleOrNull {
                it.startsWith("")
            }?.trim(*charArrayOf())?.split(".")?.mapNotNull { s -> s.toIntOrNull() }
                ?.takeIf { it.size >= 3 }
                // Version number encoded as major * 10000 + minor * 100 + patch
                ?.run { 10000 * get(0) + 100 * get(1) + get(2) }
                ?.let { hiArsiriServiceVersion ->
                    val firmwareVersionNameOfSupportMultiProcessCommandCollector = when {
                        Build.DISPLAY.contains("") -> ""
                        Build.DISPLAY.contains("") -> ""
                        else -> throw IllegalStateException(toString())
                    }
                    val standardVersion = firmwareVersionNameOfSupportMultiProcessCommandCollector
                        .trim(*charArrayOf())
                        .split(".")
                        .mapNotNull { s -> s.toIntOrNull() }
                        .mutate { 10000 * it[0] + 100 * it[1] + it[2] }
                    // The id gains the process name only when the firmware version is at least the
                    // threshold, which gives each process of the package its own id. Otherwise all
                    // processes share the bare package name. If no running process matches the
                    // pid, or several distinct names do, the part after the bar is empty.
                    if (hiArsiriServiceVersion >= standardVersion) {
                        XLogger.i(
                            "collector2403071700",
                            "${toStringByVeracityClass()} -> 大于固件版本:" +
                                "${firmwareVersionNameOfSupportMultiProcessCommandCollector}，启用多进程命令词注册方式",
                        )
                        // Session id is "<package>|<process name of the current pid>"
                        "${context.packageName}|" + (ContextCompat.getSystemService(
                            context,
                            ActivityManager::class.java,
                        )?.runningAppProcesses?.asSequence()?.filter { rap ->
                            rap.pid == Process.myPid()
                        }?.mapNotNull { rap ->
                            rap.processName
                        }?.filter { it.isNotBlank() }?.distinct()?.singleOrNull() ?: "")
                    } else context.packageName
                } ?: context.packageName
        }
    }

    /**
     * Runs at construction, so every instance registers its own receiver on context.
     */
    init {
        "${toStringByVeracityClass()}#注册HIARSIRISERVICE_READY广播".apply {
            XLogger.i("collector2403071700", this)
        }.let {
            context.registerReceiver(
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        "${this@H100VoiceCommandDriver.toStringByVeracityClass()}#接收到HiARSiri服务HIARSIRISERVICE_READY的广播"
                            .apply {
                                XLogger.i("collector2403071700", this)
                            }.let {
                                // Each HIARSIRISERVICE_READY broadcast calls refreshCommands, so
                                // commands are pushed again after the service reports it is ready.
                                refreshCommands()
                            }
                    }
                },
                IntentFilter("hiar.broadcast.action.HIARSIRISERVICE_READY"),
            )
        }
    }

    /**
     * One stub per driver, created lazily and passed to registerCallback on every submitInner, so
     * the service always gets the same binder object.
     */
    internal val handleCallback by lazy {
        object : IHiARCallbackAidlInterface.Stub() {
            /**
             * Only logs the command id and result; nothing is forwarded.
             */
            override fun setCommandResult(commandId: Int, result: Int) {
                XLogger.i(
                    "collector2403071700",
                    this@H100VoiceCommandDriver.toStringByVeracityClass() + "" + "$commandId   $result",
                )
            }

            /**
             * Non-null command text is forwarded, and null commands are dropped; the result code
             * is ignored.
             */
            override fun recognizeNormalCommand(command: String?, result: Int) {
                command?.let { notifyRecognizedResult(it) }
            }

            override fun recognizeContactCommand(command: String?, result: Int) {
                command?.let { notifyRecognizedResult(it) }
            }

            /**
             * App-control recognitions are only logged at error level and are not passed to
             * notifyRecognizedResult.
             */
            override fun recognizeAppControlCommand(command: String?, result: Int) {
                XLogger.e(
                    "collector2403071700",
                    "${this@H100VoiceCommandDriver.toStringByVeracityClass()}#recognizeAppControlCommand -> $command|$result",
                )
            }
        }
    }

    /**
     * Builds an explicit intent by action and package, waits for the service binder, and converts
     * it to the AIDL interface. Returns true after walking the whole map, or false when no
     * interface is obtained.
     */
    override suspend fun submitInner(
        registerTypeCommandMap: Map<CommandRegisterType, Set<String>>,
    ): Boolean = Intent().apply {
        action = "com.drasarex.hiarproviderservice"
        setPackage("com.drasarex.hiarsiri")
    }.let { intent: Intent ->
        context.waitServiceBinderInterfaceStub(intent) { iBinder: IBinder ->
            IHiARBinderAidlInterface.Stub.asInterface(iBinder)
        }?.mutate { aidlInterface: IHiARBinderAidlInterface ->
            aidlInterface.registerCallback(sessionId, handleCallback)
            // A non-empty set for an entry goes to the matching set call, and an empty set goes to
            // the matching clear call, so an empty set is how a group is removed.
            registerTypeCommandMap.forEach { entry: Map.Entry<CommandRegisterType, Set<String>> ->
                entry.value.let { commands: Set<String> ->
                    if (commands.isNotEmpty()) {
                        ("[$sessionId][${Locale.getDefault()}]${entry.key}" + "" + "${
                            commands.sorted().joinToString(",") { "\"$it\"" }
                        }]").apply {
                            // The logged text sorts and quotes the commands so the output is
                            // stable; the Bundle below carries them in set order, unsorted.
                            XLogger.i("collector2403071700", this)
                        }.let { str ->
                            when (entry.key) {
                                // Foreground maps to the app-control call and Background to the
                                // contact call. Each group uses its own Bundle key, and any other
                                // key is skipped.
                                CommandRegisterType.Normal -> aidlInterface.setNormalCommands(
                                    sessionId,
                                    Bundle().apply {
                                        putStringArrayList(
                                            "NormalCommand",
                                            ArrayList(commands.toSet()),
                                        )
                                    },
                                )

                                CommandRegisterType.Foreground -> aidlInterface.setAppControlCommands(
                                    sessionId,
                                    Bundle().apply {
                                        putStringArrayList(
                                            "AppCommand",
                                            ArrayList(commands.toSet()),
                                        )
                                    },
                                )

                                CommandRegisterType.Background -> aidlInterface.setHiLeiaContactCommands(
                                    sessionId,
                                    Bundle().apply {
                                        putStringArrayList(
                                            "ContactCommand",
                                            ArrayList(commands.toSet()),
                                        )
                                    },
                                )

                                else -> {}
                            }
                        }
                    } else {
                        // The empty-set log line is written only when dynamicDebug is set, while
                        // the clear call below always runs.
                        if (dynamicDebug) {
                            ("[$sessionId][${Locale.getDefault()}]${entry.key}" + "").apply {
                                XLogger.i("collector2403071700", this)
                            }
                        }
                        // Same key mapping as the set branch; any other key is skipped.
                        when (entry.key) {
                            CommandRegisterType.Normal -> aidlInterface.clearNormalCommands(sessionId)

                            CommandRegisterType.Foreground -> aidlInterface.clearAppControlCommands(
                                sessionId,
                            )

                            CommandRegisterType.Background -> aidlInterface.clearHiLeiaContactCommands(
                                sessionId,
                            )

                            else -> {}
                        }
                    }
                }
            }
            // Reached only once the callback registration and every entry have been handled; an
            // exception thrown by any call above skips it.
            true
        }
    } ?: false
}
