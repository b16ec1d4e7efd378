/*
 * Declares a self-typed, fluent voice-command configuration for a view: setters return T so calls
 * can chain, and each setting has a matching getter.
 */
package com.drasarex.command.collector.helper

/**
 * 定义语音命令配置
 */
interface IViewVoiceConfig<T : IViewVoiceConfig<T>> {
    /**
     * 设置语音命令注册状态(动态支持)
     */
    fun setRegisteredAllowed(value: Boolean): T

    /**
     * Nullable, so an implementation may leave the registration state unset.
     */
    fun allowRegistered(): Boolean?

    /**
     * 屏蔽此特定控件的命令词解析逻辑(动态支持)
     */
    fun asTransparentByViewCommandParseWithinChilds(value: Boolean): T

    fun isAsTransparentByViewCommandParseWithinChilds(): Boolean

    /**
     * 设置语音命令(动态支持)
     */
    fun setViewCommands(vararg command: String): T

    fun getViewCommands(): Set<String>

    /**
     * 刷新此view的命令词(动态支持)
     */
    fun refresh()

    /**
     * 配置命令词(动态支持)
     */
    fun config()
}
