package com.drasarex.streamy.log

/**
 * 日志处理接口
 */
interface ILogcatHandler {
    fun i(tag: String, message: String)
    /**
     * error may be null, so implementations must also log a message alone.
     */
    fun e(tag: String, message: String, error: Throwable?)
}
