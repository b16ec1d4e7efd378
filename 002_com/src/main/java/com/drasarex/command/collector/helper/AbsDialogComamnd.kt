/*
 * Binds a view-based voice command to a Dialog's lifecycle. The dialog's show, dismiss and cancel
 * listeners each call registerComplete, and a draw listener re-parses commands from the decor view
 * on every redraw. Registration permission is refused whenever the dialog is not showing. destory
 * detaches the draw listener after the base teardown. A Dialog keeps one listener of each kind, so
 * a later setOnShowListener-style call on the same dialog replaces these hooks.
 */
package com.drasarex.command.collector.helper

import android.app.Dialog
import android.content.DialogInterface
import android.view.ViewTreeObserver

import com.drasarex.command.collector.callback.handle.IVoiceHandle

@Deprecated("适用性很差,一旦用户重写setOnXXListener则会导致registerComplete失效,建议在Dialog宿主内使用AppCompatActivityCommand")
abstract class AbsDialogComamnd<T : IViewVoiceConfig<T>>(
    private val dialog: Dialog,
    callback: IVoiceHandle,
) : AbsViewCommand<T>(callback) {

    private val defaultOnShowListener = DialogInterface.OnShowListener { dialogInterface ->
        registerComplete()
    }
    private val defaultOnDismissListener = DialogInterface.OnDismissListener { dialogInterface ->
        registerComplete()
    }
    private val defaultOnCancelListener = DialogInterface.OnCancelListener { dialogInterface ->
        registerComplete()
    }
    private val defaultOnDrawListener = ViewTreeObserver.OnDrawListener {
        // 每次Dialog重绘时重新解析其DecorView中的命令词
        dialog.window?.decorView?.also { parseViewCommandByRootView(it) }
    }

    /**
     * This runs during construction, so each setter overwrites any listener the dialog already
     * held.
     */
    init {
        dialog.setOnShowListener(defaultOnShowListener)
        dialog.setOnDismissListener(defaultOnDismissListener)
        dialog.setOnCancelListener(defaultOnCancelListener)
        // The draw hook is attached only if the window and decorView already exist here; otherwise
        // redraws never re-parse commands. destory removes it again.
        dialog.window?.decorView?.viewTreeObserver?.addOnDrawListener(defaultOnDrawListener)
    }

    override fun destory() {
        super.destory()
        dialog.window?.decorView?.viewTreeObserver?.removeOnDrawListener(defaultOnDrawListener)
    }

    /**
     * A hidden or dismissed dialog short-circuits to false; only a showing dialog reaches the base
     * rule.
     */
    override fun checkRegisterPermission(): Boolean {
        //检查当前Dialog是否存活
        if (!dialog.isShowing) {
            return false
        }
        return super.checkRegisterPermission()
    }

}
