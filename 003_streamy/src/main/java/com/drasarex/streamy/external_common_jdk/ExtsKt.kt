package com.drasarex.streamy.external_common_jdk

import com.drasarex.streamy.log.XLogger
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.LinkedList

/**
 * Safe cast of the receiver to [T]; returns null when the receiver is not a [T].
 */
@Deprecated("建议直接使用**.run{}函数")
inline fun <reified T> Any.describeAs(): T? = this as? T

/**
 * Applies [dataMutate] to the receiver and returns its result.
 */
@Deprecated("建议直接使用**.run{}函数")
fun <F, T> F.mutate(dataMutate: (F) -> T): T = dataMutate.invoke(this)

/**
 * Builds "<class name>@<hashCode>", using the superclass when the runtime class has a blank simple name
 * (e.g. anonymous classes).
 */
fun Any.toStringByVeracityClass(clzFormatter: (Class<*>) -> String = { it.simpleName }): String =
    (if (javaClass.simpleName.isNotBlank()) javaClass else javaClass.superclass)?.mutate { clzFormatter(it) } +
            "@${this@toStringByVeracityClass.hashCode()}"

/**
 * Reads a declared field of the receiver's class by name; static fields are read without an instance.
 * Returns null when the field is missing, cannot be read or is not a [T].
 */
fun <T> Any.getFieldValueByReflect(fieldName: String, stepTracker: Boolean): T? = runCatching {
    javaClass.getDeclaredField(fieldName).also { field ->
        if (stepTracker) {
            // The logged isAccessible value is the state before it is forced to true below.
            XLogger.i(
                "ext_common_jdk2403071700",
                "getFieldValueByReflect -> ${this}|FieldName:${fieldName}|isStatic:${Modifier.isStatic(field.modifiers)}:isAccessible:${field.isAccessible}"
            )
        }
        // Setting the field accessible lets private fields be read. A missing field or a failed
        // read becomes null through runCatching.
        field.isAccessible = true
    }.run { if (Modifier.isStatic(modifiers)) get(null) else get(this@getFieldValueByReflect) }
}.getOrNull() as? T

/**
 * Depth-first walk starting at the receiver; [childElements] is called with the depth of each element
 * and returns its children, which are visited in their original order.
 */
fun <T> T.fetchChildElements(childElements: (hierarchy: Int, T) -> List<T>? = { _, _ -> emptyList() }) = LinkedList<Pair<Int, T>>()
    .also { que -> que.push(Pair(0, this@fetchChildElements)) }
    .run {
        while (isNotEmpty()) {
            // Children are reversed before being pushed to the front of the list, so the first
            // child is popped first and the original order is kept. A null child list adds
            // nothing.
            pop()?.mutate { child ->
                childElements(child.first, child.second)?.reversed()?.map { Pair(child.first + 1, it) }
            }?.forEach { push(it) }
        }
    }

/**
 * Lists the non-null field values matching [predicate]: static fields when the receiver is a [Class],
 * instance fields otherwise. Returns an empty map on failure.
 */
fun Any.listFields(predicate: Map.Entry<Field, Any?>.() -> Boolean): Map<Field, Any?> = runCatching {
    if (this is Class<*>) {
        declaredFields.filter {
            Modifier.isStatic(it.modifiers)
        }.associateWith {
            it.apply { isAccessible = true }.get(null)
        }.filterValues {
            // Null values are removed before predicate runs, so predicate never sees a null value.
            it != null
        }.filter(predicate)
    } else {
        javaClass.declaredFields.filter {
            !Modifier.isStatic(it.modifiers)
        }.associateWith {
            it.apply { isAccessible = true }.get(this)
        }.filterValues { it != null }.filter(predicate)
    }
}.onFailure {
    // A failure on any single field discards every result and the empty map is returned.
    XLogger.e(
        "ext_common_jdk2403071700",
        "${this@listFields.toStringByVeracityClass()} -> ${it.message}|版本:1.0.5,路径:external_common_jdk,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev/devkits.git",
        it
    )
}.getOrDefault(mapOf())

/**
 * Collects the descendants found [depth] levels below the receiver.
 */
fun <T> T.depthListChilds(depth: Int = 1, listChilds: T.() -> List<T>): List<T> = if (depth <= 0) {
    // A depth of zero or below returns the receiver itself.
    arrayListOf(this@depthListChilds)
} else {
    // Each level flattens its children's results; for example, depth 2 yields grandchildren. A
    // node with no children contributes nothing.
    mutate(listChilds).map { it.depthListChilds(depth - 1, listChilds) }.flatten()
}

/**
 * Walks [depth] levels up using [getParent]; null when an ancestor is missing.
 */
fun <T> T.depthParent(depth: Int = 1, getParent: T.() -> T?): T? = if (depth <= 0) {
    this@depthParent
} else {
    // A null at any level makes the whole result null.
    mutate(getParent)?.depthParent(depth - 1, getParent)
}

/**
 * Tries every public constructor taking as many parameters as [arg] and returns the single instance
 * that could be created; throws when none or more than one succeeded.
 */
fun Class<*>.generateWithinAutoConstructor(vararg arg: Any?): Any {
    val constructionInfo = "$this#generateWithinAutoConstructor对象构造信息:" +
            "name:${name},typeName:${typeName},simpleName:${simpleName},canonicalName:${canonicalName},classLoader:${classLoader}," +
            "Public构造函数个数:${constructors.size},所有构造函数个数:${declaredConstructors.size},参数个数:${arg.size},参数列表:${arg.joinToString { it.toString() }}"

    XLogger.i("ext_common_jdk2403071700", constructionInfo)
    // Only public constructors whose parameter count equals arg.size are tried. Each failed
    // attempt is logged and dropped, so exactly one must succeed; two successes also end in an
    // error.
    return constructors.filter { it.parameters.size == arg.size }.filterNotNull().mapIndexedNotNull { index, constructor ->
        runCatching {
            constructor.newInstance(*arg)
        }.onFailure {
            XLogger.e(
                "ext_common_jdk2403071700",
                "generateWithinAutoConstructor构造失败 -> index:${index}|${constructor.parameters}|${constructor.parameterCount}|${arg.size}|版本:1.0.5,路径:external_common_jdk,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev/devkits.git"
            )
        }.getOrNull()
    }.singleOrNull()
        ?: error("$this#generateWithinAutoConstructor对象构造失败|版本:1.0.5,路径:external_common_jdk,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev/devkits.git")
}

/**
 * Runs [block] and returns the elapsed milliseconds together with its result.
 */
inline fun <T> measureBlockMethodTimeMillis(block: () -> T): Pair<Long, T> {
    val startTime = System.currentTimeMillis()
    // If block throws, no time is returned.
    return block().mutate { Pair(System.currentTimeMillis().minus(startTime), it) }
}
