/*
 * Keeps the previous value and, for each non-null new value, stores it and returns
 * compareDiff(old, new) applied through mutate. Null input returns null and leaves the stored
 * value alone.
 */
package com.drasarex.streamy

import com.drasarex.streamy.external_common_jdk.mutate
import java.util.concurrent.atomic.AtomicReference

/**
 * @Description:管理差异结果的实体类管理
 */

abstract class IncreasedValueDiffer<T> {
    private val oldestAtomicReferenceValue: AtomicReference<T?> = AtomicReference(null)
    abstract fun compareDiff(
        oldValue: T,
        newValue: T,
    ): T

    fun putAndGetIncreasedValue(newValue: T?): T? = newValue?.run {
        with(oldestAtomicReferenceValue.getAndSet(this)) {
            // The first value, or the first one after reset, finds no old value and yields null.
            this?.mutate { compareDiff(it, newValue) }
        }
    }

    fun reset() {
        oldestAtomicReferenceValue.set(null)
    }
}
