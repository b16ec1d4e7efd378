package com.drasarex.streamy.internal_common

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

// Yields null when the block does not resume the continuation within timeMillis.
internal suspend fun <T> suspendCoroutineWithTimeout(
    timeMillis: Long,
    block: (CancellableContinuation<T>) -> Unit,
): T? = withTimeoutOrNull(timeMillis) {
    // On timeout this continuation is cancelled, so block can release resources through
    // invokeOnCancellation; a resumed null looks like a timeout.
    suspendCancellableCoroutine(block = block)
}
