/*
 * Computes the status bar height by running every StatusBarHeight strategy once, timing each, and
 * reducing their answers to one value. If all non-null answers agree, that value is used.
 * Otherwise the value returned by the most strategies is used, but only when no other value ties
 * its count. An IllegalStateException is thrown when no value wins. With stepTracker set, slow
 * strategies, null results, disagreements and the chosen value are logged.
 */
package com.drasarex.streamy

import android.content.Context
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.log.XLogger

private const val TAG = "ext_common2403071700"

/**
 *  获取当前Context所处环境下的状态栏高度
 */
fun Context.getStatusBarHeight(stepTracker: Boolean): Int {
    val strategies = StatusBarHeight.values().toList()
    val results = strategies.associateWith { strategy ->
        val extension = mutate {
            val start = System.currentTimeMillis()
            // The first run of each strategy passes false, and the elapsed milliseconds are paired
            // with its result.
            strategy.height(this@getStatusBarHeight, false) to (System.currentTimeMillis() - start)
        }
        // Only runs longer than 10 ms are logged, and only when stepTracker is true.
        if (extension.second > 10) {
            if (stepTracker) {
                XLogger.i(TAG, """${StatusBarHeight::class.java}#$strategy -> 执行耗时(毫秒):${extension.second}""")
            }
        }
        extension.first
    }
    return mutate {
        if (stepTracker) {
            val subResultInvalids = results.filterValues { it == null }.keys.toList()
            if ( subResultInvalids.isNotEmpty()) {
                XLogger.i(TAG, """${StatusBarHeight::class.java}#无效方案列表[总方案数:${strategies.size}] -> ${subResultInvalids}""")
            }
        }
        // Equal heights collapse, so results 72, 72 and null give [72].
        val valid = results.values.filterNotNull().distinct()
        when {
            // An empty list also goes to the else branch, where counting finds nothing and the
            // call throws.
            valid.size == 1 -> valid.first() to "使用满足’唯一‘条件的非空结果方案"
            else -> {
                // This log calls every strategy a second time with stepTracker passed through, so
                // its values can differ from those being counted.
                if (stepTracker) {
                    /** 调试日志 -> 方案:结果|重新计算的结果 */
                    XLogger.e(TAG, """${StatusBarHeight::class.java}#调试日志 -> ${results.entries.map { entry -> "${entry.key}:${entry.value}|${entry.key.height(this@getStatusBarHeight, stepTracker)}" }}""")
                }

                /** 按结果出现的次数统计权重，取权重最高且唯一的结果 */
                results.values.map { it to 1 }
                    .groupBy { it.first }
                    .mapValues { entry -> entry.value.map { it.second } }
                    .filter { null != it.key }
                    .mapKeys { it.key!! }
                    .mapValues { it.value.toTypedArray().sum() }
                    .mutate { groupEntry ->
                        val maxWeight = groupEntry.values.maxOrNull()?: return@mutate null
                        // Every height that shares the top count is kept, and singleOrNull rejects
                        // ties. Counts {72:2, 75:1} give 72, while {72:1, 75:1} give null and the
                        // exception.
                        groupEntry.filterValues { value -> value == maxWeight }.keys.toList()
                    }
                    ?.singleOrNull()
                    ?.let {
                        it to "使用出现次数最多的非空结果方案"
                    }?: throw IllegalStateException("${StatusBarHeight::class.java}基于以上方案全部无效|版本:1.0.5,路径:external_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev.user/StreamyDevKits.git")
            }
        }
    }.mutate { result ->
        if (stepTracker) {
            XLogger.i(TAG, """${StatusBarHeight::class.java}${result.second} -> [${result.first}]""")
        }
        // Only the height is returned; the reason text serves the log alone.
        result.first
    }
}
