/*
 * Publishes whether an input-method window is present. Each standard accessibility event takes the
 * filtered window list, checks it for a TYPE_INPUT_METHOD window and stores the result as text.
 * The event's type is not checked, so any event refreshes the value.
 */
package com.drasarex.streamy.accessibility.process.annotation

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import com.drasarex.streamy.accessibility.AbsAccessibilityServiceCompat
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 * 输入法显示状态注解事件处理抽象类：输入法窗口出现在无障碍窗口列表中即视为显示，
 * 以 "true"/"false" 写入共享首选项。
 */
abstract class ImmShownStateAnnotationEventProcess(
    context: AbsAccessibilityServiceCompat,
    listAccessibilityRootWindowInfos: () -> List<AccessibilityWindowInfo>?,
) : AbsAnnotationEventProcess(
    context,
    ImmShowStatusAnnotation::class.java,
    listAccessibilityRootWindowInfos,
) {

    /**
     * 输入法显示状态注解类，用于标记无障碍服务发布输入法显示状态。
     */
    @Target(AnnotationTarget.CLASS)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class ImmShowStatusAnnotation

    override fun onSystemStandardAccessibilityEvent(event: AccessibilityEvent) {
        // A null window list means nothing is written.
        filterAccessibilityWindowInfo()
            ?.any { windowInfo -> windowInfo.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
            ?.let { shown ->
                if (useDebug()) {
                    XLogger.i(
                        "inter_common2403071700",
                        "${toStringByVeracityClass()}#onSystemStandardAccessibilityEvent -> $shown"
                    )
                }
                // Writes on every event, including events where the value has not changed.
                putAccessibilityAnnotationValue(shown.toString())
            }
    }
}
