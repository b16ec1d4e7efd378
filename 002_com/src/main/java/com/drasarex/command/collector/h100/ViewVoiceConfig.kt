/*
 * Fluent per-view voice configuration that keeps its state in the target view's contentDescription
 * through a ConfigParse. The setters change only the parser, config writes the serialized string
 * back to the view, and refresh reloads the parser from it.
 */
package com.drasarex.command.collector.h100

import android.view.View
import com.drasarex.command.collector.helper.IViewVoiceConfig

open class ViewVoiceConfig(private val targetView: View) : IViewVoiceConfig<ViewVoiceConfig> {

    /**
     * Parsed once from the view's current contentDescription; a null description keeps the
     * defaults.
     */
    private val parse: ConfigParse = ConfigParse(targetView.context.applicationContext)
        .apply { refresh(targetView.contentDescription?.toString()) }

    override fun config() {
        // Overwrites any existing contentDescription with the serialized settings.
        targetView.contentDescription = parse.toString()
        // Posted to the view's queue, so the global-layout dispatch runs after the current work,
        // with the new description already set.
        targetView.post {
            targetView.viewTreeObserver.dispatchOnGlobalLayout()
        }
    }

    override fun refresh() {
        // Rebuilds the command set from the description; flags already set to true stay true even
        // if the description lacks them.
        parse.refresh(targetView.contentDescription?.toString())
    }

    override fun setViewCommands(vararg command: String): ViewVoiceConfig {
        parse.registerViewCommands(*command)
        return this
    }

    override fun asTransparentByViewCommandParseWithinChilds(value: Boolean): ViewVoiceConfig {
        parse.asTransparentByViewCommandParseWithinChilds(value)
        return this
    }

    /**
     * 当前节点及子孙节点的数字识别是否透传，默认否
     */
    fun asTransparentByNumberParseWithinChilds(value: Boolean): ViewVoiceConfig {
        parse.asTransparentByNumberParseWithinChilds(value)
        return this
    }

    /**
     * 忽略自身及子孙节点的数字显示
     * @param value Boolean
     * @return ViewVoiceConfig
     */
    fun ignoreNumberShow(value: Boolean): ViewVoiceConfig {
        parse.ignoreNumberShow(value)
        return this
    }

    /**
     * 设置数字标签的显示权重
     * @param weight Int
     * @return ViewVoiceConfig
     */
    fun setNodeNumberWeight(weight: Int?): ViewVoiceConfig {
        parse.setNodeNumberWeight(weight)
        return this
    }

    /**
     * 是否允许视图注册；存在语音命令时总是允许
     */
    override fun allowRegistered(): Boolean? {
        // Any registered command makes this true, whatever setRegisteredAllowed stored.
        if (getViewCommands().isNotEmpty()) return true
        return parse.allowRegistered()
    }


    override fun setRegisteredAllowed(value: Boolean): ViewVoiceConfig {
        parse.setRegisteredAllowed(value)
        return this
    }


    /**
     * (语音指令)当前视图是否透传所有子孙视图的语音指令
     */
    override fun isAsTransparentByViewCommandParseWithinChilds(): Boolean {
        return parse.isAsTransparentByViewCommandParseWithinChilds()
    }

    /**
     * 获取语音命令
     */
    override fun getViewCommands(): Set<String> {
        return parse.getViewCommands()
    }

    /**
     * The alignment half of each margin pair in ConfigParse; the names are written by toString and
     * read back with valueOf, so renaming a value breaks strings already saved.
     */
    enum class AlignType {
        Start, End, Middle
    }
}
