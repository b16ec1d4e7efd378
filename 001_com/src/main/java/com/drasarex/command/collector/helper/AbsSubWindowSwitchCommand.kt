/*
 * Re-parses voice commands against whichever window view is currently foremost in the host
 * activity. The shared window-change observer gets a listener at construction; on each change it
 * picks the best-matched foreground view under the activity's root view, caches it, parses it
 * once, and moves a draw listener onto it so that later draws re-parse it. destory unregisters
 * that listener and detaches the draw listener from the cached view.
 */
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
 * 此类的作用：Activity有子窗口切换时的命令词
 */
abstract class AbsSubWindowSwitchCommand<T : IViewVoiceConfig<T>>(
    private val act: Activity,
    mCallBack: IVoiceHandle,
) : AbsViewCommand<T>(mCallBack) {


    /**
     * The observer may be null; every use goes through ?., so with a null observer no listener is
     * registered and no switching happens.
     */
    private val windowsChangeObserver: ReflectWindowsChangeObserver? by SingletonDelegate {
        ReflectWindowsChangeObserver()
    }

    /**
     * getAndSet lets the change listener read the previous view and store the new one in a single
     * step.
     */
    private val layerestViewCache: AtomicReference<View> by lazy {
        AtomicReference<View>()
    }

    private val subWindowOnDrawListener: ViewTreeObserver.OnDrawListener =
        ViewTreeObserver.OnDrawListener {
            // Runs on every draw of the cached view, reading the cache instead of capturing a
            // view.
            layerestViewCache.get()?.apply {
                parseViewCommandByRootView(this)
            }
        }

    private val windowChangeListener: IWindowChangeObserver.WindowChangeListener =
        object : IWindowChangeObserver.WindowChangeListener {
            override fun onChange() {
                act.window.decorView.rootView?.let { rootView ->
                    val layerestView =
                        windowsChangeObserver?.getBestMatchedForegroundView(rootView) ?: return
                    val oldLayerestView = layerestViewCache.getAndSet(layerestView)
                    // If the same view is still foremost, nothing is logged, parsed or moved.
                    if (oldLayerestView != layerestView) {
                        XLogger.i(
                            "collector2403071700",
                            "[$uniqTag]监听到宿主发生子窗口切换，切换命令词LayerestView:$layerestView"
                        )
                        parseViewCommandByRootView(layerestView)
                        // The old view drops its draw listener; removing before adding keeps a
                        // single draw listener on a view that becomes foreground again.
                        oldLayerestView?.viewTreeObserver?.removeOnDrawListener(subWindowOnDrawListener)
                        layerestView.viewTreeObserver.removeOnDrawListener(subWindowOnDrawListener)
                        layerestView.viewTreeObserver.addOnDrawListener(subWindowOnDrawListener)
                    }
                }
            }
        }

    init {
        windowsChangeObserver?.register(windowChangeListener)
    }

    override fun destory() {
        super.destory()
        // Unregisters the listener added in init and the draw listener of the cached view.
        windowsChangeObserver?.removeRegister(windowChangeListener)
        layerestViewCache.getAndSet(null)?.viewTreeObserver?.removeOnDrawListener(subWindowOnDrawListener)
    }
}
