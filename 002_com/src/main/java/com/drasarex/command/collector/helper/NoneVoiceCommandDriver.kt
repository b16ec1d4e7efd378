/*
 * Provides a voice command driver that submits nothing: it logs an error-level message and reports
 * success.
 */
package com.drasarex.command.collector.helper

import android.content.Context

import com.drasarex.command.collector.driver.IVoiceCommandDriver
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 * 一个空的语音命令驱动
 * 命令词不提交至任何语音引擎
 */
class NoneVoiceCommandDriver(context: Context) : IVoiceCommandDriver(context) {
    override suspend fun submitInner(registerTypeCommandMap: Map<CommandRegisterType, Set<String>>): Boolean {
        XLogger.e("collector2403071700", this.toStringByVeracityClass() + " -> 命令词不提交至任何语音引擎")
        // Returning true reports success, so callers treat the commands as submitted.
        return true
    }
}
