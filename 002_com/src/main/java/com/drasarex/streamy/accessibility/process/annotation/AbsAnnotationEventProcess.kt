/*
 * Finds accessibility services that are enabled or running and, for those in this app's own
 * package whose class carries a given annotation, stores a string value in shared preferences
 * named after that annotation, keyed by the service class name.
 * findRunningAccessibilityServiceComponentName tries three sources in turn: the secure settings
 * list, AccessibilityManager's enabled list, and installed accessibility services checked against
 * ActivityManager's running services. putAccessibilityAnnotationValue writes through that
 * discovery path, and getAccessibilityAnnotationValue reads back along the same path. The abstract
 * processor requires the annotation on its service and resets the stored value to an empty string
 * on create and destroy.
 */
package com.drasarex.streamy.accessibility.process.annotation

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.core.content.ContextCompat
import com.drasarex.streamy.external_common.isSystemSignature
import com.drasarex.streamy.internal_common.isAccessibilitySettingsSupport
import com.drasarex.streamy.log.XLogger
import android.view.accessibility.AccessibilityWindowInfo
import androidx.core.content.edit
import com.drasarex.streamy.accessibility.AbsAccessibilityServiceCompat
import com.drasarex.streamy.accessibility.process.AbsAccessibilityEventProcess
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import java.util.concurrent.atomic.AtomicReference

/**
 * The class's own annotation is checked first, but only on API 24 and above, because
 * getDeclaredAnnotation(Class) needs Android N. After that, interfaces are searched depth-first in
 * declaration order, then the superclass chain, and the first hit wins. Null comes back once a
 * class has no interfaces and no superclass left. Below N, only annotations inherited through
 * interfaces or superclasses can match.
 */
fun Class<*>.findAnnotation(
    annotation: Class<out Annotation>
): Annotation? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // 仅获取直接声明在当前类上的注解
        getDeclaredAnnotation(annotation)?.let { return it }
    }
    // 从接口上获取注解对象
    interfaces.toList().asSequence().mapNotNull {
        // 递归
        it.findAnnotation(annotation)
    }.firstOrNull()?.let { return it }
    // 从超类上获取注解对象
    return superclass?.let {
        // 递归
        it.findAnnotation(annotation)
    }
}

/**
 * Returns a value only when every annotated own-package service holds the same non-blank string.
 * Services with two different values, or no stored values at all, give null through singleOrNull.
 * Null also results when discovery itself returns null.
 */
fun <T : Annotation> Context.getAccessibilityAnnotationValue(
    annotation: Class<T>,
    isDebug: Boolean
): String? {
    return findRunningAccessibilityServiceComponentName(isDebug)?.filter {
        it.packageName == packageName
    }?.mapNotNull {
        // A class name that cannot be loaded makes Class.forName throw out of this function rather
        // than being skipped by mapNotNull.
        return@mapNotNull Class.forName(it.className)
    }?.asSequence()
        ?.filter { clazz ->
            val haveTag = clazz.findAnnotation(annotation) != null
            if (!haveTag) {
                if (isDebug) {
                    XLogger.i(
                        "inter_common2403071700",
                        "getAccessibilityAnnotationValue#findAnnotation校验失败 -> $clazz|${annotation.name}"
                    )
                }
            }
            return@filter haveTag
        }?.distinct()?.toList()
        ?.mapNotNull {
            if (isDebug) {
                XLogger.i(
                    "inter_common2403071700", "getAccessibilityAnnotationValue -> 获取键值:${annotation.name}|${it.name}"
                )
            }
            // A missing key falls back to the empty default, which takeIf turns into null, so
            // unset and blank entries both count as absent.
            return@mapNotNull getSharedPreferences(
                annotation.name, Context.MODE_PRIVATE
            ).getString(it.name, "")?.takeIf { it.isNotBlank() }
        }?.distinct()?.singleOrNull()
}

/**
 * Returns null when isAccessibilitySettingsSupport is false. Each source sorts its results by the
 * component's string form, so the order is stable. The first source that produces a non-null list
 * returns it, even if that list is empty. Later sources run only when earlier ones yield null.
 */
fun Context.findRunningAccessibilityServiceComponentName(
    isDebug: Boolean
): List<ComponentName>? {
    val isSettingsSupport = isAccessibilitySettingsSupport()
    if (!isSettingsSupport) {
        return null
    }

    if (isDebug) {
        XLogger.i("inter_common2403071700", "findRunningAccessibilityServiceComponentName -> 启动")
    }

    val enabledAccessibilityServices = Settings.Secure.getString(
        contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    )

    if (enabledAccessibilityServices != null) {
        // The setting holds colon-separated package/class entries, and entries that do not split
        // into exactly two parts are dropped. For example, "a.b/a.b.Svc:bad" yields the single
        // component (a.b, a.b.Svc). Class parts here are kept as written.
        return enabledAccessibilityServices.split(":").mapNotNull { serviceString ->
            val parts = serviceString.split("/")
            if (parts.size == 2) {
                return@mapNotNull ComponentName(parts.first(), parts.last())
            }
            return@mapNotNull null
        }.sortedBy {
            it.toString()
        }.mapIndexed { index, componentName ->
            if (isDebug) {
                XLogger.i(
                    "inter_common2403071700",
                    "findRunningAccessibilityServiceComponentName#基于Settings.Secure.getString方案 -> $index|$componentName"
                )
            }
            componentName
        }
    }

    // AccessibilityManager方案
    ContextCompat.getSystemService(this, AccessibilityManager::class.java)
        ?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)?.mapNotNull {
            // Entries whose resolveInfo lacks a serviceInfo are skipped rather than failing the
            // whole list.
            return@mapNotNull it.resolveInfo?.serviceInfo
        }?.map {
            ComponentName(it.packageName, it.name)
        }?.let { componentNames ->
            return componentNames.sortedBy {
                it.toString()
            }.mapIndexed { index, componentName ->
                if (isDebug) {
                    XLogger.i(
                        "inter_common2403071700",
                        "findRunningAccessibilityServiceComponentName#基于getEnabledAccessibilityServiceList方案 -> $index|$componentName"
                    )
                }
                componentName
            }
        }

    // PackageManager + ActivityManager方案
    packageManager?.queryIntentServices(
        Intent(AccessibilityService.SERVICE_INTERFACE), 0
    )?.filterNotNull()?.mapNotNull {
        return@mapNotNull it.serviceInfo
    }?.map {
        // A relative class name gets its package prepended; for example, package a.b with name
        // .Svc becomes a.b.Svc, so it can match the full names reported by ActivityManager.
        val componentName = if (it.name.startsWith(".")) {
            // 如果以"."开头，则需要组合一下
            ComponentName(it.packageName, "${it.packageName}${it.name}")
        } else {
            ComponentName(it.packageName, it.name)
        }
        return@map componentName
    }?.takeIf {
        it.isNotEmpty()
    }?.let {
        // 获取ActivityManager中运行的服务，校验一下无障碍服务是否已经启动
        val resultEnabledServiceList =
            ContextCompat.getSystemService(this, ActivityManager::class.java)
                ?.getRunningServices(Int.MAX_VALUE)?.filterNotNull()?.mapNotNull {
                    return@mapNotNull it.service
                }?.map {
                    ComponentName(it.packageName, it.className)
                }?.takeIf {
                    it.isNotEmpty()
                }?.let { allServices ->
                    // 同包下的无障碍服务,使用
                    if (it.all {
                            it.packageName == packageName
                        }) {
                        it.filter { service ->
                            allServices.contains(service).also { isContain ->
                                if (!isContain) {
                                    if (isDebug) {
                                        XLogger.i(
                                            "inter_common2403071700",
                                            "findRunningAccessibilityServiceComponentName#基于queryIntentServices方案#自身 -> 辅助服务未运行|$service"
                                        )
                                    }
                                }
                            }
                        }
                        // 系统签名应用才能判断其它包名服务的运行状态
                    } else if (isSystemSignature(packageName)) {
                        it.filter { service ->
                            allServices.contains(service).also { isContain ->
                                if (!isContain) {
                                    if (isDebug) {
                                        XLogger.i(
                                            "inter_common2403071700",
                                            "findRunningAccessibilityServiceComponentName#基于queryIntentServices方案#系统应用 -> 辅助服务未运行|$service"
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        if (isDebug) {
                            XLogger.i(
                                "inter_common2403071700",
                                "findRunningAccessibilityServiceComponentName#基于queryIntentServices方案 -> 非系统应用，无法判断非当前包名应用服务的运行状态"
                            )
                        }
                        // Exits only the inner let, which makes resultEnabledServiceList null and
                        // therefore the function's result null.
                        return@let null
                    }
                }
        return resultEnabledServiceList?.mapIndexed { index, componentName ->
            if (isDebug) {
                XLogger.i(
                    "inter_common2403071700",
                    "findRunningAccessibilityServiceComponentName#基于queryIntentServices方案 -> $index|$componentName"
                )
            }
            componentName
        }
    }

    return null
}

/**
 * 无障碍服务注解事件处理抽象类，继承自无障碍事件处理抽象类。
 *
 * 此类负责处理与无障碍服务相关的注解事件，通过检查指定的注解存在性，
 * 并将注解值存储到共享首选项中，以便其他组件使用。
 *
 * @property annotation 指定的无障碍服务注解类型。
 * @property cacheValue 用于缓存上一次写入的注解值，以优化写入操作。
 */
abstract class AbsAnnotationEventProcess(
    context: AbsAccessibilityServiceCompat,
    private val annotation: Class<out Annotation>,
    listAccessibilityRootWindowInfos: () -> List<AccessibilityWindowInfo>?,
) : AbsAccessibilityEventProcess(
    context,
    listAccessibilityRootWindowInfos,
) {

    /**
     * 缓存注解值的原子引用，用于检查值是否有变化。
     */
    private val cacheValue = AtomicReference<String>()

    /**
     * 初始化时检查无障碍服务是否包含指定的注解。
     * 如果未找到注解，抛出异常提示使用者添加正确的注解。
     */
    init {
        // The runtime class of the service is checked, so an annotation inherited through an
        // interface or superclass also passes. A miss throws IllegalStateException from error.
        context.javaClass.findAnnotation(annotation)
            ?: error("${context}必须添加注解:$annotation")
    }

    /**
     * 将注解值存储到共享首选项中。
     * 如果新值与缓存值不同，则更新首选项。
     *
     * @param value 要存储的注解值。
     */
    fun putAccessibilityAnnotationValue(value: String) {
        // getAndSet stores the new value before any write happens, so the cache changes even when
        // no service matches or opening preferences fails. A repeat of the same value is then
        // skipped. The cache starts at null, so the first call always proceeds.
        if (cacheValue.getAndSet(value) == value) {
            return
        }
        // Uses the same discovery and annotation filter as getAccessibilityAnnotationValue, so the
        // writer and the reader agree on which class names serve as keys.
        context.findRunningAccessibilityServiceComponentName(useDebug())
            ?.filter { componentName -> componentName.packageName == context.packageName }
            ?.mapNotNull { componentName -> Class.forName(componentName.className) }
            ?.filter { accessibilityServiceClass ->
                val findAnnotation = accessibilityServiceClass.findAnnotation(annotation)
                if (findAnnotation == null) {
                    if (useDebug()) {
                        XLogger.i(
                            "inter_common2403071700",
                            "${toStringByVeracityClass()}#putAccessibilityAnnotationValue#findAnnotation校验失败 -> $accessibilityServiceClass|${annotation.name}"
                        )
                    }
                }
                findAnnotation != null
            }
            ?.distinct()
            ?.toList()
            ?.let { runningAccessibilityServiceClassList ->
                runCatching {
                    // A failure to open the preferences is logged and the write is skipped. Class
                    // loading above sits outside this guard.
                    context.getSharedPreferences(annotation.name, Context.MODE_PRIVATE)
                }.onFailure {
                    XLogger.e(
                        "inter_common2403071700",
                        "${toStringByVeracityClass()}#putAccessibilityAnnotationValue -> ${annotation.name}",
                        it
                    )
                }.getOrNull()?.let { sharedPreferences ->
                    sharedPreferences.edit {
                        // All matching classes are written in one edit block, which with the
                        // androidx edit default is applied asynchronously, and each receives the
                        // same value.
                        runningAccessibilityServiceClassList.forEach { serviceClass ->
                            XLogger.i(
                                "inter_common2403071700",
                                "${toStringByVeracityClass()}#putAccessibilityAnnotationValue -> 写入键值:${annotation.name}|${serviceClass.name}|$value"
                            )
                            putString(serviceClass.name, value)
                        }
                    }
                }
            }
    }

    /**
     * 当无障碍服务创建时调用此方法，初始化注解值为空字符串。
     */
    final override fun onCreate() {
        // Starting from an empty value means readers see null until the subclass stores a
        // non-blank one, because blank values are discarded on read.
        putAccessibilityAnnotationValue("")
    }

    /**
     * 当无障碍服务销毁时调用此方法，将注解值重置为空字符串。
     */
    final override fun onDestroy() {
        // Clearing on destroy stops a later reader from seeing the last value, as long as this
        // service is still found by discovery when the write runs.
        putAccessibilityAnnotationValue("")
    }

    /**
     * 在注解处理流程中不进行无障碍事件补偿，保持为空实现。
     */
    final override fun onCompensateAccessibilityEvent() {
        // 此方法在注解处理中故意留空
    }
}
