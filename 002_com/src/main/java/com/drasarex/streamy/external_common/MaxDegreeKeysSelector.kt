/*
 * Returns every key sharing the highest value in a map, in map order, or null when the map is
 * empty.
 */
package com.drasarex.streamy.external_common

/**
 * 获取映射组(即：[Map<T, Int>])中的最高权值(即：[Int])对应的条目键(即：[T]) 选择器
 */
object MaxDegreeKeysSelector : (Map<Any?, Int>) -> List<Any?>? {
    override fun invoke(maxDegreeEntry: Map<Any?, Int>): List<Any?>? {
        val maxValue = maxDegreeEntry.values.maxOrNull()
        return maxValue?.let { max ->
            maxDegreeEntry.filterValues { it == max }.keys.toList()
        }
    }
}
