package com.drasarex.command.collector.helper

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View

import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass

import java.util.concurrent.atomic.AtomicReference

/**
 * 用于适配Alert类型的Dialog.<br>
 *
 * 原理如下:<br>
 * 在show方法进行了语音命令注册<br>
 * 在dismiss方法进行了语音命令取消注册
 */
@Deprecated("建议使用AppCompatActivityCommand")
abstract class CommandObserabeDialog<T : IViewVoiceConfig<T>>(
    context: Context,
    val voiceHandle: IVoiceHandle
) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    private val dialogCommand: AtomicReference<AbsDialogComamnd<T>> by lazy { AtomicReference<AbsDialogComamnd<T>>() }

    override fun show() {
        super.show()
        // The command of an earlier show is destroyed first: both share the dialog's tag, so
        // destroying it after the new one registered would remove the new one from the driver.
        dialogCommand.getAndSet(null)?.destory()
        dialogCommand.getAndSet(object : AbsDialogComamnd<T>(this, voiceHandle) {
            override fun getViewVoiceConfig(targetView: View): T =
                this@CommandObserabeDialog.getViewVoiceConfig(targetView)

            // Tag is built from the enclosing dialog rather than this anonymous object.
            override val uniqTag: String get() =
                this@CommandObserabeDialog.toStringByVeracityClass { it.name }
        }.apply {
            registerComplete()
        })?.destory()
    }


    override fun dismiss() {
        super.dismiss()
        // The reference is kept after dismiss; the next show's getAndSet returns it again.
        dialogCommand.get()?.destory()
    }

    /**
     * dialog支持的语音配置信息获取
     */
    protected abstract fun getViewVoiceConfig(targetView: View): T
}
