/*
 * Decides whether the soft keyboard is showing by running several independent strategies, each an
 * entry of InputMethodShowState, and reconciling their answers. Every strategy returns true, false
 * or null, where null means it cannot tell. The strategies read device-specific global settings or
 * a non-public InputMethodManager method, measure the window's visible frame, inspect the window's
 * EditTexts, read an accessibility annotation value, or only log the window's soft input mode.
 * Context.isInputMethodShown calls all entries in declaration order and uses the single non-null
 * answer when they agree, otherwise the most frequent one. It throws when neither rule yields one
 * value, and stepTracker turns on logging plus a debug re-run of every strategy.
 */
package com.drasarex.streamy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.drasarex.streamy.accessibility.process.annotation.getAccessibilityAnnotationValue
import com.drasarex.streamy.accessibility.process.annotation.ImmShownStateAnnotationEventProcess
import com.drasarex.streamy.external_common.getCurrentActivityByReflect
import com.drasarex.streamy.external_common.listOrderedChildViews
import com.drasarex.streamy.external_common_jdk.fetchChildElements
import com.drasarex.streamy.external_common_jdk.listFields
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.internal_common.getSoftButtonsBarHeight
import com.drasarex.streamy.log.XLogger
import android.content.ComponentName

/**
 * Each entry is one detection strategy; the declaration order is the order in which
 * Context.isInputMethodShown calls them and the order of the entries in its logged results.
 */
enum class InputMethodShowState {
    /**
     * Reads vendor-specific signals chosen by Build.MODEL or Build.BRAND; on any other device, or
     * when the chosen branch yields nothing, it logs the device identifiers and returns null.
     */
    MethodByPlatformPrivateValue() {
        override fun isInputMethodShown(context: Context, isDebug: Boolean): Boolean? {
            return listOfNotNull(
                when {
                    // For this model the global setting is read only when one particular service
                    // component resolves: an empty query result makes the branch null, and
                    // runCatching also turns a missing setting into null, since getInt without a
                    // default throws.
                    android.os.Build.MODEL == "HiAR H100" -> {
                        runCatching {
                            context.packageManager.queryIntentServices(
                                Intent().setClassName(
                                    "com.drasarex.hiarsiri",
                                    "com.drasarex.hiarsiri.HiARSiriService"
                                ),
                                PackageManager.MATCH_ALL
                            ).filterNotNull().takeIf { it.isNotEmpty() }?.run {
                                Settings.Global.getInt(
                                    context.contentResolver,
                                    "ar_soft_inputmethod"
                                ) == 1
                            }
                        }.getOrNull()
                    }

                    android.os.Build.BRAND == "WU-KONG" -> {
                        // Two signals are combined: nulls are dropped and
                        // distinct().singleOrNull() gives an answer only when the remaining values
                        // agree, so true plus false becomes null, while a single present signal
                        // decides alone.
                        listOfNotNull(
                            runCatching {
                                context.packageManager.queryIntentServices(
                                    Intent().setClassName(
                                        "com.drasarex.hiarsiri",
                                        "com.drasarex.hiarsiri.HiARSiriService"
                                    ), PackageManager.MATCH_ALL
                                ).filterNotNull().takeIf { it.isNotEmpty() }?.run {
                                    Settings.Global.getInt(
                                        context.contentResolver,
                                        "ar_soft_inputmethod"
                                    ) == 1
                                }
                            }.getOrNull(),
                            runCatching {
                                Settings.Global.getInt(
                                    context.contentResolver,
                                    "wukong_inputmethod_show"
                                ) == 1
                            }.getOrNull()
                        ).distinct().singleOrNull()
                    }

                    // Same two-signal agreement rule as the branch above, applied to another
                    // model.
                    android.os.Build.MODEL == "G300" -> {
                        listOfNotNull(
                            runCatching {
                                context.packageManager.queryIntentServices(
                                    Intent().setClassName(
                                        "com.drasarex.hiarsiri",
                                        "com.drasarex.hiarsiri.HiARSiriService"
                                    ), PackageManager.MATCH_ALL
                                ).filterNotNull().takeIf { it.isNotEmpty() }?.run {
                                    Settings.Global.getInt(
                                        context.contentResolver,
                                        "ar_soft_inputmethod"
                                    ) == 1
                                }
                            }.getOrNull(),
                            runCatching {
                                Settings.Global.getInt(
                                    context.contentResolver,
                                    "wukong_inputmethod_show"
                                ) == 1
                            }.getOrNull()
                        ).distinct().singleOrNull()
                    }

                    // For this brand InputMethodManager is asked through reflection for a
                    // non-public isInputMethodShown method; a missing method, a thrown exception
                    // or a non-Boolean result gives null.
                    android.os.Build.BRAND == "samsung" -> {
                        runCatching {
                            ContextCompat.getSystemService(
                                context,
                                InputMethodManager::class.java
                            )?.run {
                                javaClass.getMethod("isInputMethodShown").invoke(
                                    ContextCompat.getSystemService(
                                        context,
                                        InputMethodManager::class.java
                                    )
                                ) as? Boolean
                            }
                        }.getOrNull()
                    }

                    else -> null
                }
            ).distinct().singleOrNull() ?: run {
                // Reached whenever the branch result is null, including devices that match no
                // branch; the message warns that platform-specific values may be unreliable, and
                // the build fields identify the device.
                XLogger.i(
                    "inter_common2403071700",
                    "平台独有方案可能不靠谱,请务必确认复现路径以及影响范围或找SDK负责人解决 -> [" +
                        "BRAND:${android.os.Build.BRAND}|" +
                        "MODEL:${android.os.Build.MODEL}|" +
                        "PRODUCT:${android.os.Build.PRODUCT}|" +
                        "TYPE:${android.os.Build.TYPE}]"
                )
                null
            }
        }
    },
    /**
     * Estimates whether the keyboard is up from how far the visible display frame falls short of
     * the decor view's bottom edge.
     */
    MethodByWindowVisibleDisplayFrame() {
        override fun isInputMethodShown(context: Context, isDebug: Boolean): Boolean? {
            // Null when the current activity cannot be obtained, the focused view is no TextView
            // or its imeOptions give no answer.
            return context.getCurrentActivityByReflect()?.let { act ->
                (act.window?.decorView?.findFocus() as? TextView)?.mutate { tv ->
                    when (tv.imeOptions) {
                        // imeOptions is compared for exact equality, so a value combining several
                        // flags or an action falls to else; this flag alone gives no answer.
                        EditorInfo.IME_FLAG_NO_FULLSCREEN -> {
                            null
                        }

                        EditorInfo.IME_FLAG_NO_EXTRACT_UI -> {
                            Rect().apply {
                                act.window.decorView.getWindowVisibleDisplayFrame(this)
                            }.let {
                                // Example: decor height 2400, visible frame bottom 1500 and a 120
                                // soft-button bar give 780, a nonzero gap read as shown; with
                                // bottom 2280 the gap is 0 and the result is false.
                                act.window.decorView.height - it.bottom - act.getSoftButtonsBarHeight()
                            }.let { diff ->
                                // 考虑虚拟按键的遮挡,因此同方向一定会腾挪一个虚拟按键高度
                                0L != diff
                            }
                        }

                        else -> {
                            // Unrecognised imeOptions always yield null; in debug mode the names
                            // of EditorInfo fields whose int value equals imeOptions are logged to
                            // identify the value.
                            if (isDebug) {
                                val elseResult = Rect().apply {
                                    act.window.decorView.getWindowVisibleDisplayFrame(this)
                                }.let {
                                    act.window.decorView.height - it.bottom - act.getSoftButtonsBarHeight()
                                }.let { diff ->
                                    0L != diff
                                }
                                XLogger.e(
                                    "inter_common2403071700",
                                    "$this#无法识别的imeOptions -> ${
                                        EditorInfo::class.java.listFields {
                                            runCatching { key.getInt(null) == tv.imeOptions }.getOrDefault(false)
                                        }
                                            .keys.map {
                                                it.name
                                            }
                                    }"
                                )
                            }
                            null
                        }
                    }
                }
            }
        }
    },
    /**
     * Only ever answers false or null: false when the window holds exactly one EditText and that
     * view is not the input method's target; zero EditTexts, several, or a targeted one give null,
     * as does a non-Activity context.
     */
    MethodByEditTextIsActiveByInputMethod() {
        override fun isInputMethodShown(context: Context, isDebug: Boolean): Boolean? {
            return (context as? Activity)?.run {
                // Throws IllegalStateException when the reflective isTopOfTask call returns false,
                // and nothing in this file catches it, so it escapes Context.isInputMethodShown;
                // if the reflection itself fails the value is null, not false, and the check
                // proceeds.
                if (runCatching { Activity::class.java.getMethod("isTopOfTask").invoke(this) }.getOrNull() == false) {
                    throw IllegalStateException("不允许非顶层Activity调用isInputMethodStateShown函数:$name|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:devteam/devkits.git")
                } else {
                    ArrayList<EditText>().apply {
                        // Collects every EditText met while fetchChildElements walks from the
                        // decor view, with each ViewGroup's ordered children returned from the
                        // block.
                        window?.decorView?.fetchChildElements { _, view ->
                            if (view is EditText) add(view)
                            (view as? ViewGroup)?.listOrderedChildViews()
                        }
                    }.singleOrNull()?.takeIf { !it.isInputMethodTarget }?.run {
                        false
                    }
                }
            }
        }
    },
    /**
     * Reads a value from the accessibility annotation support; a null value gives null, otherwise
     * its toBoolean() conversion decides.
     */
    MethodByAccessibilityService() {
        override fun isInputMethodShown(context: Context, isDebug: Boolean): Boolean? {
            return context.getAccessibilityAnnotationValue(
                ImmShownStateAnnotationEventProcess.ImmShowStatusAnnotation::class.java,
                isDebug
            )?.toBoolean()
        }
    },
    /**
     * Never answers: every path returns null. With isDebug it logs the window's softInputMode by
     * name, prefixed by this entry's name; a non-Activity context or missing window attributes
     * return null at once.
     */
    MethodByWindowAttributesSoftInputMode() {
        override fun isInputMethodShown(context: Context, isDebug: Boolean): Boolean? {
            return (context as? Activity)?.window?.attributes?.run {
                softInputMode
            }.run {
                if (this == null) {
                    return@run null
                } else {
                    if (isDebug) {

                        // Matching is by exact equality, so a mode combining a state and an adjust
                        // flag, such as STATE_VISIBLE with ADJUST_RESIZE, is logged as its raw
                        // number through else.
                        when (this) {
                            WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION -> {
                                "SOFT_INPUT_IS_FORWARD_NAVIGATION"
                            }

                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN -> {
                                "SOFT_INPUT_STATE_ALWAYS_HIDDEN"
                            }

                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE -> {
                                "SOFT_INPUT_STATE_ALWAYS_VISIBLE"
                            }

                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN -> {
                                "SOFT_INPUT_STATE_HIDDEN"
                            }

                            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED -> {
                                "SOFT_INPUT_STATE_UNCHANGED"
                            }

                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE -> {
                                "SOFT_INPUT_STATE_VISIBLE"
                            }

                            // Both constants are 0, so this branch matches only a mode of 0.
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED -> {
                                "SOFT_INPUT_STATE_UNSPECIFIED|SOFT_INPUT_ADJUST_UNSPECIFIED"
                            }

                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE -> {
                                "SOFT_INPUT_ADJUST_RESIZE"
                            }

                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN -> {
                                "SOFT_INPUT_ADJUST_PAN"
                            }

                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING -> {
                                "SOFT_INPUT_ADJUST_NOTHING"
                            }

                            else -> {
                                "$this"
                            }

                        }.run {
                            // Here name resolves to the enum entry's name, because the String
                            // receiver has no such property.
                            XLogger.i("inter_common2403071700", "$name -> $this")
                        }.run {
                            null
                        }
                    } else {
                        null
                    }
                }
            }
        }

    };

    /**
     * @param isDebug 是否为debug模式-用于调试输入法的显示与隐藏的状态
     * @return 输入法显示的结果,若为null表示无法判断结果
     */
    abstract fun isInputMethodShown(context: Context, isDebug: Boolean): Boolean?
}

/**
 * 检查输入法是否完整显示
 */
fun Context.isInputMethodShown(stepTracker: Boolean): Boolean {
    // Diagnostic logging of the enabled and default input methods; it does not change the result.
    if (stepTracker) {
        Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_INPUT_METHODS)
            ?.split(":")
            ?.mapNotNull {
                // Entries are package/class strings taken from the ':'-separated setting; a class
                // starting with '.' is relative to the package, so "com.a.kb/.Ime" becomes
                // ComponentName("com.a.kb", "com.a.kb.Ime"). Entries without exactly one '/' are
                // dropped.
                if (it.split("/").size == 2)
                    ComponentName(
                        it.split("/").first(),
                        if (it.split("/").last().startsWith(".")) {
                            "${it.split("/").first()}${it.split("/").last()}"
                        } else {
                            it.split("/").last()
                        }
                    )
                else
                    null
            }
            ?.sortedBy { it.toString() }
            ?.forEachIndexed { index, componentName ->
                XLogger.i(
                    "inter_common2403071700",
                    "isInputMethodShown#基于Settings.Secure.getString方案查询已安装输入法 -> $index|$componentName"
                )
            }

        // The default input method uses the same package/class parsing; a blank value or one
        // without exactly one '/' is not logged.
        Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            ?.takeIf { !it.isBlank() }
            ?.apply {
                if (split("/").size == 2) {
                    ComponentName(
                        split("/").first(),
                        if (split("/").last().startsWith(".")) {
                            "${split("/").first()}${split("/").last()}"
                        } else {
                            split("/").last()
                        }
                    ).run {
                        XLogger.i(
                            "inter_common2403071700",
                            "isInputMethodShown#已启用输入法 -> $this"
                        )
                    }
                }
            }
    }

    // Runs every strategy once with isDebug off, keyed by entry; an exception from any strategy
    // aborts the whole call.
    return InputMethodShowState.values().toList().associateWith {
        /** 统计每个方案的执行耗时，超过10毫秒时输出日志 */
        val startTime = System.currentTimeMillis()
        it.isInputMethodShown(this@isInputMethodShown, false).mutate { value ->
            Pair(System.currentTimeMillis() - startTime, value)
        }.run {
            // The elapsed milliseconds since the call started; only durations above 10 ms are
            // logged, and only with stepTracker.
            if (first > 10f) {
                if (stepTracker) {
                    XLogger.i(
                        "ext_common2403071700",
                        "${InputMethodShowState::class.java}#$it -> 执行耗时(毫秒):$first"
                    )
                }
            }
            // The timing is discarded; the map keeps only each strategy's answer.
            second
        }
    }.mutate { entrys ->
        if (stepTracker) {
            // Lists the strategies that could not decide, with the total number of strategies for
            // comparison.
            entrys.filterValues { value -> value == null }.keys.toList().apply {
                if (isNotEmpty()) {
                    XLogger.i(
                        "ext_common2403071700",
                        "${InputMethodShowState::class.java}#无效方案列表[总方案数:${InputMethodShowState.values().size}] -> $this"
                    )
                }
            }
        }

        /** 使用满足'唯一'条件的非空结果方案 */
        entrys.values.filterNotNull().distinct().singleOrNull()?.run {
            if (stepTracker) {
                XLogger.i(
                    "ext_common2403071700",
                    "${InputMethodShowState::class.java}使用满足’唯一‘条件的非空结果方案 -> [$this]"
                )
            }

            // Because answers are Boolean, this returns whenever at least one strategy answered
            // and no two answers disagree; the steps below see only cases with both true and false
            // present, or with no answer at all.
            return@mutate this
        }

        if (stepTracker) {
            // Logged only when answers disagree or are all null; each entry is invoked again with
            // isDebug true, so every strategy runs a second time, including any exception it
            // throws.
            XLogger.e(
                "ext_common2403071700",
                "${InputMethodShowState::class.java}#调试日志 -> ${
                    entrys.entries.map { "${it.key}:${it.value}|${it.key.isInputMethodShown(this, true)}" }
                }"
            )
        }

        /** 使用出现次数最多的非空结果方案 */
        entrys.values
            .map { it to 1 }
            .groupBy { it.first }
            .map { it.key to it.value.map { value -> value.second } }
            .filter { it.first != null }
            .associate { it.first!! to it.second.sum() }
            .run {
                // Counts each non-null answer and keeps the value with the highest count; a tie
                // leaves two keys and singleOrNull gives null. Example: true, true, false, null,
                // null counts true=2 and false=1 and returns true, while one true against one
                // false falls through to the error.
                mutate { groupEntry ->
                    groupEntry.values.maxOrNull()?.run {
                        groupEntry.filterValues { it == this }.keys.toList()
                    }
                }?.singleOrNull()
            }
            ?.run {
                if (stepTracker) {
                    XLogger.i(
                        "ext_common2403071700",
                        "${InputMethodShowState::class.java}使用出现次数最多的非空结果方案 -> [$this]"
                    )
                }

                return@mutate this
            }

        // Reached when every strategy returned null or true and false tie; the function then
        // throws IllegalStateException instead of returning a value.
        error(
            "${InputMethodShowState::class.java}基于以上方案全部无效" +
                    "|版本:1.0.5,路径:external_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git"
        )
    }
}
