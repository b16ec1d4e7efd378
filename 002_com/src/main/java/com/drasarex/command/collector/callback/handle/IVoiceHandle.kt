/*
 * Single-method callback taking a registered key and a command string and returning a Boolean; it
 * can be written as a lambda.
 */
package com.drasarex.command.collector.callback.handle

fun interface IVoiceHandle {
    fun handleVoiceResult(key: Any, command: String):Boolean
}
