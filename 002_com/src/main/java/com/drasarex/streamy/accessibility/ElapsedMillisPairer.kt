/*
 * Pairs any value, null included, with the milliseconds elapsed since the start time given at
 * construction.
 */
package com.drasarex.streamy.accessibility

class ElapsedMillisPairer(private val startTime: Long) : (Any?) -> Pair<Long, Any?> {

    override fun invoke(it: Any?): Pair<Long, Any?> =
        System.currentTimeMillis() - startTime to it

}
