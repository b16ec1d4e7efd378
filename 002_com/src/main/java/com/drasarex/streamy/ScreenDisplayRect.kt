/*
 * Finds the screen size in pixels as a Rect with its origin at 0,0, using three approaches that
 * each return null when the service or display is unavailable. Context.getScreenDisplayRect runs
 * every approach once and times it. If all non-null results agree, that rect is used. Otherwise it
 * uses the rect returned by the most approaches, provided no other rect ties with it. Failing
 * that, it falls back to resources display metrics and throws if that is null too. Logging happens
 * only when stepTracker is set.
 */
package com.drasarex.streamy

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.drasarex.streamy.log.XLogger
import com.drasarex.streamy.external_common_jdk.mutate

enum class ScreenDisplayRect {

    MethodByWindowManagerDefaultDisplayPoint {
        override fun getScreenDisplayRect(context: Context, isDebug: Boolean): Rect? {
            return ContextCompat.getSystemService(context, WindowManager::class.java)
                ?.defaultDisplay?.run {
                    val point = Point()
                    // From API 17, getRealSize reports the full physical display, including areas
                    // such as the navigation bar, while getSize reports only the area available to
                    // the app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // 17
                        getRealSize(point)
                    } else {
                        getSize(point)
                    }
                    Rect(0, 0, point.x, point.y)
                }
        }
    },

    MethodByWindowManagerDefaultDisplay {
        override fun getScreenDisplayRect(context: Context, isDebug: Boolean): Rect? {
            val method = this
            return ContextCompat.getSystemService(context, WindowManager::class.java)
                ?.defaultDisplay?.run {
                    val rect = Rect(0, 0, width, height)
                    if (isDebug) XLogger.i("ext_common2403071700", "$method#非实时结果 -> [$rect]")
                    rect
                }
        }
    },

    /**
     * 安卓该API目前无法取得沉浸式全面屏的真实分辨率。
     * */
    MethodByResourcesDisplayMetrics {
        override fun getScreenDisplayRect(context: Context, isDebug: Boolean): Rect? {
            return context.resources?.displayMetrics?.run {
                Rect(0, 0, widthPixels, heightPixels)
            }
        }
    };


    /**
     * Overrides inherit the default of false, so callers may omit isDebug.
     */
    abstract fun getScreenDisplayRect(context: Context, isDebug: Boolean = false): Rect?


}

internal fun Context.getScreenDisplayRect(stepTracker: Boolean): Rect {
    val methodArr = ScreenDisplayRect.values().toList()
    // associateWith keeps declaration order, so each approach becomes a key in the order it is
    // declared, mapped to its possibly null rect.
    return methodArr.associateWith { screen ->
        val startTime = System.currentTimeMillis()
        // Pair of elapsed milliseconds and the result of this method
        screen.getScreenDisplayRect(this, false)
            .mutate { (System.currentTimeMillis() - startTime) to it }
            .run {
                // The elapsed time is logged only when an approach takes over 10 ms and
                // stepTracker is set.
                first.takeIf { it > 10 }?.let {
                    XLogger.takeIf { stepTracker }?.i(
                        "ext_common2403071700",
                        "${ScreenDisplayRect::class.java}#$screen -> 执行耗时(毫秒):$first"
                    )
                }
                second
            }
    }.mutate { map ->
        if (stepTracker) {
            val nullValueKeys = map.filterValues { it == null }.keys.toList()
            if (nullValueKeys.isNotEmpty()) {
                XLogger.i(
                    "ext_common2403071700",
                    "${ScreenDisplayRect::class.java}#无效方案列表[总方案数:${methodArr.size}] -> $nullValueKeys"
                )
            }
        }
        // For example, results of 1080x2400, 1080x2400 and null leave one distinct rect, which is
        // chosen. Results that differ, or that are all null, give null here, so the voting branch
        // runs instead.
        map.values.filterNotNull().distinct().singleOrNull()?.also {
            XLogger.takeIf { stepTracker }?.i(
                "ext_common2403071700",
                "${ScreenDisplayRect::class.java}使用满足’唯一‘条件的非空结果方案 -> [$it]"
            )
        } ?: run {
            if (stepTracker) {
                // Each approach runs again with stepTracker as isDebug, so the debug log shows the
                // stored result next to a fresh one.
                XLogger.e(
                    "ext_common2403071700",
                    "${ScreenDisplayRect::class.java}#调试日志 -> ${map.entries.map {
                        "${it.key}:${it.value}|${it.key.getScreenDisplayRect(this, stepTracker)}"
                    }}"
                )
            }
            // Counts how often each non-null rect occurs. For example, {A:2, B:1} has a single
            // maximum, so A is chosen. Results A, B and C give three keys tied at 1, and all-null
            // results leave nothing to count. In both cases the chain falls through to a fresh
            // resources-metrics call and then to the error.
            map.map { it.value to 1 }
                .groupBy { it.first }
                .map { it.key to it.value.map { pair -> pair.second }.toList() }
                .filter { it.first != null }
                .associate { it.first!! to it.second.sum() }
                .mutate { countByValue ->
                    // results that share the highest occurrence count
                    countByValue.values.sortedDescending().firstOrNull()?.let { maxCount ->
                        countByValue.filterValues { it == maxCount }.keys.toList()
                    }
                }
                ?.singleOrNull()?.also {
                    XLogger.takeIf { stepTracker }?.i(
                        "ext_common2403071700",
                        "${ScreenDisplayRect::class.java}使用出现次数最多的非空结果方案 -> [$it]"
                    )
                }
                ?: ScreenDisplayRect.MethodByResourcesDisplayMetrics
                    .getScreenDisplayRect(this, false)
                    ?.also { rect ->
                        XLogger.takeIf { stepTracker }?.i(
                            "ext_common2403071700",
                            "${ScreenDisplayRect::class.java}使用默认非空结果方案 -> [$rect]"
                        )
                    }
                ?: error("${ScreenDisplayRect::class.java}基于以上方案全部无效|版本:1.0.5,路径:external_common,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev.user/StreamyDevKits.git")
        }
    }
}
