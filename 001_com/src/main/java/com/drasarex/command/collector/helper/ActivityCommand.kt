/*
 * Ties voice-command collection for one AppCompatActivity to that activity's lifecycle. An
 * observer added in init does three things: on ON_CREATE it attaches a fragment callback and a
 * decor-view draw listener, on ON_RESUME and ON_PAUSE it calls registerComplete, and on ON_DESTROY
 * it detaches both before destory and a last registerComplete. Each draw pass re-parses the decor
 * view through parseViewCommandByRootView. checkRegisterPermission allows registration only when
 * the activity is resumed and every resumed top-level RegisterPermissionCheck fragment agrees.
 */
package com.drasarex.command.collector.helper

import android.content.Context
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.drasarex.command.collector.callback.handle.ViewVoiceHandle
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 * 自动多Activity,Fragment语音命令词注册生命周期托管
 */
@Deprecated(message = "建议使用AppCompatActivityCommand,以更好的支持Activity内部多Window窗口下命令词注册管理")
abstract class ActivityCommand<T : IViewVoiceConfig<T>>(protected val act: AppCompatActivity, callback: ViewVoiceHandle) :
    AbsViewCommand<T>(callback) {

    /**
     * Recomputed on every read from toStringByVeracityClass with a simpleName selector, followed
     * by the activity's toString in brackets.
     */
    override val uniqTag:String get() = "${toStringByVeracityClass { it.simpleName }}[${act}]"
    /**
     * This is one lazy instance, so ON_DESTROY unregisters exactly what ON_CREATE registered. Its
     * callbacks only log, for RegisterPermissionCheck fragments while useDebug() is true, so
     * fragment changes trigger no registration themselves.
     */
    private val fragmentLifecycleCallback by lazy {
        object : FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                if (f is RegisterPermissionCheck) {
                    if (useDebug()) {
                        XLogger.i(
                            "collector2403071700",
                            "$uniqTag onFragmentResumed -> $f:${f.id}:${f.tag}:${f.hashCode()}-Visible:${f.isVisible}-Resumed:${f.isResumed}-Added${f.isAdded}"
                        )
                    }
                }
            }

            override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
                if (f is RegisterPermissionCheck) {
                    if (useDebug()) {
                        XLogger.i(
                            "collector2403071700",
                            "$uniqTag onFragmentPaused -> $f:${f.id}:${f.tag}:${f.hashCode()}-Visible:${f.isVisible}-Resumed:${f.isResumed}-Added${f.isAdded}"
                        )
                    }
                }
            }

            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                if (f is RegisterPermissionCheck) {
                    if (useDebug()) {
                        XLogger.i(
                            "collector2403071700",
                            "$uniqTag onFragmentAttached -> $f:${f.id}:${f.tag}-${f.hashCode()}-Visible:${f.isVisible}-Resumed:${f.isResumed}-Added${f.isAdded}"
                        )
                    }
                }
            }
        }
    }
    /**
     * Runs on every draw pass of the decor view, so the tree is re-parsed each frame from
     * ON_CREATE until ON_DESTROY removes it.
     */
    private val onDrawListener by lazy {
        object : ViewTreeObserver.OnDrawListener {
            override fun onDraw() {
                fireRegister(RegisterEvent.ON_RESUME)
            }
        }
    }

    /**
     * 重新采集DecorView上的命令词, 注册与否仍由checkRegisterPermission决定
     */
    private fun fireRegister(event: RegisterEvent) {
        if (useDebug()) {
            XLogger.i("collector2403071700", "$uniqTag fireRegister -> $event")
        }
        // The event only reaches the log above, and every call parses from the decor view root.
        parseViewCommandByRootView(act.window.decorView)
    }

    /**
     * Fragment必须满足：
     * 1:可见性判断+暂停状态判断有效
     * 2:Resumed状态才能被检测到
     */
    override fun checkRegisterPermission(): Boolean {
        // Only RESUMED passes. For example, after ON_PAUSE the state is STARTED and this returns
        // false without asking any fragment.
        if (!act.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            if (useDebug()) {
                XLogger.i("collector2403071700", "$uniqTag 页面不可见[${act.lifecycle.currentState}],拒绝注册命令词")
            }
            return false
        }

        // 通过对Activity下所有Fragment判断，结果成功和否
        act.supportFragmentManager.fragments
            .filter { it.isResumed } //只检查已Resumed的Fragment
            .filterIsInstance<RegisterPermissionCheck>()
            .forEach {f->
                // 校验过程中的异常被忽略，继续检查下一个
                runCatching {
                    // forEach and runCatching are both inline, so this return false leaves
                    // checkRegisterPermission at the first refusing fragment. An exception thrown
                    // by shouldRegister is swallowed, and that fragment counts as agreeing.
                    if(!f.shouldRegister()){
                        XLogger.i("collector2403071700", "$uniqTag RegisterPermissionCheck.shouldRegister校验失败:${f}")
                        return false
                    }
                }
            }

        // Child fragments are never asked, only those listed directly in supportFragmentManager,
        // and the superclass still decides last.
        return super.checkRegisterPermission()
    }


    /**
     * Late construction still works, because addObserver replays missed events, ON_CREATE
     * included, to the new observer. A state past CREATED is only logged.
     */
    init {
        // 通过Activity生命周期与DecorView的OnDrawListener回调触发命令词注册
        if (act.lifecycle.currentState != Lifecycle.State.INITIALIZED) {//使用INITIALIZED说明最后在onCreate方法中初始化
            if (act.lifecycle.currentState != Lifecycle.State.CREATED) {//记录日志，需要知道使用者在什么情况下初始化的
                XLogger.i("collector2403071700", "最后在onCreate or onViewCreate函数中初始化 but now in ${act.lifecycle.currentState}")
            }
        }
        act.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (useDebug()) {
                    XLogger.i("collector2403071700", "lifecycle.addObserver -> ${act}:$event")
                }
                when (event) {
                    Lifecycle.Event.ON_CREATE -> {
                        act.supportFragmentManager.registerFragmentLifecycleCallbacks(
                            fragmentLifecycleCallback,
                            true
                        )
                        act.window.decorView.viewTreeObserver.addOnDrawListener(onDrawListener)
                    }

                    Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_PAUSE -> {
                        // Observers run after currentState takes each event's target, RESUMED or
                        // STARTED. So the activity test in checkRegisterPermission passes on
                        // ON_RESUME and fails on ON_PAUSE.
                        registerComplete()
                    }

                    // Detaching the draw listener first means no parse starts after destory. The
                    // final registerComplete sees currentState DESTROYED.
                    Lifecycle.Event.ON_DESTROY -> {
                        act.supportFragmentManager.unregisterFragmentLifecycleCallbacks(
                            fragmentLifecycleCallback
                        )
                        act.window.decorView.viewTreeObserver.removeOnDrawListener(onDrawListener)
                        destory()
                        registerComplete()
                    }

                    else -> {}
                }
            }
        })
    }
}
