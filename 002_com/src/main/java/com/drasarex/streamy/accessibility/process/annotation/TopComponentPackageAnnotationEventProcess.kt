/*
 * Publishes the package of the application in front. From the filtered window list it keeps the
 * application-type windows and reads each one's root-node package name. It writes a name only when
 * exactly one distinct package remains.
 */
package com.drasarex.streamy.accessibility.process.annotation

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import com.drasarex.streamy.accessibility.AbsAccessibilityServiceCompat
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 * 前台应用注解事件处理抽象类：取应用类型窗口根节点的包名写入共享首选项。
 */
abstract class TopComponentPackageAnnotationEventProcess(
    context: AbsAccessibilityServiceCompat,
    listAccessibilityRootWindowInfos: () -> List<AccessibilityWindowInfo>?,
) : AbsAnnotationEventProcess(
    context,
    TopComponentPackageAnnotation::class.java,
    listAccessibilityRootWindowInfos,
) {

    /**
     * 前台应用注解类，用于标记无障碍服务发布前台应用包名。
     */
    @Target(AnnotationTarget.CLASS)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class TopComponentPackageAnnotation

    override fun onSystemStandardAccessibilityEvent(event: AccessibilityEvent) {
        // The application windows are already narrowed to the best match; several packages write
        // nothing.
        filterAccessibilityWindowInfo()
            ?.filter { windowInfo -> windowInfo.type == AccessibilityWindowInfo.TYPE_APPLICATION }
            ?.mapNotNull { windowInfo -> windowInfo.root?.packageName?.toString() }
            ?.distinct()
            ?.singleOrNull()
            ?.let { packageName ->
                if (useDebug()) {
                    XLogger.i(
                        "inter_common2403071700",
                        "${toStringByVeracityClass()}#onSystemStandardAccessibilityEvent -> $packageName"
                    )
                }
                putAccessibilityAnnotationValue(packageName)
            }
    }
}
