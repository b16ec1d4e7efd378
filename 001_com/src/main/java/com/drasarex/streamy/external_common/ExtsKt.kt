/*
 * Android helpers for views, rectangles, services and activities. They wait for a view's first
 * non-empty on-screen layout, measure and intersect screen rectangles, and bind a service once to
 * get an interface from its binder. They also find the single resumed activity by reflection, list
 * children in drawing order, and pick a consensus result across several strategies.
 * getRectInScreen feeds waitMeasuredFinish, isOutOfParent and the failure log of tryRequestFocus,
 * while partOfIntersectedWith backs isOutOfScreenRect. No state outlives a call except the layout
 * listener or service binding it registers.
 */
package com.drasarex.streamy.external_common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Rect
import android.os.IBinder
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.drasarex.streamy.getScreenDisplayRect
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * @param block 返回true时移除布局监听
 */
fun <T : View> T.waitMeasuredFinish(
    block: (T) -> Boolean,
    stepDebug: Boolean
) {
    //已布局、已附加到窗口且屏幕区域非空时返回该区域
    val layoutFinishRect = {
        takeIf { it.isLaidOut }?.takeIf { it.isAttachedToWindow }?.getRectInScreen()?.takeIf { !it.isEmpty }
    }

    // The listener remembers the last on-screen rect it acted on, so repeated global layouts that
    // leave the view in the same place do not run block again.
    class GlobalLayoutListenerImpl : ViewTreeObserver.OnGlobalLayoutListener {
        val lastWidth = AtomicReference<Rect>()
        override fun onGlobalLayout() {
            // getAndSet stores the new rect and returns the previous one. Rect equality compares
            // all four edges, so a moved or resized view passes again. The first rect compares
            // against null and always passes.
            layoutFinishRect()?.let { rect ->
                rect.takeIf { lastWidth.getAndSet(it) != it }?.let {
                    if (stepDebug) {
                        XLogger.i("waitMeasuredFinish", "${this@waitMeasuredFinish.toStringByVeracityClass()} -> onGlobalLayout回调")
                    }
                    // While block returns false the listener stays registered, so block can run
                    // again after each later change of the view's screen rect.
                    if (block(this@waitMeasuredFinish)) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            }
        }
    }

    // Fast path for an already laid-out, attached view with a non-empty rect: block runs
    // synchronously once, its return value is ignored and no listener is added.
    if (layoutFinishRect() != null) {
        if (stepDebug) {
            XLogger.i("waitMeasuredFinish", "${toStringByVeracityClass()} -> 直接返回")
        }
        block(this@waitMeasuredFinish)
    } else {
        viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutListenerImpl())
    }
}

/**
 * O(N)
 */
fun <T> T.isOfParentOrAncestor(source: T, parentGetter: (T) -> T?, depth: Int = Int.MAX_VALUE): Boolean {
    // Each recursion step uses one level of depth, so a match farther up than depth levels is
    // reported as false.
    if (depth <= 0) {
        XLogger.i("ext_common2403071700", "超过深度限制")
        return false
    }
    // Walks upward from source, comparing with ==, and returns true if this equals source or any
    // ancestor reached through parentGetter. For example, depth 2 compares only source and its
    // direct parent, and the third call stops at depth 0.
    return this == source || parentGetter(source)?.let { isOfParentOrAncestor(it, parentGetter, depth - 1) } == true
}

/**
 * Suspends until a connection callback or a failed bindService resumes it. Each callback unbinds
 * before resuming, so the binding lasts only until the first answer.
 */
suspend fun <T> Context.waitServiceBinderInterfaceStub(
    targetIntent: Intent,
    binderToInterfaceTransfer: (IBinder) -> T?
): T? {
    return suspendCoroutine { continuation ->
        if (Looper.getMainLooper() == Looper.myLooper()) {
            XLogger.i("ext_common2403071700", "waitServiceBinderInterfaceStub仅支持运行在子线程,避免触发ANR -> $targetIntent")
            continuation.resume(null)
        } else {
            // Logs how many services match the intent. This only helps diagnosis and does not
            // affect the result.
            XLogger.i("ext_common2403071700", "waitServiceBinderInterfaceStub#bindService -> $targetIntent|匹配Intent服务数:${packageManager?.queryIntentServices(targetIntent, PackageManager.MATCH_ALL)?.filterNotNull()?.size}")
            // A false return from bindService means no service could be bound, and the block below
            // resumes with null.
            if (!bindService(
                    targetIntent, object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                            XLogger.i("ext_common2403071700", "waitServiceBinderInterfaceStub#onServiceConnected -> ${service?.isBinderAlive}|${service?.pingBinder()}|$targetIntent")
                            unbindService(this)
                            // The binder is passed to binderToInterfaceTransfer only if it is
                            // alive and answers a ping. Otherwise, or if the converter returns
                            // null, the caller gets null.
                            continuation.resume(service?.takeIf { it.isBinderAlive }?.takeIf { it.pingBinder() }?.mutate(binderToInterfaceTransfer))
                        }

                        // A disconnect before any connect answer ends the wait with null.
                        override fun onServiceDisconnected(name: ComponentName?) {
                            XLogger.i("ext_common2403071700", "waitServiceBinderInterfaceStub#onServiceDisconnected -> $targetIntent")
                            unbindService(this)
                            continuation.resume(null)
                        }

                        // A dead binding ends the wait with null.
                        override fun onBindingDied(name: ComponentName?) {
                            super.onBindingDied(name)
                            XLogger.i("ext_common2403071700", "waitServiceBinderInterfaceStub#bindService]onBindingDied -> $name")
                            unbindService(this)
                            continuation.resume(null)
                        }

                        // Also resumes with null; onNullBinding means the service's onBind
                        // returned no binder.
                        override fun onNullBinding(name: ComponentName?) {
                            super.onNullBinding(name)
                            XLogger.i("ext_common2403071700", "waitServiceBinderInterfaceStub#bindService#onNullBinding -> $name")
                            unbindService(this)
                            continuation.resume(null)
                        }
                    }, Context.BIND_AUTO_CREATE
                )
            ) {
                XLogger.i("ext_common2403071700", "waitServiceBinderInterfaceStub#bindService -> 服务还未启动|$targetIntent")
                continuation.resume(null)
            }
        }
    }
}

/**
 * Builds the rect from the view's top-left screen location plus its measured, not drawn, size. For
 * example, location (100, 200) with measured size 50x30 gives Rect(100, 200, 150, 230).
 */
fun View.getRectInScreen(): Rect {
    return {
        intArrayOf(0, 0).apply(::getLocationOnScreen)
            .let { locationOnScreen ->
                Rect(locationOnScreen[0], locationOnScreen[1], locationOnScreen[0] + measuredWidth, locationOnScreen[1] + measuredHeight)
            }
    }.mutate { it() }
}

/**
 * Tries requestFocus first, then requestFocusFromTouch, and returns true on the first success.
 */
fun View.tryRequestFocus(): Boolean {
    return if (requestFocus()) {
        XLogger.i("ext_common2403071700", "tryRequestFocus -> requestFocus|$this")
        true
    } else {
        if (requestFocusFromTouch()) {
            XLogger.i("ext_common2403071700", "tryRequestFocus -> requestFocusFromTouch|$this")
            true
        } else {
            // On failure it logs the view's focus-related flags for diagnosis. This calls
            // isOutOfParent and getRectInScreen, so the failure path does extra work.
            XLogger.e(
                "ext_common2403071700",
                "tryRequestFocus失败 -> "
                        + "isFocusable:$isFocusable|"
                        + "isFocusableInTouchMode:$isFocusableInTouchMode|"
                        + "isAttachedToWindow:$isAttachedToWindow|"
                        + "isShown:$isShown|"
                        + "isFocused:$isFocused|"
                        + "isFocusedByDefault:$isFocusedByDefault|"
                        + "isLaidOut:$isLaidOut|"
                        + "isInLayout:$isInLayout|"
                        + "isEnabled:$isEnabled|"
                        + "isInEditMode:$isInEditMode|"
                        + "isInTouchMode:$isInTouchMode|"
                        + "isOutOfParent:${isOutOfParent(false)}|"
                        + "getRectInScreen:${getRectInScreen()}"
            )
            // Returns false only after both focus requests have failed.
            false
        }
    }
}

/**
 * @see TreeRectNode
 */
@Deprecated("getRectInScreen可能会比较耗时，建议使用TreeRectNode类似带有rect缓存的方案")
fun View.isOutOfParent(stepTracker: Boolean): Boolean {
    // Uses the parent's screen rect, or the display rect when the parent is not a View, as for a
    // root view.
    val parentScreenRect = ((parent as? View)?.getRectInScreen()
        ?: context.getScreenDisplayRect(stepTracker))
    // The child is out only when it lies wholly past one edge of the parent. Because right and
    // bottom are exclusive, touching counts as out: child left 300 against parent right 300 gives
    // true.
    return getRectInScreen().mutate { childScreenRect ->
        childScreenRect.left >= parentScreenRect.right
                || childScreenRect.right <= parentScreenRect.left
                || childScreenRect.top >= parentScreenRect.bottom
                || childScreenRect.bottom <= parentScreenRect.top
    }
}

/**
 * 可直接基于[partOfIntersectedWith]函数返回值来判断
 */
@Deprecated(
    message = "可直接基于partOfIntersectedWith函数返回值来判断",
    replaceWith = ReplaceWith("this.partOfIntersectedWith(context.getScreenDisplayRect()) == null", "com.drasarex.streamy.getScreenDisplayRect")
)
fun Rect.isOutOfScreenRect(context: Context, stepTracker: Boolean): Boolean {
    // An empty rect becomes null through takeIf and so counts as out of screen. Otherwise it is
    // out when it has no overlap with the display rect.
    return this.takeIf { !it.isEmpty }?.partOfIntersectedWith(context.getScreenDisplayRect(stepTracker)) == null
}

/**
 * 判断两个区域矩形相交的区域
 */
fun Rect.partOfIntersectedWith(source: Rect): Rect? {
    // The intersection takes the larger left and top and the smaller right and bottom.
    // (0,0,100,100) with (50,50,200,200) gives (50,50,100,100). (0,0,10,10) with (20,0,30,10) has
    // left 20 and right 10, so it is empty and null is returned.
    return Rect(
        source.left.coerceAtLeast(left),
        source.top.coerceAtLeast(top),
        source.right.coerceAtMost(right),
        source.bottom.coerceAtMost(bottom)
    ).takeIf { !it.isEmpty }
}

@SuppressLint("DiscouragedPrivateApi")
fun Context.getCurrentActivityByReflect(): Activity? {
    // Reads the current ActivityThread and its activity record map through reflection. It keeps
    // records whose paused flag is false and whose activity field holds an Activity.
    return Class.forName("android.app.ActivityThread")
        .let { activityThreadClass ->
            activityThreadClass.getDeclaredMethod("currentActivityThread")
                .apply { isAccessible = true }
                .invoke(null)
                ?.let { currentActivityThread ->
                    activityThreadClass.getDeclaredField("mActivities")
                        .apply { isAccessible = true }
                        .get(currentActivityThread)
                        .let { currentActivities ->
                            ((currentActivities as? Map<*, *>)
                                ?.values
                                ?.filterNotNull()
                                ?.mapNotNull { activityRecord ->
                                    activityRecord.javaClass
                                        .let { activityRecordClass ->
                                            activityRecordClass.getDeclaredField("paused")
                                                .apply { isAccessible = true }
                                                .getBoolean(activityRecord)
                                                .let { paused -> if (paused) null else paused }
                                                ?.let {
                                                    // Reached only for records that are not paused.
                                                    activityRecordClass.getDeclaredField("activity")
                                                        .apply { isAccessible = true }
                                                        .get(activityRecord)
                                                        .let { activity ->
                                                            activity as? Activity
                                                        }
                                                }
                                        }
                                })
                                ?.mutate {
                                    // Only a single unpaused activity is returned. Zero activities
                                    // give null with nothing logged, and several are each logged
                                    // and also give null.
                                    if (it.size == 1) {
                                        it.singleOrNull()
                                    } else {
                                        it.forEachIndexed { index, activity ->
                                            XLogger.e("ext_common2403071700", "getCurrentActivityByReflect[$packageName] -> $index|$activity")
                                        }
                                        null
                                    }
                                }
                        }
                }
        }
}

/**
 * 返回按绘制顺序排列的子view列表
 */
fun ViewGroup.listOrderedChildViews(): List<View> {
    // Element i is getChildAt(getChildDrawingOrder(i)), or getChildAt(i) when that call throws, so
    // the list follows drawing order. mapNotNull drops positions whose child is null.
    return List(childCount) { index ->
        Pair(index, runCatching { getChildDrawingOrder(index) }.getOrDefault(index))//未启用绘制顺序时(如ViewPager)可能抛出,按索引
    }.sortedWith { o1, o2 ->
        (o1.first - o2.first).takeIf { it != 0 }
            ?: o1.second - o2.second//绘制顺序相同时按索引排序以保持稳定
    }.mapNotNull { pair ->
        getChildAt(pair.second)
    }
}

/**
 * 从多个方案中分别执行,优先返回唯一的非空结果,其次返回按置信度加权后出现次数最多的非空结果,最后使用[defaultInvoke]
 * @param degreeOfMethodConfidence 方案置信度,取值限制在1..100,返回null时按1计算
 */
inline fun <reified M : Any, V> List<M>.mapNotNullDistinctByMultipleMethod(
    crossinline transform: (M, isThrowable: Boolean) -> V,
    noinline defaultInvoke: () -> V? = { null },
    noinline degreeOfMethodConfidence: (M) -> Int? = { null },
    stepTracker: Boolean
): V {
    // Runs every method once with isThrowable false and times it. associateWith keys results by
    // method, so equal methods share one map entry.
    return associateWith { method ->
        System.currentTimeMillis().let { startTime ->
            transform(method, false).mutate { Pair(System.currentTimeMillis() - startTime, it) }
        }.run {
            // Only calls slower than 10 ms are logged, and only when tracking is on.
            if (first > 10 && stepTracker) {
                XLogger.i("ext_common2403071700", "${M::class.java}#${method} -> 执行耗时(毫秒):$first")
            }
            second
        }
    }.mutate { map ->
        //map表可用于查看过程
        if (stepTracker) {
            map.filterValues { v -> v == null }.keys.toList().takeIf { it.isNotEmpty() }?.let {
                XLogger.i("ext_common2403071700", "${M::class.java}#无效方案列表[总方案数:$size] -> $it")
            }
        }
        // First rule: if all non-null results are equal, that value wins. For example, results [A,
        // null, A] give A.
        map.values.filterNotNull().distinct().singleOrNull()?.also {
            if (stepTracker) {
                XLogger.i("ext_common2403071700", "${M::class.java}使用满足’唯一‘条件的非空结果方案 -> [$it]")
            }
        } ?: run {
            if (stepTracker) {
                // With tracking on, every method's transform runs a second time with isThrowable
                // true, only to build this debug log.
                map.entries.map { "${it.key}:${it.value}|${transform(it.key, true)}" }.let { XLogger.e("ext_common2403071700", "${M::class.java}#调试日志 -> $it") }
            }
            // Second rule: each method's confidence is clamped to 1..100, with null counting as 1,
            // and the weights are summed per distinct non-null result. For example, A at 30 plus A
            // at 30 gives 60, which beats B at 50. A tie at the top gives no single winner.
            map.map { entry ->
                entry.value to (degreeOfMethodConfidence(entry.key)
                    ?.coerceAtLeast(1)
                    ?.coerceAtMost(100)
                    ?.also {
                        if (stepTracker) {
                            XLogger.i("ext_common2403071700", "${M::class.java}#${entry.key} -> 方案置信度:$it")
                        }
                    } ?: 1)
            }.groupBy { it.first }.mapNotNull { entry ->
                entry.key?.let {
                    it to entry.value.sumOf { pair ->
                        pair.second
                    }
                }
            }.toMap().mutate { weights ->
                weights.values.maxOrNull()?.let { max -> weights.filterValues { it == max }.keys.toList() }
            }
                ?.singleOrNull()
                ?.also {
                    if (stepTracker) {
                        XLogger.i("ext_common2403071700", "${M::class.java}使用出现次数最多的非空结果方案 -> [$it]")
                    }
                }
                ?: defaultInvoke()?.also {
                    if (stepTracker) {
                        XLogger.i("ext_common2403071700", "${M::class.java}使用默认非空结果方案 -> [$it]")
                    }
                }
                ?: throw IllegalStateException("${M::class.java}基于以上方案全部无效|版本:1.0.5,路径:external_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:sample/SampleKits.git")
        }
    }
}

/**
 * dp 转 px, 按系统的显示密度换算, 例如 62dp 在密度 2.0 时为 124px
 */
fun dp2px(dp: Float): Int = dp.dp2px()

/**
 * The JvmName keeps this extension from clashing with the top-level dp2px(Float), which compiles
 * to the same static signature. The result uses the system display density and truncates, so 1.5dp
 * at density 1.5 gives 2.25 and then 2.
 */
@JvmName("floatDp2px")
fun Float.dp2px(): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics).toInt()

/**
 * sp 转 px, 随系统字体缩放
 */
fun sp2px(sp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().displayMetrics).toInt()

/**
 * 包是否与系统(android)使用相同的签名
 */
fun Context.isSystemSignature(packageName: String): Boolean =
    packageManager.checkSignatures("android", packageName) == PackageManager.SIGNATURE_MATCH
