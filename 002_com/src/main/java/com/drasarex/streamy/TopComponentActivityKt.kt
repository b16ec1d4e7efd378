/*
 * Finds the class name of the foreground activity by running every TopComponentActivity strategy
 * and reconciling their answers. Each strategy runs once with its own logging off, and the results
 * are kept in a map from strategy to nullable name. If all non-null answers agree, that name is
 * returned. Otherwise the name given by the most strategies wins, and error throws when there is
 * no answer or the top count is tied. stepTracker only adds logging.
 */
package com.drasarex.streamy

import android.content.Context
import com.drasarex.streamy.accessibility.process.annotation.TopComponentActivityAnnotationEventProcess
import com.drasarex.streamy.accessibility.process.annotation.getAccessibilityAnnotationValue
import com.drasarex.streamy.external_common.getCurrentActivityByReflect
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.log.XLogger

fun Context.getTopComponentActivity(
    stepTracker: Boolean
): String {

    // 所有获取方式
    val allTopComponentActivity = TopComponentActivity.values().toList()

    // mutate pairs the elapsed milliseconds with the result so the time can be logged, then
    // .second keeps only the name.
    val tcaResultMap = allTopComponentActivity.associateWith { tca ->
        val startTime = System.currentTimeMillis()
        // 逐个方案提取时不输出方案内部的调试日志
        tca.getTopComponentName(this, false)
            // 统计单个方案的执行耗时
            .mutate { tcnResult ->
                val executionTime = System.currentTimeMillis() - startTime
                // Only strategies slower than 10 ms are logged.
                if (executionTime > 10f) {
                    if (stepTracker) {
                        XLogger.i(
                            "ext_common2403071700",
                            "${TopComponentActivity::class.java}#${tca} -> 执行耗时(毫秒):${executionTime}"
                        )
                    }
                }
                executionTime to tcnResult
            }
            .second
    }
    // Fast path: for A, null, A the single distinct value A wins however many strategies failed.
    // No answers at all, or two different ones, fall through to the vote.
    return tcaResultMap
        .apply {
            // 调试日志(仅输出无效的提取方案)
            if (stepTracker) {
                // apply returns the map unchanged, so the null from let is discarded and this
                // block only logs the strategies that gave nothing.
                tcaResultMap
                    .filterValues { it == null }
                    .keys
                    .toList()
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        XLogger.i(
                            "ext_common2403071700",
                            "${TopComponentActivity::class.java}#无效方案列表[总方案数:${allTopComponentActivity.size}] -> $it"
                        )
                        null
                    }

            }
        }
        .values
        .filterNotNull()
        .distinct()
        .singleOrNull()
        ?.let { singleResult ->
            if (stepTracker) {
                XLogger.i(
                    "ext_common2403071700",
                    "${TopComponentActivity::class.java}使用满足’唯一‘条件的非空结果方案 -> [$singleResult]"
                )
            }
            singleResult
        }
        ?: run {
            // The log calls each strategy again with stepTracker true, so the printed live value
            // may differ from the stored one.
            if (stepTracker) {
                XLogger.e(
                    "ext_common2403071700",
                    "${TopComponentActivity::class.java}#调试日志 -> ${
                        tcaResultMap.entries.map { "${it.key}:${it.value}|${it.key.getTopComponentName(this@getTopComponentActivity, stepTracker)}" }
                    }"
                )
            }
            // For A, A, B, null the counts are A:2 and B:1, so A is returned. For A, B, null, null
            // the tie leaves two keys and singleOrNull gives null. With all null the map is empty
            // and maxOrNull gives null. Both of those end in error.
            tcaResultMap
                .map { it.value to 1/*1表示出现一次*/ }
                .groupBy { it.first }
                // 重新组装多个非空结果为一个: 结果:次数列表
                .map {
                    // ["结果A":1,"结果A":2,"结果B":3] -> ["结果A":3,"结果B":3]
                    // ↑相同的Key-value的value相加
                    // it.key 相同的结果
                    // it.value 满足的所有结果的次数列表
                    it.key to it.value.map { it.second }.sum()
                }
                // 非空结果
                .filter { it.first != null }
                .associate { it.first!! to it.second }
                // 出现次数最多的一些结果
                .mutate { groupEntry ->
                    groupEntry.values.maxOrNull()?.let { maxDegree ->
                        groupEntry.filterValues { it == maxDegree }.keys.toList()
                    }
                }
                ?.singleOrNull()
                ?.let {
                    if (stepTracker) {
                        XLogger.i(
                            "ext_common2403071700",
                            "${TopComponentActivity::class.java}使用出现次数最多的非空结果方案 -> [$it]"
                        )
                    }
                    it
                }
        }
        ?: error("${TopComponentActivity::class.java}基于以上方案全部无效|版本:1.0.5,路径:external_common,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev.team/StreamyDevKits.git")
}

/**
 * Independent ways of finding the foreground activity's class name; each gives null when its
 * source cannot tell.
 */
enum class TopComponentActivity {

    /**
     * 获取方式-通过无障碍标注
     */
    MethodByAccessibilityService {
        // This is the only entry that forwards stepTracker, so the annotation lookup can log when
        // the caller asks.
        override fun getTopComponentName(context: Context, stepTracker: Boolean): String? =
            context.getAccessibilityAnnotationValue(
                TopComponentActivityAnnotationEventProcess.TopComponentActivityAnnotation::class.java,
                stepTracker
            )
    },

    /**
     * 获取方式-通过使用情况统计
     */
    MethodByUsageStats {
        // Any exception or missing event becomes null, so this source abstains instead of aborting
        // the vote.
        override fun getTopComponentName(context: Context, stepTracker: Boolean): String? =
            runCatching { context.lastForegroundUsageEvent()?.second?.className }.getOrNull()
    },

    /**
     * 获取方式-通过任务栈(只能看到本应用的任务)
     */
    MethodByRunningTasks {
        override fun getTopComponentName(context: Context, stepTracker: Boolean): String? =
            runCatching { context.topTaskActivity()?.className }.getOrNull()
    },

    /**
     * 获取方式-通过反射 ActivityThread 中未暂停的 Activity
     */
    MethodByActivityThreadReflect {
        // javaClass gives the runtime class, so a subclass reports its own name.
        override fun getTopComponentName(context: Context, stepTracker: Boolean): String? =
            runCatching { context.getCurrentActivityByReflect()?.javaClass?.name }.getOrNull()
    };

    /**
     * Null means undetermined; the caller never counts it in the vote.
     */
    abstract fun getTopComponentName(context: Context, stepTracker: Boolean): String?
}
