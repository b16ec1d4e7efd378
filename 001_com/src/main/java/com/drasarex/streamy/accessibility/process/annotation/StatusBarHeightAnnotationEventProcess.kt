/*
 * Measures the system window on each standard accessibility event and records its height as this
 * process's annotation value. StatusBarHeightAnnotation is passed to the base class as the
 * annotation this process handles. Windows come from filterAccessibilityWindowInfo, are narrowed
 * to TYPE_SYSTEM, are logged, and must reduce to exactly one before its screen bounds are read.
 */
package com.drasarex.streamy.accessibility.process.annotation

import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import com.drasarex.streamy.accessibility.AbsAccessibilityServiceCompat
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * 状态栏高度注解事件处理抽象类，继承自注解事件处理抽象类。
 *
 * 此类负责处理与无障碍服务相关的状态栏高度注解事件，通过监听系统无障碍事件，
 * 识别系统窗口并获取其高度，最终将该高度存储到共享首选项中。
 *
 * @property context Android 应用的上下文，用于获取应用的相关服务和资源。
 * @property listAccessibilityRootWindowInfos 一个函数，用于获取无障碍服务的根窗口信息列表。
 */
abstract class StatusBarHeightAnnotationEventProcess(
    context: AbsAccessibilityServiceCompat,
    listAccessibilityRootWindowInfos: () -> List<AccessibilityWindowInfo>?,
) : AbsAnnotationEventProcess(
    context,
    StatusBarHeightAnnotation::class.java,
    listAccessibilityRootWindowInfos,
) {

    /**
     * 状态栏高度注解类，用于标记无障碍服务的状态栏高度。
     */
    @Target(AnnotationTarget.CLASS)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class StatusBarHeightAnnotation {
        // 注解类，无需实现内容
    }

    /**
     * 处理系统无障碍事件，用于获取状态栏窗口的高度。
     *
     * 该方法会过滤出 Windows 列表中类型为系统窗口（TYPE_SYSTEM）的窗口，
     * 仅当恰有一个时获取其边界矩形并计算高度，最终将该高度存储到共享首选项中。
     *
     * @param event 系统标准的无障碍事件。
     */
    override fun onSystemStandardAccessibilityEvent(event: AccessibilityEvent) {
        // A null window list, no system window, or more than one system window leaves the value
        // unset, because singleOrNull yields null in the last two cases. For example, bounds with
        // top 0 and bottom 72 give a height of 72, which is stored as "72".
        filterAccessibilityWindowInfo()
            ?.filter { windowInfo ->
                windowInfo.type == AccessibilityWindowInfo.TYPE_SYSTEM
            }
            ?.mapIndexed { index, windowRoot ->
                if (useDebug()) {
                    XLogger.i(
                        "inter_common2403071700",
                        "${toStringByVeracityClass()}#onSystemStandardAccessibilityEvent[$index] -> $windowRoot"
                    )
                }
                // mapIndexed returns each window unchanged and only logs it. It runs over every
                // system window before the count is checked, so extra windows still appear in the
                // log.
                windowRoot
            }
            ?.singleOrNull()
            ?.mutate { windowInfo -> Rect().also { rect -> windowInfo.getBoundsInScreen(rect) } }
            ?.mutate { rect -> rect.height() }
            ?.let { height ->
                putAccessibilityAnnotationValue(height.toString())
            }
    }
}
