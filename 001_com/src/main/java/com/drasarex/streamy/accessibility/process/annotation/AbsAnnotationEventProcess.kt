package com.drasarex.streamy.accessibility.process.annotation

import android.content.Context
import android.view.accessibility.AccessibilityWindowInfo
import androidx.core.content.edit
import com.drasarex.streamy.accessibility.AbsAccessibilityServiceCompat
import com.drasarex.streamy.accessibility.process.AbsAccessibilityEventProcess
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import java.util.concurrent.atomic.AtomicReference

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
        // Construction fails with IllegalStateException when the service class lacks the given
        // annotation.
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
        // The cache is set before any writing. A repeated value is skipped even if the earlier
        // call wrote nothing.
        if (cacheValue.getAndSet(value) == value) {
            return
        }
        // Only running services from this package are kept, and only if they carry the annotation.
        // Each one gets its own key, which is its class name.
        context.findRunningAccessibilityServiceComponentName(useDebug())
            ?.filter { componentName -> componentName.packageName == context.packageName }
            ?.mapNotNull { componentName -> Class.forName(componentName.className) }
            ?.filter { accessibilityServiceClass ->
                val findAnnotation = accessibilityServiceClass.findAnnotation(annotation)
                // A running service without the annotation is dropped. It is logged only in debug
                // mode.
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
                    // The preferences file is named after the annotation class. If it cannot be
                    // opened, the error is logged and nothing is written.
                    context.getSharedPreferences(annotation.name, Context.MODE_PRIVATE)
                }.onFailure {
                    XLogger.e(
                        "inter_common2403071700",
                        "${toStringByVeracityClass()}#putAccessibilityAnnotationValue -> ${annotation.name}",
                        it
                    )
                }.getOrNull()?.let { sharedPreferences ->
                    sharedPreferences.edit {
                        // All keys go into one edit block, so they are applied together.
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
        // An empty string resets the stored value for every matching service, both when the
        // service starts and when it stops.
        putAccessibilityAnnotationValue("")
    }

    /**
     * 当无障碍服务销毁时调用此方法，将注解值重置为空字符串。
     */
    final override fun onDestroy() {
        putAccessibilityAnnotationValue("")
    }

    /**
     * 在注解处理流程中不进行无障碍事件补偿，保持为空实现。
     */
    final override fun onCompensateAccessibilityEvent() {
        // 此方法在注解处理中故意留空
    }
}
