/*
 * Defines an abstract accessibility service that fans its lifecycle and each incoming
 * accessibility event out to a priority-ordered list of event processes. When a real system event
 * arrives outside debug mode, the service restarts a chain of self-sent announcement events on the
 * main thread. Each announcement carries this service's class string as its className, so when it
 * comes back it is routed to the processes as a compensation event rather than a standard one. The
 * chain keeps the processes being called at a steady interval after real events stop, until its
 * count runs out or the device is locked. It also offers a helper that merges windows from three
 * window APIs into one list of distinct root windows.
 */
package com.drasarex.streamy.accessibility

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityWindowInfo

import androidx.core.content.ContextCompat

import com.drasarex.streamy.accessibility.process.AbsAccessibilityEventProcess
import com.drasarex.streamy.accessibility.process.annotation.ImmShownStateAnnotationEventProcess
import com.drasarex.streamy.accessibility.process.annotation.StatusBarHeightAnnotationEventProcess
import com.drasarex.streamy.accessibility.process.annotation.TopComponentActivityAnnotationEventProcess
import com.drasarex.streamy.accessibility.process.annotation.TopComponentPackageAnnotationEventProcess
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 * These class-level annotations come from the four built-in annotation process types; the code
 * here only declares them on the class and never reads them.
 */
@ImmShownStateAnnotationEventProcess.ImmShowStatusAnnotation
@StatusBarHeightAnnotationEventProcess.StatusBarHeightAnnotation
@TopComponentActivityAnnotationEventProcess.TopComponentActivityAnnotation
@TopComponentPackageAnnotationEventProcess.TopComponentPackageAnnotation
abstract class AbsAccessibilityServiceCompat : AccessibilityService() {

    /**
     * Sorted ascending by priority, so smaller values run first; equal priorities keep their order:
     * the service's own processes, then the built-in annotation processes.
     */
    private val accessibilityEventProcess: List<AbsAccessibilityEventProcess> by lazy {
        // sortedWith is a stable sort, so processes with equal priority stay in the order the list
        // builder returned them.
        AccessibilityEventProcessList(this).invoke()
            .sortedWith { a1, a2 ->
                a1.priority.compareTo(a2.priority)/*数值越小排前*/
            }.toList()
    }

    /**
     * A single main-looper handler owns every pending compensation post, so clearing it with a
     * null token cancels the whole running chain at once.
     */
    private val scheduledHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    override fun onCreate() {
        super.onCreate()
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onCreate")
        // Processes are created lazily on first access here, so each one gets onCreate after the
        // service's own onCreate has run.
        accessibilityEventProcess.forEach {
            it.onCreate()
        }
    }

    /**
     * This is final so subclasses cannot bypass dispatch; behaviour is added through processes
     * instead.
     */
    final override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Events whose className equals this service's class string are the announcements sent by
        // recursionMockAccessibilityEvent; every other event counts as a real system event.
        if (event.className != toStringByVeracityClass()) {
            if (useDebug()) {
                XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#onAccessibilityEvent -> ".run {
                    buildString {
                        append("${this@run}对接收到事件开始处理:onSystemStandardAccessibilityEvent")
                        append("###")
                        append("event:${event}")
                        append("###")
                        // Reading event.source can throw, so the message of the failure is logged
                        // in brackets instead of the source.
                        append("source:${runCatching { event.source?.toString() }.run { getOrNull() ?: "[${exceptionOrNull()?.message}]" }}")
                        append("###")
                    }
                })
            }
            accessibilityEventProcess.forEach {
                it.onSystemStandardAccessibilityEvent(event)
            }
            // In debug mode real events are still dispatched, but no compensation chain is
            // started.
            if (useDebug()) return
            // notificationTimeout is the service's configured event throttle in milliseconds; zero
            // or a missing serviceInfo means no interval is known, so the error branch is logged
            // instead.
            serviceInfo?.notificationTimeout?.takeIf {
                it > 0
            }?.toInt()?.also { delay ->
                scheduledHandler.removeCallbacksAndMessages(null)
                // spread compensation events over roughly ten seconds
                val repeat = 10 * 1000 / delay
                // Example: a timeout of 250 ms gives repeat = 40, so 40 announcements are posted
                // 250 ms apart. A timeout above 10000 gives repeat = 0, and the single post then
                // returns at once.
                recursionMockAccessibilityEvent(repeat, delay.toLong())
            } ?: kotlin.run {
                XLogger.e("inter_common2403071700", "${toStringByVeracityClass()} -> onAccessibilityEvent无法发送补偿事件")
            }
        } else {
            if (useDebug()) {
                XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#onAccessibilityEvent -> ".run {
                    buildString {
                        append("${this@run}对接收到事件开始处理:onCompensateAccessibilityEvent")
                        append("###")
                    }
                })
            }
            // Compensation events carry no payload to the processes; they only act as a tick.
            accessibilityEventProcess.forEach {
                it.onCompensateAccessibilityEvent()
            }
        }
    }

    /**
     * Merges three sources: all-display windows on API 30 and above, getWindows() for the default
     * display, and the window of rootInActiveWindow. Null sources are dropped, the lists are
     * flattened, duplicates are removed by equals, and only windows without a parent are kept. The
     * result is therefore never null despite the declared type, and an empty list means no source
     * returned a root window.
     */
    fun getAccessibilityRootWindowInfos(): List<AccessibilityWindowInfo>? = buildList<List<AccessibilityWindowInfo>?> {
        if (useDebug()) {
            XLogger.i("inter_common2403071700", "${this@AbsAccessibilityServiceCompat.toStringByVeracityClass()}#getAccessibilityWindowInfos -> start")
        }

        add(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val start =
                    System.currentTimeMillis()
                // Each source is timed by pairing the elapsed milliseconds with its result; the
                // pair is logged in debug mode and then unwrapped back to the result.
                super.getWindowsOnAllDisplays().mutate {
                    (System.currentTimeMillis() - start) to it
                }.mutate {
                    if (useDebug()) {
                        XLogger.i(
                            "inter_common2403071700",
                            "${this@AbsAccessibilityServiceCompat.toStringByVeracityClass()}#getAccessibilityRootWindowInfos#super.getWindowsOnAllDisplays()方案耗时 -> ${it.first}"
                        )
                    }
                    // getWindowsOnAllDisplays returns a SparseArray keyed by display id, which the
                    // next step turns into a list of per-display lists by index.
                    it.second
                }.mutate { sparse ->
                    List(sparse.size()) { index -> sparse.valueAt(index) }
                }.flatten()
            } else {
                // Below API 30 this source contributes an empty list so the later flatten still
                // works.
                emptyList()
            }
        )

        // Unlike the active-window lookup, getWindows is not wrapped in runCatching, so an
        // exception thrown here leaves the method.
        add(
            (
                    run {
                        val start =
                            System.currentTimeMillis()
                        super.getWindows().mutate {
                            (System.currentTimeMillis() - start) to it
                        }.mutate {
                            if (useDebug()) {
                                XLogger.i(
                                    "inter_common2403071700",
                                    "${this@AbsAccessibilityServiceCompat.toStringByVeracityClass()}#getAccessibilityRootWindowInfos#super.getWindows()方案耗时 -> ${it.first}"
                                )
                            }
                            it.second
                        }
                    }
                    )?.toList()
        )

        run {
            val start =
                System.currentTimeMillis()
            add(
                runCatching {
                    // Failures here are caught and logged in debug mode; the source then
                    // contributes null and is dropped by filterNotNull.
                    rootInActiveWindow?.window
                }.onFailure {
                    if (useDebug()) {
                        XLogger.e(
                            "inter_common2403071700",
                            "${this@AbsAccessibilityServiceCompat.toStringByVeracityClass()} -> rootInActiveWindow",
                            it
                        )
                    }
                }.getOrNull().mutate {
                    (System.currentTimeMillis() - start) to it
                }.mutate {
                    if (useDebug()) {
                        XLogger.i(
                            "inter_common2403071700",
                            "${this@AbsAccessibilityServiceCompat.toStringByVeracityClass()}#getAccessibilityRootWindowInfos#rootInActiveWindow方案耗时 -> ${it.first}"
                        )
                    }
                    it.second
                }?.mutate {
                    // The single active window is wrapped in a list so all three sources share one
                    // shape before flatten.
                    listOf(it)
                }
            )
        }
    }.filterNotNull().flatten().distinct().filter {
        // keep only root windows
        it.parent == null
    }

    override fun onKeyEvent(event: KeyEvent?): Boolean {
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onKeyEvent:$event")
        return super.onKeyEvent(event)
    }

    override fun onInterrupt() {
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onInterrupt")
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onTaskRemoved:${rootIntent?.toURI()}")
        super.onTaskRemoved(rootIntent)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onUnbind:${intent?.toURI()}")
        return super.onUnbind(intent)
    }

    override fun onRebind(intent: Intent?) {
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onRebind:${intent?.toURI()}")
        super.onRebind(intent)
    }

    override fun onDestroy() {
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onDestroy")
        // super.onDestroy runs before the processes are told, so processes are torn down last.
        super.onDestroy()
        accessibilityEventProcess.forEach {
            it.onDestroy()
        }
    }

    override fun onLowMemory() {
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onLowMemory")
        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onTrimMemory")
        super.onTrimMemory(level)
    }

    override fun stopService(name: Intent?): Boolean {
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> stopService")
        return super.stopService(name)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGesture(gestureId: Int): Boolean {
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onGesture")
        return super.onGesture(gestureId)
    }

    override fun onStart(intent: Intent?, startId: Int) {
        super.onStart(intent, startId)
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onStart")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onConfigurationChanged")
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()} -> onServiceConnected")
        XLogger.i(
            "inter_common2403071700",
            "${toStringByVeracityClass()}#服务状态信息 -> ".run {
                buildString {
                    // These four calls only read controller state for logging and change nothing.
                    append(
                        accessibilityButtonController.isAccessibilityButtonAvailable.mutate {
                            "isAccessibilityButtonAvailable:$it###"
                        }
                    )
                    append(
                        fingerprintGestureController.isGestureDetectionAvailable.mutate {
                            "isGestureDetectionAvailable:$it###"
                        }
                    )
                    append(
                        magnificationController.magnificationRegion.mutate {
                            "magnificationRegion:$it###"
                        }
                    )
                    append(
                        softKeyboardController.showMode.mutate {
                            "showMode:$it###"
                        }
                    )
                }
            }
        )
    }

    /**
     * True enables verbose logging and turns off compensation scheduling in onAccessibilityEvent.
     */
    abstract fun useDebug(): Boolean

    /**
     * Subclasses return their own event processes here; nothing in this class calls it directly.
     */
    abstract fun getAccessibilityEventProcessBy(): Set<AbsAccessibilityEventProcess>

    /**
     * Each run posts itself again with mockCount - 1, so the chain sends at most mockCount
     * announcements, one per interval. Any exit before the final post ends the chain for good
     * until the next real event starts a new one.
     */
    protected fun recursionMockAccessibilityEvent(mockCount: Int, interval: Long) {
        scheduledHandler.postDelayed({
            // A count of zero or below ends the chain without sending.
            if (mockCount <= 0) return@postDelayed
            // A locked device ends the chain here rather than skipping one tick, since the next
            // post is only made after a successful send.
            if (ContextCompat.getSystemService(this, KeyguardManager::class.java)?.isDeviceLocked == true) {
                if (useDebug()) {
                    XLogger.i(
                        "inter_common2403071700",
                        "${this.toStringByVeracityClass()}#recursionMockAccessibilityEvent -> isDeviceLocked下不允许发送自定义Event"
                    )
                }
                return@postDelayed
            }
            // A showing keyguard also ends the chain, checked separately from the device lock.
            if (ContextCompat.getSystemService(
                    this,
                    KeyguardManager::class.java
                )?.isKeyguardLocked == true/*Android提供的一个用于管理屏幕锁定的类*/
            ) {
                if (useDebug()) {
                    XLogger.i(
                        "inter_common2403071700",
                        "${this.toStringByVeracityClass()}#recursionMockAccessibilityEvent -> isKeyguardLocked下不允许发送自定义Event"
                    )
                }
                return@postDelayed
            }
            // If the accessibility manager is missing or disabled, the let block does not run and
            // no further post is scheduled.
            ContextCompat.getSystemService(this, AccessibilityManager::class.java)?.takeIf {
                it.isEnabled
            }?.let {
                AccessibilityEvent.obtain(
                    AccessibilityEvent.TYPE_ANNOUNCEMENT
                ).apply {
                    // This className is the marker that onAccessibilityEvent uses to recognise the
                    // event as a compensation event.
                    className = this@AbsAccessibilityServiceCompat.toStringByVeracityClass()
                }.mutate {
                    // The event time is set to uptime, the same clock the handler's delays use.
                    it.apply { eventTime = SystemClock.uptimeMillis() }
                }.also { event ->
                    it.sendAccessibilityEvent(event)
                }
                // The next step is scheduled only after a send, keeping the stored interval
                // between announcements.
                recursionMockAccessibilityEvent(mockCount - 1, interval)
            }
        }, interval)
    }

}
