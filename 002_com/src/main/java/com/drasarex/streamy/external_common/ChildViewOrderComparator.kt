/*
 * Orders Int pairs lexicographically: by first component, and only when those are equal, by
 * second.
 */
package com.drasarex.streamy.external_common

/**
 * 控件顺序比较器：先比较 [Pair.first]，相同时再比较 [Pair.second]
 */
private object ChildViewOrderComparator : Comparator<Pair<Int, Int>> {
    override fun compare(o1: Pair<Int, Int>, o2: Pair<Int, Int>): Int {
        return o1.first.compareTo(o2.first).takeIf { it != 0 } ?: o1.second.compareTo(o2.second)
    }
}
