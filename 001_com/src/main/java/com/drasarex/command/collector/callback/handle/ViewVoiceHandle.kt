/*
 * Routes a recognized voice command to a View by simulating a click on it. handleVoiceResult
 * rejects keys that are not Views and hidden Views, then performClickUtilParentClickable
 * optionally requests focus and clicks, climbing to the parent ViewGroup each time a click is not
 * handled, until the depth budget is spent. Subclasses can override shouldRequestFocus to skip
 * focusing.
 */
package com.drasarex.command.collector.callback.handle

import android.view.View
import android.view.ViewGroup
import android.widget.Checkable

import com.drasarex.streamy.external_common.tryRequestFocus
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

open class ViewVoiceHandle:IVoiceHandle {
    /**
     * 输出结果
     * 拒绝不可见的响应：
     * 1.View属性visibility为 >= View.GONE时，拒绝
     *
     * 结果响应多层嵌套递进->模拟click
     * 多层级递进响应透传
     */
    override fun handleVoiceResult(key: Any, command: String): Boolean {
        if(key !is View) return false
        // Only GONE (8) is rejected here: INVISIBLE (4) is below GONE, so an invisible but
        // laid-out view still gets clicked.
        val target:View? =if(key.visibility>= View.GONE){
            XLogger.i("collector2403071700", "${this.toStringByVeracityClass()} -> [${key}]对用户不可见,拒绝响应")
            null
        } else key
        // Comparing with true turns a null target, or any non-true block result, into false.
        return target?.mutate { _target->
            XLogger.i("collector2403071700", "${this.toStringByVeracityClass()} -> [${key}]响应命令词:[${command}]")
            _target.performClickUtilParentClickable()
        } == true
    }

    /**
     * 默认递归深度为2，可定制
     */
    internal fun View.performClickUtilParentClickable(deep:Int = 2):Boolean {
        // With the default of 2, calls run at depths 2, 1 and 0 (view, parent, grandparent); a
        // fourth level gets -1 and stops here with false.
        if(deep<0){
            XLogger.i("collector2403071700", "${this@ViewVoiceHandle.toStringByVeracityClass()}#performClickUtilParentClickable -> 超过深度限制")
            return false
        }
        // Any exception is logged and the result reported as true.
        return runCatching {
            if(shouldRequestFocus(this)){
                this.tryRequestFocus().apply {
                    if(this)
                        XLogger.i("collector2403071700", "${this@ViewVoiceHandle.toStringByVeracityClass()}#performClickUtilParentClickable#tryRequestFocus -> [${this@performClickUtilParentClickable}]")
                }
            }
            // An unhandled click moves one level up; a parent that is not a ViewGroup ends the
            // climb with false.
            if(!performClickCompat()){
                XLogger.i("collector2403071700", "${this@ViewVoiceHandle.toStringByVeracityClass()}#performClickUtilParentClickable模拟点击失败 -> [$this]")
            (parent as? ViewGroup)?.mutate { _target -> _target.performClickUtilParentClickable(deep - 1) } ?:false
            }else{
                XLogger.i("collector2403071700", "${this@ViewVoiceHandle.toStringByVeracityClass()}#响应点击事件 -> [$this]")
                true
            }
        }.onFailure {
            XLogger.e("collector2403071700", "${this@ViewVoiceHandle.toStringByVeracityClass()}#performClickUtilParentClickable -> [$this]",it)
        }.getOrDefault(true)
    }

    private fun View.performClickCompat(): Boolean {
        // Checkable views always report true, whether performClick handled the click or not; only
        // a handled click is logged.
        if(this is Checkable){
            return performClick().takeIf { it }?.let {
                XLogger.i("collector2403071700", "${this@ViewVoiceHandle.toStringByVeracityClass()}#performClickCompat#Checkable -> ${this}|Checkable类型View响应单击事件")
            }?.let { true } ?: true
        }else{
            return performClick()
        }
    }

    /**
     * 设置焦点粒度太大的View，可以考虑拒绝
     */
    protected open fun shouldRequestFocus(target:View):Boolean = true
}
