package com.drasarex.command.collector.helper

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver

import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.drasarex.command.collector.windowchange.IWindowChangeObserver
import com.drasarex.command.collector.windowchange.ReflectWindowsChangeObserver
import com.drasarex.streamy.SingletonDelegate
import com.drasarex.streamy.log.XLogger

import java.util.concurrent.atomic.AtomicReference

/**
 * 支持子窗口切换
 */
abstract class AbsSubWindowSwitchCommand<T : IViewVoiceConfig<T>>(
    private val act: Activity,
    mCallBack: IVoiceHandle
) : AbsViewCommand<T>(mCallBack) {

    private val windowsChangeObserver: ReflectWindowsChangeObserver by SingletonDelegate { ReflectWindowsChangeObserver() }

    private val layerestViewCache: AtomicReference<View> by lazy { AtomicReference<View>() }
    /**
     * Reads the cache on every draw, so it always parses whichever view was last stored as the
     * foreground view.
     */
    private val subWindowOnDrawListener: ViewTreeObserver.OnDrawListener = ViewTreeObserver.OnDrawListener {
        layerestViewCache.get()?.also { parseViewCommandByRootView(it) }
    }

    private val windowChangeListener = object : IWindowChangeObserver.WindowChangeListener {
        override fun onChange() {
            act.window.decorView.rootView
                ?.run { windowsChangeObserver?.getBestMatchedForegroundView(this) }
                ?.let {
                    // getAndSet stores the new view but passes it on only when it differs from the
                    // previous one. Repeated change events for the same foreground view are then
                    // ignored.
                    it.takeIf { layerestViewCache.getAndSet(it) != it }
                }
                ?.also { layerestView ->
                    XLogger.i(tag = "collector2403071700", msg = "[${uniqTag}]监听到宿主发生子窗口切换，切换命令词LayerestView:${layerestView}")
                    parseViewCommandByRootView(layerestView)

                    // Removing first means a view that returns to the foreground never ends up
                    // with the listener twice.
                    layerestView.viewTreeObserver.removeOnDrawListener(subWindowOnDrawListener)
                    layerestView.viewTreeObserver.addOnDrawListener(subWindowOnDrawListener)
                }
        }
    }

    init {
        windowsChangeObserver?.register(windowChangeListener)
    }

    /**
     * Unregistering stops window-change callbacks from reaching this command after it is
     * destroyed.
     */
    override fun destory() {
        super.destory()
        windowsChangeObserver?.removeRegister(windowChangeListener)
    }

}
