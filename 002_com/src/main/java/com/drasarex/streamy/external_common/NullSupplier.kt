package com.drasarex.streamy.external_common

/**
 * 获取 [null] 的执行器
 */
internal object NullSupplier : () -> Nothing? {
    /**
     * Always yields null, for places that expect a nullable supplier.
     */
    override fun invoke() = null
}
