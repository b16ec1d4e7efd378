/*
 * Finds the package of the foreground app by asking several independent strategies and reconciling
 * their answers. getTopComponentPackage runs every TopComponentPackage entry once through its
 * wrapper and collects the results in a map. It prefers a single agreed non-null value, then a
 * package reported more often than any other, then a fresh running-tasks query, and throws when
 * none gives a package. The two internal helpers at the end read the system services used by the
 * usage-stats and task-stack strategies.
 */
package com.drasarex.streamy

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import com.drasarex.streamy.accessibility.process.annotation.TopComponentPackageAnnotationEventProcess
import com.drasarex.streamy.accessibility.process.annotation.getAccessibilityAnnotationValue
import com.drasarex.streamy.internal_common.isScreenLocked
import com.drasarex.streamy.internal_common.isScreenOff
import com.drasarex.streamy.log.XLogger

/**
 * 获取前台应用的包名
 * @param stepTracker 是否输出步骤日志
 */
fun Context.getTopComponentPackage(stepTracker: Boolean): String {
    // This check runs before any strategy, so callers get an empty string rather than an exception
    // while the screen is locked or off.
    if (isScreenLocked() || isScreenOff()) {
        if (stepTracker) XLogger.i(
            "inter_common2403071700",
            "$this -> 当前界面为锁屏状态，不支持查询前台应用",
        )
        return ""
    }
    return TopComponentPackage.values().map { option ->
        val startTime = System.currentTimeMillis()
        val topPackage = option.getTopComponentNameWrapper(this, false)
        val elapsedTime = System.currentTimeMillis() - startTime
        // elapsedTime is a Long compared with a float, so a strategy is logged as slow only when
        // it took more than 10 ms.
        if (elapsedTime > 10f && stepTracker) XLogger.i(
            "ext_common2403071700",
            "${TopComponentPackage::class.java}" + "#" + "$option -> 执行耗时(毫秒):$elapsedTime",
        )
        option to topPackage
    }.toMap().let { map ->
        if (stepTracker) {
            // Null here covers a strategy that threw, returned null or returned a blank string,
            // since the wrapper folds all three into null.
            val emptyOptions = map.filterValues { it == null }.keys.toList()
            if (emptyOptions.isNotEmpty()) XLogger.i(
                "ext_common2403071700",
                "${TopComponentPackage::class.java}" + "#" + "无效方案列表" + "[" + "总方案数:${map.size}" + "]" + " -> " + "$emptyOptions"
            )
        }
        // This step succeeds only when exactly one distinct non-null value exists; with none, or
        // with two differing values, control falls through after the error log reruns each
        // strategy with logging on.
        map.values.filterNotNull().distinct().singleOrNull()?.also {
            if (stepTracker) XLogger.i(
                "ext_common2403071700",
                "${TopComponentPackage::class.java}" + "使用满足’唯一‘条件的非空结果方案 -> [$it]"
            )
        } ?: map.also { origin ->
            if (stepTracker) XLogger.e(
                "ext_common2403071700",
                "${TopComponentPackage::class.java}" + "#" + "调试日志 -> " + "${
                    origin.entries.map { entry ->
                        "${entry.key}:${entry.value}" + "|" + "${entry.key.getTopComponentNameWrapper(this, stepTracker)}"
                    }
                }"
            )
        }.map { entry ->
            entry.value to 1
        }.run {
            // Groups the (value, 1) pairs by value; the next step sums them and drops the null
            // key, so each package maps to how many strategies reported it.
            groupBy { it.first }
        }.run {
            // 统计每个结果出现的次数
            mapValues { it.value.map { p -> p.second }.sum() }.filter { it.key != null }.mapKeys { it.key!! }
        }.let { pairs ->
            pairs.run {
                // Takes the top count only when one package holds it: A, A, B gives {A:2, B:1} and
                // returns A, while A, B, null ties 1–1 and goes to the fallback.
                values.maxOrNull()?.let { maxTimes ->
                    pairs.filter { it.value == maxTimes }.keys.toList()
                }?.singleOrNull()?.also {
                    if (stepTracker) XLogger.i(
                        "ext_common2403071700",
                        "${TopComponentPackage::class.java}" + "使用出现次数最多的非空结果方案 -> [$it]"
                    )
                }
            } ?: run {
                // This strategy already ran above, so the fallback queries it again without
                // logging; if it still yields nothing, the call throws IllegalStateException.
                TopComponentPackage.MethodByRunningTasks.getTopComponentNameWrapper(this, false)?.also {
                    if (stepTracker) XLogger.i(
                        "inter_common2403071700",
                        "${TopComponentPackage::class.java.name}" + "使用缺省方案：${TopComponentPackage.MethodByRunningTasks}"
                    )
                }?.also {
                    if (stepTracker) XLogger.i(
                        "ext_common2403071700",
                        "${TopComponentPackage::class.java}" + "使用默认非空结果方案 -> [$it]"
                    )
                } ?: throw IllegalStateException(
                    "${TopComponentPackage::class.java}" + "基于以上方案全部无效|版本:1.0.5,路径:external_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:team/project.git"
                )
            }
        }
    }
}

/**
 * Independent ways of finding the foreground package; each gives null when its source cannot tell.
 */
enum class TopComponentPackage {

    /**
     * 获取方式-通过无障碍标注
     */
    MethodByAccessibilityService {
        override fun getTopComponentName(context: Context, stepTracker: Boolean): String? =
            context.getAccessibilityAnnotationValue(
                TopComponentPackageAnnotationEventProcess.TopComponentPackageAnnotation::class.java,
                stepTracker
            )
    },

    /**
     * 获取方式-通过使用情况统计(最近一分钟内最后一个切到前台的应用)
     */
    MethodByUsageStats {
        override fun getTopComponentName(context: Context, stepTracker: Boolean): String? =
            context.lastForegroundUsageEvent()?.first
    },

    /**
     * 获取方式-通过任务栈(只能看到本应用的任务)
     */
    MethodByRunningTasks {
        override fun getTopComponentName(context: Context, stepTracker: Boolean): String? =
            context.topTaskActivity()?.packageName
    };

    protected abstract fun getTopComponentName(context: Context, stepTracker: Boolean): String?

    /**
     * A strategy that throws counts as one that cannot tell.
     */
    fun getTopComponentNameWrapper(context: Context, stepTracker: Boolean): String? =
        runCatching { getTopComponentName(context, stepTracker) }.onFailure {
            // Failures are logged only with stepTracker on, then become null, as do blank strings,
            // so one failing source never aborts the vote.
            if (stepTracker) XLogger.e("ext_common2403071700", "${TopComponentPackage::class.java}#$this", it)
        }.getOrNull()?.takeIf { it.isNotBlank() }
}

/**
 * The last activity brought to the foreground within the past minute, with its package name.
 */
@Suppress("DEPRECATION")
internal fun Context.lastForegroundUsageEvent(): Pair<PackageName, UsageEvents.Event>? {
    val now = System.currentTimeMillis()
    val events = ContextCompat.getSystemService(this, UsageStatsManager::class.java)
        ?.queryEvents(now - 60_000L, now) ?: return null
    var last: Pair<PackageName, UsageEvents.Event>? = null
    while (events.hasNextEvent()) {
        // A new Event is made on each pass because getNextEvent fills the object it is given;
        // reusing one would overwrite the event already held in last.
        val event = UsageEvents.Event()
        events.getNextEvent(event)
        if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
            // When the mapper yields null the earlier match is kept, so the result is the latest
            // mappable foreground move in iteration order.
            last = TopComponentEventMapper(event) ?: last
        }
    }
    return last
}

/**
 * The top activity of the newest task; only this app's own tasks are visible.
 */
@Suppress("DEPRECATION")
internal fun Context.topTaskActivity(): ComponentName? =
    ContextCompat.getSystemService(this, ActivityManager::class.java)?.getRunningTasks(1)?.firstOrNull()?.topActivity
