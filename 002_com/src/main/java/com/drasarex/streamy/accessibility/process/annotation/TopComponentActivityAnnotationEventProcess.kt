/*
 * Publishes the class name of the activity in front. A window-state-changed event that carries
 * both a package name and a class name is looked up in the package manager. The activity's name is
 * written only when that lookup succeeds.
 */
package com.drasarex.streamy.accessibility.process.annotation

import android.content.ComponentName
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import com.drasarex.streamy.accessibility.AbsAccessibilityServiceCompat
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 * 前台 Activity 注解事件处理抽象类：窗口状态变化事件的类名是一个已安装的 Activity 时，
 * 将其类名写入共享首选项。
 */
abstract class TopComponentActivityAnnotationEventProcess(
    context: AbsAccessibilityServiceCompat,
    listAccessibilityRootWindowInfos: () -> List<AccessibilityWindowInfo>?,
) : AbsAnnotationEventProcess(
    context,
    TopComponentActivityAnnotation::class.java,
    listAccessibilityRootWindowInfos,
) {

    /**
     * 前台 Activity 注解类，用于标记无障碍服务发布前台 Activity。
     */
    @Target(AnnotationTarget.CLASS)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class TopComponentActivityAnnotation

    override fun onSystemStandardAccessibilityEvent(event: AccessibilityEvent) {
        // Other event types leave the stored value as it was.
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val packageName = event.packageName?.toString() ?: return
        val className = event.className?.toString() ?: return
        // Dialogs and toasts also change the window state; only an activity of the package counts.
        runCatching {
            // getActivityInfo throws NameNotFoundException when the component is not a declared
            // activity. runCatching turns that into null, and nothing is written. Flag 0 asks for
            // no extra metadata.
            context.packageManager.getActivityInfo(ComponentName(packageName, className), 0)
        }.getOrNull()?.let { activityInfo ->
            if (useDebug()) {
                XLogger.i(
                    "inter_common2403071700",
                    "${toStringByVeracityClass()}#onSystemStandardAccessibilityEvent -> ${activityInfo.name}"
                )
            }
            // The value written is the name from ActivityInfo, not the event's class name.
            putAccessibilityAnnotationValue(activityInfo.name)
        }
    }
}
