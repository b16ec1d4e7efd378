/*
 * Declares a deprecated check for whether command registration should happen.
 */
package com.drasarex.command.collector.helper

@Deprecated("移除以避免业务开发人员的开发成本")
interface RegisterPermissionCheck {
    /**
     * 是否应该进行命令注册
     */
    fun shouldRegister(): Boolean
}
