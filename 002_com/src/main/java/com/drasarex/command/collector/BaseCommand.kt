/*
 * Forwards registration, liked-key lookup, completion, unregistration, clearing and destruction to
 * a lazily created CommandImpl, and returns itself from register and unRegister so calls can be
 * chained. Subclasses must supply uniqTag and may override the permission hooks, key filtering,
 * register type and debug flag.
 */
package com.drasarex.command.collector

import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.drasarex.command.collector.helper.CommandImpl
import com.drasarex.command.collector.helper.CommandRegisterType
import com.drasarex.command.collector.helper.LikedFilter
import com.drasarex.streamy.DynamicDebug
import java.util.LinkedList

/**
 * 这只是一个command集合而已。
 * 具体事件处理得用自定义callback处理。
 */
abstract class BaseCommand {

    /**
     * Debug flag read through the DynamicDebug delegate; it is the default answer of useDebug.
     */
    private val dynamicDebug by DynamicDebug()

    /**
     * 语音子类，响应语音命令实现。
     */
    fun register(key: Any, callback: IVoiceHandle, vararg command: String): BaseCommand {
        // Each command string is registered under the same key and callback with an identity
        // transform, so register(k, cb, "a", "b") makes two entries for k; with no strings nothing
        // is registered.
        command.forEach { cmd ->
            commandImpl.register(key, cmd, callback) { it }
        }
        return this
    }


    /**
     * Default hooks accept everything: registration and handling are always permitted and matched
     * keys pass through unfiltered.
     */
    open fun checkRegisterPermission(): Boolean {
        return true
    }

    open fun filterMatchedKeyByRecognizedCommand(targets: Collection<Any>): Collection<Any> {
        return targets
    }

    open fun checkHandlePermission(command: String): Boolean {
        return true
    }

    open fun foundLikedKeysByCommand(
        sourceCmd: String,
        likedFilter: LikedFilter
    ): Set<Any>? {
        return commandImpl.foundLikedKeysByCommand(sourceCmd, likedFilter)
    }

    open fun registerComplete() = commandImpl.registerComplete()

    open fun unRegister(keys: Set<Any>): BaseCommand {
        commandImpl.unRegister(keys)
        return this
    }

    val registedCommands: LinkedList<String> get() = commandImpl.registedCommands

    fun clear()  = commandImpl.clear()

    open fun destory() = commandImpl.destory()

    open fun useDebug(): Boolean = dynamicDebug

    open val commandRegisterType: CommandRegisterType
        get() = CommandRegisterType.Normal

    abstract val uniqTag: String

    /**
     * Created once on first use under a lock; the anonymous subclass forwards useDebug back to
     * this command, so a subclass override of useDebug also controls the impl's debug behaviour.
     */
    private val commandImpl by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        object : CommandImpl(this) {
            override fun useDebug(): Boolean {
                return this@BaseCommand.useDebug()
            }
        }
    }

}
