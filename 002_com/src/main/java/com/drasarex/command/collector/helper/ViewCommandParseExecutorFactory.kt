/*
 * Builds a one-thread executor that holds at most one queued task, where a newer submission evicts
 * the waiting task but never the running one.
 */
package com.drasarex.command.collector.helper

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal fun viewCommandParseExecutorFactory()
    = ThreadPoolExecutor(
    1,
    1,
    30L,
    TimeUnit.SECONDS,ArrayBlockingQueue(1),
    ThreadPoolExecutor.DiscardOldestPolicy()
)
