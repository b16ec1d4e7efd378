package com.drasarex.streamy.external_common

/**
 * 获取给定代码（Lambda） 执行时间的 [Lambda]
 * 返回内容：[Pair.first] -> 耗时(millisecond) | [Pair.second] -> 原有返回值
 */
class MeasureBlockTimeLambda(private val startTime: Long) : (Any?) -> Pair<Long, Any?> {
    override fun invoke(result: Any?): Pair<Long, Any?> {
        // Elapsed time is taken at invoke: start 1000, now 1250 gives (250, result).
        return System.currentTimeMillis() - startTime to result
    }
}
