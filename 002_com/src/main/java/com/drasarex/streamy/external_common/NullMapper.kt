package com.drasarex.streamy.external_common

/**
 * 任意值 -> to -> [null] 的映射器
 */
internal object NullMapper : (Any?) -> Nothing? {
    /**
     * Ignores the argument and yields null for every input.
     */
    override fun invoke(value: Any?): Nothing? = null
}
