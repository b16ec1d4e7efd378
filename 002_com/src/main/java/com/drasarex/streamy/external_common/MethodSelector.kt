/*
 * Picks one result from a map of method to result. A single distinct non-null result wins
 * outright. Otherwise results are ranked by the summed confidence of the methods that produced
 * them, through MaxDegreeKeysSelector, and only a lone top result is accepted. Failing both,
 * defaultInvoke supplies the result, and a null from it throws IllegalStateException. When
 * stepTracker is set, each stage logs what it chose.
 */
package com.drasarex.streamy.external_common

import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.log.XLogger

/**
 * 方案选择器
 */
internal class MethodSelector(
    private val methods: List<Any?>,
    private val stepTracker: Boolean,
    private val transform: (method: Any?, detail: Boolean) -> Any?,
    private val degreeOfMethodConfidence: (Any?) -> Int?,
    private val defaultInvoke: () -> Any?
) : (Map<Any?, Any?>) -> Any {
    override fun invoke(methodDesCache: Map<Any?, Any?>): Any {
        if (stepTracker) {
            methodDesCache.filterValues { it == null }.keys.toList().run {
                takeIf { it.isNotEmpty() }
            }?.let {
                XLogger.i(TAG, "${Any::class.java}#无效方案列表[总方案数:${methods.size}] -> $it")
            }
        }
        // For example, results {a:X, b:X, c:null} reduce to [X], which is returned at once, while
        // {a:X, b:Y} fall through.
        methodDesCache.values.filterNotNull().distinct().run {
            singleOrNull()?.let {
                if (stepTracker) XLogger.i(TAG, "${Any::class.java}使用满足’唯一‘的非空结果方案 -> [$it]")
                return it
            }
        }
        if (stepTracker) {
            XLogger.e(
                TAG,
                "${Any::class.java}#调试日志 -> ${methodDesCache.entries.map { "${it.key}:${it.value}|${transform(it.key, true)}" }}"
            )
        }
        with(
            (
                methodDesCache.map {
                    // Confidence is clamped to 1..100, and a null confidence counts as 1, so
                    // unrated methods act as plain votes.
                    val confidence = degreeOfMethodConfidence(it.key)?.let { rawConfidence ->
                        rawConfidence.coerceAtLeast(1).coerceAtMost(100)
                            .also { cf ->
                                if (stepTracker) XLogger.i(TAG, "${Any::class.java}#${it.key} -> 方案置信度:$cf")
                            }
                    } ?: 1
                    it.value to confidence
                }.groupBy { it.first }
                    .map { it.key to it.value.map { cf -> cf.second } }
                    .mapNotNull { entry -> entry.first?.let { it to entry.second.sum() } }
                    .toMap<Any?, Int>()
            ).mutate(MaxDegreeKeysSelector)
        ) {
            this?.singleOrNull()?.let { mostFrequent ->
                if (stepTracker) XLogger.i(TAG, "${Any::class.java}使用出现次数最多的非空结果方案 -> [$mostFrequent]")
                return mostFrequent
            }
        }
        (defaultInvoke.invoke())?.let {
            if (stepTracker) XLogger.i(TAG, "${Any::class.java}使用默认非空结果方案 -> [$it]")
            return it
        } ?: throw IllegalStateException("${Any::class.java}基于以上方案全部无效|版本:1.0.5,路径:external_common,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev/StreamyDevKits.git")
    }

    private companion object {
        // 日志标签
        const val TAG = "ext_common2403071700"
    }
}
