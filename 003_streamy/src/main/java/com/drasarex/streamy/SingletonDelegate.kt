/*
 * Gives every property delegated to it one shared instance per class: the property's declared
 * return type becomes a Java class, is looked up in a companion map shared by all delegates, and
 * is built through constructorBlock only on a miss. Any exception in resolution or construction is
 * logged and yields null.
 */
package com.drasarex.streamy

import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * The default needs a no-argument constructor; without one newInstance throws and getValue returns
 * null.
 */
class SingletonDelegate<T>(
    internal val constructorBlock: (classType: Class<T>) -> T = { it.getDeclaredConstructor().newInstance() }
) : ReadOnlyProperty<Any, T?> {

    companion object {
        internal val map: ConcurrentHashMap<Class<*>, Any> by lazy(
            mode = LazyThreadSafetyMode.SYNCHRONIZED
        ) {
            ConcurrentHashMap<Class<*>, Any>()
        }
    }

    // Returns the shared instance for the property's declared class, creating it on first access
    override fun getValue(thisRef: Any, property: KProperty<*>): T? {
        return runCatching {
            // A classifier that is not a KClass, such as a type parameter, makes the chain null
            // without constructing anything.
            property.returnType.classifier.let { it as? KClass<*> }?.java?.let { clazz ->
                clazz.mutate { classType ->
                    map[classType] ?: run {
                        XLogger.i(
                            "ext_common_jdk2403071700",
                            "${this@SingletonDelegate.toStringByVeracityClass()} -> 宿主信息:$thisRef,构建类[$classType]的单例实体"
                        )
                        // Two threads can miss together and both construct; putIfAbsent keeps the
                        // first stored instance, so the slower thread gets that one back and drops
                        // its own.
                        constructorBlock(classType as Class<T>).let { instance ->
                            map.putIfAbsent(classType, instance as Any) ?: instance
                        }
                    }
                }
            } as? T?
        }.onFailure {
            StringBuilder(this@SingletonDelegate.toStringByVeracityClass())
                .appendln().append("thisRef:$thisRef")
                .appendln().append("property.name:${property.name}")
                .appendln().append("property.returnType:${property.returnType}")
                .appendln().append("property.returnType.isMarkedNullable:${property.returnType.isMarkedNullable}")
                .appendln().append("property.returnType.classifier:${property.returnType.classifier}")
                .appendln().append("error_message:${it.message}")
                .appendln().append("SDK_Description:版本:1.0.5,路径:external_common_jdk,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git")
                .appendln().toString().run {
                    XLogger.e("ext_common_jdk2403071700", this)
                }
        }.getOrNull()
    }
}
