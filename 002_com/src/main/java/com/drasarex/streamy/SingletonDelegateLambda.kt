/*
 * Produces one instance per class, caching it in the shared SingletonDelegate.map. The instance is
 * built through the delegate's constructorBlock only when the class has no cached entry.
 */
package com.drasarex.streamy

import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import kotlin.reflect.KProperty

private class SingletonDelegateLambda<T : Any>(
    val delegate: SingletonDelegate<T>,
    private val property: KProperty<*>,
    val thisRef: Any?
) : (Class<*>) -> T {

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(clazz: Class<*>): T =
        SingletonDelegate.map.getOrPut(clazz) {
            XLogger.i("ext_common_jdk2403071700", "${delegate.toStringByVeracityClass()}"
                    + " -> 宿主信息:${thisRef},构建类[${clazz}]的单例实体")

            // The unchecked cast relies on clazz naming T.
            delegate.constructorBlock(clazz as Class<T>)
        } as T


}
