/*
 * Offers three separate ways to read the status bar height in pixels, one per enum constant, each
 * overriding the abstract height method. One reads an accessibility annotation, one reflects over
 * the internal dimen class, and one looks up the public system resource. Each returns null when
 * its source gives no usable value, so callers can try them in turn.
 */
package com.drasarex.streamy

import android.content.Context
import android.content.res.Resources
import com.drasarex.streamy.accessibility.process.annotation.StatusBarHeightAnnotationEventProcess
import com.drasarex.streamy.accessibility.process.annotation.getAccessibilityAnnotationValue
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.log.XLogger

internal enum class StatusBarHeight {

    /**
     * 获取方式-通过无障碍标注
     */
    MethodByAccessibilityService {
        override fun height(context: Context, isDebug: Boolean): Int? {
            // A value that cannot be parsed as an integer yields null.
            return context.getAccessibilityAnnotationValue(
                StatusBarHeightAnnotationEventProcess.StatusBarHeightAnnotation::class.java,
                isDebug
            )?.toIntOrNull()
        }
    },

    /**
     * 获取方式-通过反射R.dimen.status_bar_height
     */
    MethodByRDimenReflect {
        override fun height(context: Context, isDebug: Boolean): Int? {
            // Any reflection failure is logged and becomes null, and a resource id of zero or
            // below is dropped before the lookup.
            return runCatching {
                Class
                    .forName("com.android.internal.R\$dimen")
                    ?.mutate { dimenClass ->
                        dimenClass.getField("status_bar_height").get(dimenClass.newInstance()).toString().toInt()
                    }
                    ?.takeIf { it > 0 }
                    ?.mutate { Resources.getSystem().getDimensionPixelOffset(it) }
            }.onFailure {
                XLogger.e(
                    "inter_common2403071700",
                    "$this#getStatusBarHeight by getDimensionPixelOffset|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev.user/StreamyDevKits.git",
                    it
                )
            }.getOrNull()
        }
    },

    /**
     * 获取方式-通过Resources
     */
    MethodByResourcesStatusBarHeight {
        override fun
                height(context: Context, isDebug: Boolean
        ): Int? {
            // getIdentifier returns 0 for a missing resource, so takeIf turns that case into null;
            // getDimensionPixelSize rounds up to at least one pixel, whereas the reflection path's
            // getDimensionPixelOffset truncates.
            return Resources.getSystem().getIdentifier(
                "status_bar_height",
                "dimen",
                "android"
            ).takeIf { it > 0 }?.mutate { statusBarHeightId ->
                Resources.getSystem().getDimensionPixelSize(statusBarHeightId)
            }
        }
    }
    ;

    /**
     * isDebug is used only by the accessibility strategy and is ignored by the other two.
     */
    abstract fun height(context: Context, isDebug: Boolean): Int?
}
