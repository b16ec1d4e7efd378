/*
 * Extension helpers for Android code: a delegate that keeps Fragment properties in the arguments
 * Bundle, date formatting, a search for the topmost view under a point, a synthetic tap, focus
 * callbacks, receiver registration, a running-service lookup, and queries on device and permission
 * state. The functions keep no shared state, and the system-service queries look up the service
 * from the given Context on each call. Several functions log through XLogger under one tag. Some
 * permission checks run inside runCatching and fall back to a fixed answer when anything throws.
 */
package com.drasarex.streamy.internal_common

import android.Manifest.permission.PACKAGE_USAGE_STATS
import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Point
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.getSystemService
import androidx.fragment.app.Fragment
import com.drasarex.streamy.external_common.getRectInScreen
import com.drasarex.streamy.external_common.listOrderedChildViews
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.io.File
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.math.pow
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Stores a Fragment property in its arguments Bundle under the property's name. Reads fall back to
 * defaultValue when the key is absent. Because T is erased here, the cast does not check the
 * stored type, so a wrong type only fails where the value is later used.
 */
fun <T> Fragment.fragmentArgument(defaultValue: T? = null) =
    object : ReadWriteProperty<Fragment, T> {

        override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
            XLogger.i(
                "inter_common2403071700",
                "${this@fragmentArgument.toStringByVeracityClass()}#fragmentArgument#getValue -> ${property.name}"
            )
            // Checking for the key separates a missing entry from a stored null. A key that is
            // present but holds null throws instead of using the default.
            if (thisRef.arguments?.containsKey(property.name) == true) {
                @Suppress("UNCHECKED_CAST")
                return thisRef.arguments?.get(property.name)?.run { this as? T } ?: error(
                    "${this@fragmentArgument.toStringByVeracityClass()}#fragmentArgument -> Property ${property.name} could not be read|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git"
                )
            }
            // With no stored key and no default, the read throws, so a property without a default
            // must be set before it is first read.
            return defaultValue ?: error(
                "${this@fragmentArgument.toStringByVeracityClass()}#fragmentArgument#defaultValue|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git"
            )
        }

        // Writes into the existing arguments, or into a new Bundle when there are none. The Bundle
        // is then assigned back, so the new Bundle is attached to the Fragment.
        override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
            XLogger.i(
                "inter_common2403071700",
                "${this@fragmentArgument.toStringByVeracityClass()}#fragmentArgument#setValue -> ${property.name}"
            )
            (thisRef.arguments ?: Bundle()).apply {
                // Branch order decides the put method. String is tested before CharSequence, and
                // Serializable before Parcelable, so a type that is both is stored as
                // Serializable. A null value falls through to the error branch.
                when (value) {
                    is Boolean -> putBoolean(property.name, value)
                    is Byte -> putByte(property.name, value)
                    is Char -> putChar(property.name, value)
                    is Short -> putShort(property.name, value)
                    is Int -> putInt(property.name, value)
                    is Long -> putLong(property.name, value)
                    is Float -> putFloat(property.name, value)
                    is Double -> putDouble(property.name, value)
                    is String -> putString(property.name, value)
                    is CharSequence -> putCharSequence(property.name, value)
                    is Serializable -> putSerializable(property.name, value)
                    is Parcelable -> putParcelable(property.name, value)
                    else -> error(
                        "${this@fragmentArgument.toStringByVeracityClass()}#fragmentArgument#setValue -> ${property.name}|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git"
                    )
                }
            }.let {
                thisRef.arguments = it
            }
        }
    }


/**
 * Builds a new SimpleDateFormat on every call with the default locale and time zone, so no
 * formatter instance is shared between threads.
 */
fun Date.formatter(pattern: String = "yyyy/MM/dd HH:mm:ss.SSS"): String {
    return SimpleDateFormat(pattern).format(this)
}

/**
 * Depth-first search for the deepest leaf view under the point. At each ViewGroup the children are
 * tried from last to first, so a later child that overlaps wins. Only VISIBLE children accepted by
 * viewBranchFilter are tried. A ViewGroup returns null, not itself, when no child yields a leaf.
 * Every matching child is searched before firstOrNull picks one, because these are lists and not
 * sequences. For example, if children A and B both contain the point, B is searched first and its
 * leaf is returned when it has one.
 */
fun View.findTopLayerChildViewMatchedPoint(
    point: Point,
    viewBranchFilter: (view: View) -> Boolean = { true },
    stepTracker: Boolean
): View? {
    if (stepTracker) {
        XLogger.i("inter_common2403071700", "findTopLayerChildViewMatchedPoint：基于[${this}]寻找满足[${point}]约束的目标View")
    }
    // Runs at every level of the recursion. The point is compared with the root view's own left,
    // top, right and bottom, with both edges inclusive. A point outside them ends the search with
    // null before any child is scanned.
    this.rootView.let { rootView ->
        if (!(point.x >= rootView.left
                    && point.x <= rootView.right
                    && point.y >= rootView.top
                    && point.y <= rootView.bottom)
        ) {
            if (stepTracker) {
                XLogger.i("inter_common2403071700", "findTopLayerChildViewMatchedPoint#retuen#超出根节点  -> $point|$this")
            }
            return null
        }
    }

    // A leaf returns itself without checking its own bounds. The parent's filter has already
    // checked the child's screen rectangle, or, at the top call, only the root bounds were
    // checked.
    if (this !is ViewGroup) {
        if (stepTracker) {
            XLogger.i("inter_common2403071700", "findTopLayerChildViewMatchedPoint扫描到叶子节点 -> $point|$this")
        }
        return this
    }

    // reversed：按从后往前的顺序排列
    return this.listOrderedChildViews()
        ?.reversed()
        ?.mapIndexed { idx, view ->
            if (stepTracker) {
                // idx counts over the reversed list, so 0 is the last child.
                XLogger.i("inter_common2403071700", "findTopLayerChildViewMatchedPoint[$point][$idx/${this.childCount}] -> ${view}")
            }
            view
        }
        ?.filter { view ->
            when {
                (view.visibility != View.VISIBLE) -> {
                    if (stepTracker) {
                        XLogger.i("inter_common2403071700", "findTopLayerChildViewMatchedPoint#不可见 -> 校验失败:$point|$view")
                    }
                    false
                }
                !viewBranchFilter(view) -> {
                    if (stepTracker) {
                        XLogger.i("inter_common2403071700", "findTopLayerChildViewMatchedPoint#viewBranchFilter -> 校验失败:$point|$view")
                    }
                    false
                }
                else -> {
                    // Children are matched against their rectangle in screen coordinates, with
                    // inclusive edges, while the root check above uses layout coordinates.
                    val rectInScreen = view.getRectInScreen()
                    (point.x >= rectInScreen.left
                            && point.x <= rectInScreen.right
                            && point.y >= rectInScreen.top
                            && point.y <= rectInScreen.bottom)
                }
            }
        }
        ?.mapNotNull {
            // 在命中点的子View中递归查找
            it.findTopLayerChildViewMatchedPoint(point, viewBranchFilter, stepTracker = stepTracker)
        }
        ?.firstOrNull()
}

@Deprecated(message = "使用场景不明")
@Suppress("DEPRECATION")
fun Activity.getSoftButtonsBarHeight(): Long {
    // The same DisplayMetrics object is filled twice, so the usable height must be read before
    // getRealMetrics overwrites it.
    val metrics = DisplayMetrics()
    this.windowManager.defaultDisplay.getMetrics(metrics)
    val usableHwight = metrics.heightPixels
    @Suppress("DEPRECATION")
    this.windowManager.defaultDisplay.getRealMetrics(metrics)
    val realHeight = metrics.heightPixels
    // Reports the height the system bars take from the real display height. For example, 2400 real
    // and 2280 usable give 120. When the real height is not larger, the result is 0.
    return if (realHeight > usableHwight) (realHeight - usableHwight).toLong() else 0L
}

/**
 * Fakes a tap on this view. A 100 ms ValueAnimator sends ACTION_DOWN when it starts and ACTION_UP
 * when it ends. dispatchTouchEvent reads clickPoint in this view's coordinate space.
 */
@Deprecated(message = "使用场景不明")
fun View.monitorTouchEventWithinClickMode(clickPoint: Point) {
    // 获得Down事件
    val eventDown = MotionEvent.obtain(
        SystemClock.uptimeMillis(),
        SystemClock.uptimeMillis(),
        MotionEvent.ACTION_DOWN,
        clickPoint.x.toFloat(),
        clickPoint.y.toFloat(),
        0
    )

    ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(100).apply {
        this.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // 发送Down事件
                eventDown.action = MotionEvent.ACTION_DOWN
                this@monitorTouchEventWithinClickMode.dispatchTouchEvent(eventDown)
            }

            override fun onAnimationEnd(animation: Animator) {
                // The same MotionEvent is reused for the UP event, so UP keeps the DOWN
                // timestamps. It is recycled only after this last dispatch.
                eventDown.action = MotionEvent.ACTION_UP
                this@monitorTouchEventWithinClickMode.dispatchTouchEvent(eventDown)

                eventDown.recycle()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
    }.start()
}

/**
 * Calls callback with hasWindowFocus() && hasFocus() whenever the view's focus or its window's
 * focus changes. The view-focus listener replaces any listener set before it.
 */
@Deprecated("建议使用自定义xml形式的drawable并采用state_window_focused参数")
fun View.setOnFocusChangeListenerWithinWindowFocusState(callback: (focusWithinWindowState: Boolean) -> Unit) {
    this.setOnFocusChangeListener { _, _ ->
        XLogger.i(
            "inter_common2403071700",
            "${this@setOnFocusChangeListenerWithinWindowFocusState}#setOnFocusChangeListener -> ${this@setOnFocusChangeListenerWithinWindowFocusState.hasWindowFocus()}|${this@setOnFocusChangeListenerWithinWindowFocusState.hasFocus()}"
        )
        callback(
            this@setOnFocusChangeListenerWithinWindowFocusState.hasWindowFocus() && this@setOnFocusChangeListenerWithinWindowFocusState.hasFocus()
        )
    }
    this.viewTreeObserver?.addOnWindowFocusChangeListener {
        XLogger.i(
            "inter_common2403071700",
            "${this@setOnFocusChangeListenerWithinWindowFocusState}#addOnWindowFocusChangeListener -> ${this@setOnFocusChangeListenerWithinWindowFocusState.hasWindowFocus()}|${this@setOnFocusChangeListenerWithinWindowFocusState.hasFocus()}"
        )
        callback(
            this@setOnFocusChangeListenerWithinWindowFocusState.hasWindowFocus() && this@setOnFocusChangeListenerWithinWindowFocusState.hasFocus()
        )
    }
}

/**
 * The receiver stays registered until it is unregistered through the same context.
 */
fun BroadcastReceiver.registerByContext(intentFilter: IntentFilter, context: Context) {
    XLogger.i("inter_common2403071700", "BroadcastReceiver#register -> $context")
    context.registerReceiver(this, intentFilter)
}

/**
 * On API 26 and above, only this app's own package is accepted; any other package throws.
 */
@Deprecated(message = "使用场景不明")
fun Activity.getTotalRunningServices(
    filterServicePackageName: String,
    times: Int = 0
): List<ActivityManager.RunningServiceInfo>? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (this.packageName != filterServicePackageName) {
            error("无法获取第三方应用的运行中服务|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git")
        }
    }

    // Asks for at most 2^times services. If fewer come back than were asked for, the list is
    // complete and is filtered by package. Otherwise it retries with double the limit. For
    // example, times=0 asks for 1, then 2, then 4, until the returned count is below the limit. A
    // missing ActivityManager or a null list gives null.
    return this.getSystemService<ActivityManager>()?.let { activityManager ->
        @Suppress("DEPRECATION")
        activityManager.getRunningServices(
            2f.pow(times).toInt().mutate { it }
        )?.let { runningServices ->
            if (runningServices.size < 2f.pow(times).toInt()) {
                return@let runningServices.filterNotNull().filter {
                    /* 采用“运算判断”而非“反运算判断” */
                    (it.service.packageName == filterServicePackageName)
                }
            } else {
                return@let getTotalRunningServices(filterServicePackageName, times + 1)
            }
        }
    }
}

/**
 * Checks only whether an su file exists in five fixed directories and never runs it. The trailing
 * slash plus "/su" makes a double slash, which java.io.File collapses. absoluteFile is never null,
 * so mapNotNull keeps all five files.
 */
fun isRootUser(): Boolean {
    return setOf(
        "/system/bin/",
        "/system/xbin/",
        "/system/sbin/",
        "/sbin/",
        "/vendor/bin/"
    )
        .mapNotNull { filePath -> File("$filePath/su").absoluteFile }
        .any { file -> file.exists() }
}

/**
 * byteLocation is a 1-based bit index. For example, with 6 (binary 110), byteLocation 2 shifts to
 * 3, and 3 and 1 is 1, so the result is true. byteLocation 1 gives 0, so the result is false.
 */
fun Int.byteToBoolean(byteLocation: Int): Boolean {
    return this.shr(byteLocation - 1).and(1) == 1
}

fun Context.isGpsOpen(): Boolean {
    // Reads the device-wide location switch, not a single provider. A missing LocationManager
    // gives false.
    return this.getSystemService<LocationManager>()?.isLocationEnabled == true
}

/**
 * Any exception, including a reflection failure, ends as true, and versions below KitKat also
 * report true.
 */
fun Context.isNotificationEnabled(): Boolean = runCatching {
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
            this.getSystemService<NotificationManager>()?.areNotificationsEnabled() ?: false
        }
        // For KitKat up to Nougat, AppOpsManager.checkOpNoThrow is called through reflection with
        // the OP_POST_NOTIFICATION code. A result that is not an Int gives false.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> {
            // 低版本通过反射调用checkOpNoThrow查询通知权限
            val appOps = Class.forName(AppOpsManager::class.java.name)
            val checkOpNoThrowMethod = appOps.getMethod(
                "checkOpNoThrow",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java
            )
            // OP_POST_NOTIFICATION is a static field, so the argument passed to get is ignored.
            val opPostNotification = appOps.getDeclaredField("OP_POST_NOTIFICATION").get(Int::class.javaPrimitiveType) as? Int
            (checkOpNoThrowMethod.invoke(
                this.getSystemService<AppOpsManager>(),
                opPostNotification,
                applicationInfo.uid,
                applicationContext.packageName
            ) as? Int)?.let { value ->
                value == AppOpsManager.MODE_ALLOWED
            } ?: kotlin.run {
                false
            }
        }
        else -> {
            true
        }
    }
}.getOrElse {
    true
}


fun Context.isScreenLocked(): Boolean {
    // A missing KeyguardManager gives false, not locked.
    return this.getSystemService<KeyguardManager>().let { keyguardManager ->
        keyguardManager?.isKeyguardLocked == true
    }
}

fun Context.isScreenOff(): Boolean {
    // Uses isInteractive from KitKat Watch on and isScreenOn before it. Comparing with true turns
    // a missing PowerManager into false.
    return this.getSystemService<PowerManager>()?.mutate { powerManager ->
        powerManager.run {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH -> {
                    !this.isInteractive
                }
                else -> {
                    @Suppress("DEPRECATION")
                    !this.isScreenOn
                }
            }
        }
    } == true
}


/**
 * Below KitKat the answer is always true. KitKat up to Lollipop throws on purpose, and that is
 * logged and turned into false. Any other exception is also logged and gives false.
 */
fun Context.canDrawOverlays(): Boolean {
    return runCatching {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From Oreo on, the SYSTEM_ALERT_WINDOW app op is checked first. If the app op
                    // is allowed, the answer is true without asking Settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val appOpsMgr = this.getSystemService<AppOpsManager>()
                        @Suppress("DEPRECATION")
                        val modeAllowed = appOpsMgr?.checkOpNoThrow(
                            AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                            Process.myUid(), this.packageName
                        )?.mutate { mode -> mode == AppOpsManager.MODE_ALLOWED } == true
                        if (modeAllowed) {
                            true
                        } else {
                            // The manifest must declare SYSTEM_ALERT_WINDOW, or the call throws
                            // and the caught result is false. An app that declares no permissions
                            // gets a null requestedPermissions array, which also throws and ends
                            // as false.
                            if (this.packageManager.getPackageInfo(this.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
                                    .all { it != "android.permission.SYSTEM_ALERT_WINDOW" }
                            ) {
                                error("Manifest需补充权限申明：android.permission.SYSTEM_ALERT_WINDOW|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git")
                            }
                            Settings.canDrawOverlays(this)
                        }
                    } else {
                        if (this.packageManager.getPackageInfo(this.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
                                .all { it != "android.permission.SYSTEM_ALERT_WINDOW" }
                        ) {
                            error("Manifest需补充权限申明：android.permission.SYSTEM_ALERT_WINDOW|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git")
                        }
                        Settings.canDrawOverlays(this)
                    }
                } else {
                    error("|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git")
                }
            }
            else -> {
                true
            }
        }
    }.onFailure {
        XLogger.e(
            "inter_common2403071700",
            "canDrawOverlays|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git",
            it
        )
    }.getOrElse { false }
}

/**
 * Reads the usage-stats app op for this app. unsafeCheckOpNoThrow is used from Q on and
 * checkOpNoThrow before it. A missing AppOpsManager gives false.
 */
fun Context.canAppOps(): Boolean {
    var isCanAppOps: Int? = this.getSystemService<AppOpsManager>()?.mutate { appOpsManager ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            @Suppress("NewApi")
            appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), this.packageName)
        } else {
            @Suppress("DEPRECATION")
            appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), this.packageName)
        }
    }
    return isCanAppOps?.mutate { mode ->
        if (mode == AppOpsManager.MODE_DEFAULT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkCallingOrSelfPermission(PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
        } else {
            mode == AppOpsManager.MODE_ALLOWED
        }
    } == true
}

/**
 * block receives the continuation and must resume it, for example from a callback. If it is not
 * resumed within timeout milliseconds, the wait is cancelled and null is returned, and a later
 * resume is ignored. A null result can also come from resuming with null when T is nullable.
 */
suspend inline fun <T> suspendCoroutineWithTimeout(timeout: Long, crossinline block: (Continuation<T>) -> Unit): T? {
    return withTimeoutOrNull(timeout) {
        suspendCancellableCoroutine<T> { continuation ->
            block.invoke(continuation)
        }
    }
}

fun Context.isAccessibilitySettingsSupport(): Boolean {
    return runCatching {
        // Returns true only when the ACCESSIBILITY_ENABLED secure setting is 1. If the setting is
        // missing, getInt throws, and that is logged and turned into false.
        Settings.Secure.getInt(applicationContext.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED) == 1
    }.onFailure {
        XLogger.e("inter_common2403071700", "isAccessibilitySettingsSupport -> ${it.message}", it)
    }.getOrNull() ?: false
}
