@file:JvmName("ScreenDisplayRectKt")

package com.drasarex.streamy

import android.content.Context
import android.graphics.Rect
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.log.XLogger

/**
 * 获取屏幕可显示区域的边界矩形。
 */
fun Context.getScreenDisplayRect(stepTracker: Boolean): Rect {
    val values = ScreenDisplayRect.values().toList()
    // Runs every method once, keyed by its enum constant; null values mark methods that produced
    // nothing. Calls over 10 ms are logged.
    val entrys = values.associateWith { method ->
        val startTime = System.currentTimeMillis()
        val pair = method.getScreenDisplayRect(this, false).mutate {
                Pair(System.currentTimeMillis() - startTime, it)
            }

        pair.first.takeIf { it > 10f }?.let { if (stepTracker) XLogger.i("ext_common2403071700", "${ScreenDisplayRect::class.java}#$method -> 执行耗时(毫秒):${pair.first}") }
        pair.second
    }

    return entrys.mutate { entry ->
        if (stepTracker) {
            entry.filterValues { it == null }.keys.toList().takeIf { it.isNotEmpty() }
                ?.let {
                    XLogger.i("ext_common2403071700", "${ScreenDisplayRect::class.java}#无效方案列表[总方案数:${values.size}] -> $it")
                }
        }

        // If all non-null results agree, that rectangle wins even when some methods returned null;
        // all-null falls through.
        entry.values.filterNotNull().distinct().singleOrNull()?.let { report ->
            if (stepTracker) XLogger.i("ext_common2403071700", "${ScreenDisplayRect::class.java}使用满足’唯一‘条件的非空结果方案 -> [$report]")
            return@mutate report
        }

        if (stepTracker) {
            // Calls each method again with stepTracker as isDebug, so extra calls happen only
            // while tracking.
            XLogger.e("ext_common2403071700", "${ScreenDisplayRect::class.java}#调试日志 -> ${entry.entries.map { "${it.key}:${it.value}|${it.key.getScreenDisplayRect(this, stepTracker)}" }}")
        }
        // Majority vote: results A, A, B pick A. A tie such as A, B, null leaves two keys at count
        // 1, so singleOrNull fails and the fallback below is used.
        entry
            .values
            .groupBy { it }
            .mapValues { it.value.size }
            .filterKeys { it != null }
            // keeps the results with the highest occurrence count
            .mutate { counts ->
                counts.values.maxOrNull()?.let { max -> counts.filterValues { it == max }.keys.toList() }
            }
            ?.singleOrNull()
            ?.let { report ->
                if (stepTracker) XLogger.i("ext_common2403071700", "${ScreenDisplayRect::class.java}使用出现次数最多的非空结果方案 -> [$report]")
                return@mutate report
            }

        // Last resort; throws IllegalStateException if the resource metrics are also null.
        return@mutate ScreenDisplayRect.MethodByResourcesDisplayMetrics.getScreenDisplayRect(this)?.apply {
            if (stepTracker) XLogger.i("ext_common2403071700", "${ScreenDisplayRect::class.java}使用默认非空结果方案 -> [$this]")
        } ?: error("${ScreenDisplayRect::class.java}基于以上方案全部无效|版本:1.0.5,路径:external_common,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev/StreamyDevKits.git")
    }
}
