package com.drasarex.command.collector.helper

import com.drasarex.streamy.external_common_jdk.mutate

fun <T> Set<T>.isDataChangeed(
    source: Set<T>?
): Boolean {
    // A null source always counts as changed.
    return source?.let { src ->
        src.mutate {
            if (size != src.size) return@mutate true
            val bottm = hashSetOf<T>()
            bottm.addAll(this)
            bottm.retainAll(src)
            bottm.size != size
        }
    } ?: true
}
