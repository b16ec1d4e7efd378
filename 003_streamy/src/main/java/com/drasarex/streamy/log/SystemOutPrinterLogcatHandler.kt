package com.drasarex.streamy.log

import com.drasarex.streamy.external_common_jdk.mutate

/**
 * 系统控制打印默认实现
 */
class SystemOutPrinterLogcatHandler : ILogcatHandler {
    override fun i(tag: String, message: String) {
        println("$tag:$message")
    }

    override fun e(tag: String, message: String, error: Throwable?) {
        // The error text is appended after a colon only when it has a message; otherwise just
        // tag:message prints.
        println("$tag:$message${error?.message?.mutate { ":$it" } ?: ""}")
    }
}
