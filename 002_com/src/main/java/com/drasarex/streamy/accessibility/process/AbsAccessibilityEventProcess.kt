/*
 * Base class for accessibility event handlers: subclasses handle system events and compensating
 * calls, while the shared filterAccessibilityWindowInfo builds a flat window list from the root
 * windows the constructor's provider returns. Root windows are grouped by type. The application
 * group is narrowed to at most one window by getBestMatchedWindowInfoBySameType, and other groups
 * are kept whole. Each kept root is then walked down through its child windows and the results are
 * de-duplicated. useDebug() gates most of the logging along the way.
 */
package com.drasarex.streamy.accessibility.process

import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import com.drasarex.streamy.external_common_jdk.fetchChildElements
import com.drasarex.streamy.external_common_jdk.listFields
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

/**
 * The root-window provider is invoked anew on each filterAccessibilityWindowInfo call, so results
 * reflect the windows at that moment.
 */
abstract class AbsAccessibilityEventProcess(
    protected val context: Context,
    private val listAccessibilityRootWindowInfos: () -> List<AccessibilityWindowInfo>?,
) {

    /**
     * 处理顺序, 数值越小越先处理
     */
    open val priority: Int = 0

    abstract fun onCreate()
    abstract fun onDestroy()

    /**
     * 系统无障碍事件
     *
     * @param event 无障碍事件
     */
    abstract fun onSystemStandardAccessibilityEvent(event: AccessibilityEvent)

    /**
     * 主动无障碍事件
     */
    abstract fun onCompensateAccessibilityEvent()

    /**
     * 使用调试
     */
    abstract fun useDebug(): Boolean

    /**
     * 过滤无障碍窗口数据
     *
     * @return 按类型筛选并展开子窗口后的窗口列表，根窗口列表为空时返回null
     */
    protected fun filterAccessibilityWindowInfo(): List<AccessibilityWindowInfo>? {
        if (this.useDebug()) {
            XLogger.i("inter_common2403071700", "${this.toStringByVeracityClass()}#filterAccessibilityWindowInfo -> start")
        }
        // Only a null from the provider makes the whole result null; a non-null list, even an
        // empty one, goes through the chain below.
        return listAccessibilityRootWindowInfos.invoke()?.let { accessibilityRootWindows ->

            accessibilityRootWindows
                .groupBy { it.type }
                .also {
                    // Debug-only log for each type group, with the TYPE_ constant names whose
                    // value equals the group key and the group's window count.
                    it.forEach {
                        if (this.useDebug()) {
                            XLogger.i(
                                "inter_common2403071700",
                                "${this.toStringByVeracityClass()}#filterAccessibilityWindowInfo#完成窗口分组 -> " +
                                        "根窗口类型:${
                                            AccessibilityWindowInfo::class.java.listFields {
                                                value == it.key
                                            }
                                                .map { it.key.name }
                                                .filter { it.startsWith("TYPE_") }
                                        }|" +
                                        "对应类型窗口数:${it.value.size}|" +
                                        "${it.value}|"
                            )
                        }
                    }
                }
                .map { typeToWindowsInfo ->
                    when (typeToWindowsInfo.key) {
                        // Application windows collapse to at most one: the best match is wrapped
                        // in a one-element list, and no match ends up as an empty list through
                        // orEmpty.
                        AccessibilityWindowInfo.TYPE_APPLICATION -> {
                            val typeWins = typeToWindowsInfo.value
                            return@map typeWins.mutate { getBestMatchedWindowInfoBySameType(it) }
                                ?.mutate { arrayListOf<AccessibilityWindowInfo>(it) }
                                .orEmpty()
                        }

                        else -> {
                            // Other window types keep all their windows; when a type has more than
                            // one, each is logged with its index, whether or not useDebug is on.
                            typeToWindowsInfo.value.also {
                                if (typeToWindowsInfo.value.size > 1) {
                                    typeToWindowsInfo.value.forEachIndexed { index, window ->
                                        XLogger.i(
                                            "inter_common2403071700",
                                            "${this.toStringByVeracityClass()}#${AccessibilityWindowInfo::class.java.listFields {
                                                value == typeToWindowsInfo.key
                                            }.map { it.key.name }.filter { it.startsWith("TYPE_")}}类型窗口存在多个 -> [$index]${window}"
                                        )
                                    }
                                }
                            }
                        }
                    }

                }
                .flatten()
                .distinct()
                .map { rootWinInfo ->

                    ArrayList<AccessibilityWindowInfo>()
                        .also { list ->
                            // collect every window of the tree, the lambda returns the children to descend into
                            rootWinInfo.fetchChildElements { _, child ->
                                list.add(child)
                                (0 until child.childCount).mapNotNull {
                                    // getChild can return null, and mapNotNull drops such children
                                    // so they are neither added nor descended into.
                                    child.getChild(it)
                                }
                            }
                        }
                        .also {
                            if (this.useDebug()) {
                                XLogger.i(
                                    "inter_common2403071700",
                                    "${this.toStringByVeracityClass()}#filterAccessibilityWindowInfo#完成[id:${rootWinInfo.id}]子窗口递归 -> $it|"
                                )
                            }
                        }
                }
                .flatten()
                .distinct()
                .mutate {
                    // The distinct just before this step drops windows reached from more than one
                    // root; this step only logs the end and returns the list as it is.
                    if (this.useDebug()) {
                        XLogger.i("inter_common2403071700", "${this.toStringByVeracityClass()}#filterAccessibilityWindowInfo -> end")
                    }
                    it
                }
        }
    }

    /**
     * Picks one window from same-type windows in three tiers: the only active window, else the
     * only accessibility-focused window, else the window with the lowest layer. Example: if two
     * windows are active, the first tier fails; if exactly one is focused, it wins; otherwise
     * layers 3, 1 and 2 select the layer-1 window.
     */
    private fun getBestMatchedWindowInfoBySameType(typeWins: List<AccessibilityWindowInfo>): AccessibilityWindowInfo? {

        // singleOrNull gives null for both zero and several matches, so a tie among active windows
        // falls through to the focus tier.
        typeWins
            .filter {
                it.isActive
            }
            .map {
                if (this.useDebug()) {
                    XLogger.i(
                        "inter_common2403071700",
                        "getBestMatchedWindowsInfo[类型窗口数:${typeWins.size}]#isActive -> $it"
                    )
                }
                it
            }
            .singleOrNull()
            ?.let {
                return it
            }

        // Same rule as above: exactly one focused window is required, otherwise the choice falls
        // to the layer tier.
        typeWins
            .filter {
                it.isAccessibilityFocused
            }
            .map {
                if (this.useDebug()) {
                    XLogger.i(
                        "inter_common2403071700",
                        "getBestMatchedWindowsInfo[类型窗口数:${typeWins.size}]#isAccessibilityFocused -> $it"
                    )
                }
                it
            }
            .singleOrNull()
            ?.let {
                return it
            }

        // Groups built by groupBy always hold at least one window, so when called from
        // filterAccessibilityWindowInfo this tier supplies a result whenever the two tiers above
        // do not.
        typeWins.minWith { wiA, wiB ->
            wiA.layer.compareTo(wiB.layer)
        }
            ?.also {
                if (this.useDebug()) {
                    XLogger.i(
                        "inter_common2403071700",
                        "getBestMatchedWindowsInfo[类型窗口数:${typeWins.size}]#minWith#layer -> $it"
                    )
                }
            }
            ?.let {
                return it
            }

        return null
    }
}
