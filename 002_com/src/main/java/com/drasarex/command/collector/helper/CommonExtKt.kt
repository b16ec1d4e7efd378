/*
 * Reports whether a set differs from another set, and counts a null source as changed.
 */
package com.drasarex.command.collector.helper

import com.drasarex.streamy.external_common_jdk.mutate

/**
 * 是否有数据变化
 */
fun <T> Set<T>.isDataChangeed(source: Set<T>?): Boolean {
    val old = this
    return source?.mutate<Set<T>, Boolean> {
        if (old.size != source.size) return@mutate true
        // 交集大小与原集合一致即视为没有变化
        val intersection = HashSet<T>()
        intersection.addAll(old)
        intersection.retainAll(source)
        // Example: {a,b} against {a,c} keeps {a}, and size 1 ≠ 2, so it is changed.
        intersection.size != old.size
    } ?: true
}
