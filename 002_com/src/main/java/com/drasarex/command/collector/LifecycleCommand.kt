/*
 * Ties a command set to a lifecycle owner. An observer calls registerComplete on resume and on
 * pause; on destroy it calls destory first and then registerComplete. checkRegisterPermission
 * refuses while the owner is below RESUMED, so only the resume pass gets past that check.
 */
package com.drasarex.command.collector

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 * 绑定到生命周期宿主的命令词集合：宿主处于RESUMED时提交注册，宿主销毁时清空并注销。
 */
class LifecycleCommand(private val owner: LifecycleOwner) : BaseCommand() {

    /**
     * The tag includes the owner's toString, so commands bound to different owners log under
     * different tags.
     */
    override val uniqTag: String
        get() = "${toStringByVeracityClass { it.name }}[$owner]"

    /**
     * Words are submitted only while the owner is resumed; an ON_PAUSE pass therefore withdraws
     * them.
     */
    override fun checkRegisterPermission(): Boolean {
        if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            if (useDebug()) {
                XLogger.i("collector2403071700", "$uniqTag 页面不可见[${owner.lifecycle.currentState}],拒绝注册命令词")
            }
            return false
        }
        return super.checkRegisterPermission()
    }

    init {
        // LifecycleRegistry replays the events up to the owner's current state when the observer
        // is added. If the owner is already resumed, ON_RESUME and registerComplete therefore run
        // during construction.
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_PAUSE -> registerComplete()

                    Lifecycle.Event.ON_DESTROY -> {
                        // The state is already DESTROYED when ON_DESTROY is dispatched, so the
                        // registerComplete that follows finds checkRegisterPermission false.
                        destory()
                        registerComplete()
                    }

                    else -> {}
                }
            }
        })
    }
}
