package com.drasarex.streamy

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.log.XLogger

/**
 * 检查输入法是否完整显示
 */
fun Context.isInputMethodShown(stepTracker: Boolean): Boolean {
    // The settings lookups below only write logs; the return value comes from the strategies
    // further down.
    if (stepTracker) {
        Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_INPUT_METHODS)
            ?.split(":")
            ?.mapNotNull {
                // Entries have the form "package/class". A class starting with "." is relative to
                // the package, so "com.a/.Ime" becomes "com.a.Ime". Entries without exactly one
                // "/" are dropped.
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

    return InputMethodShowState.values().toList().associateWith {
        /** 统计每个方案的执行耗时，超过10毫秒时输出日志 */
        val startTime = System.currentTimeMillis()
        // Pairs the elapsed milliseconds (first) with the strategy's result (second). A null
        // result marks that strategy as invalid.
        it.isInputMethodShown(this@isInputMethodShown, false).mutate { value ->
            Pair(System.currentTimeMillis() - startTime, value)
        }.run {
            // Slow strategies are logged only when tracking is on.
            if (first > 10f) {
                if (stepTracker) {
                    XLogger.i(
                        "ext_common2403071700",
                        "${InputMethodShowState::class.java}#$it -> 执行耗时(毫秒):$first"
                    )
                }
            }
            second
        }
    }.mutate { entrys ->
        if (stepTracker) {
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
            // This path is reached only when every non-null result agrees. If they disagree, or
            // all are null, the code falls through to the vote below.
            if (stepTracker) {
                XLogger.i(
                    "ext_common2403071700",
                    "${InputMethodShowState::class.java}使用满足’唯一‘条件的非空结果方案 -> [$this]"
                )
            }

            return@mutate this
        }

        if (stepTracker) {
            // Building this log runs every strategy a second time, this time with tracking
            // enabled.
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
                // Majority vote. For example, results [true, true, false, null] count to {true:2,
                // false:1}, so the answer is true. A tie leaves more than one key, so singleOrNull
                // gives null and the code falls through to the error.
                mutate { groupEntry ->
                    groupEntry.values.max()?.run {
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

        // Throws IllegalStateException when every result is null or the vote is tied.
        error(
            "${InputMethodShowState::class.java}基于以上方案全部无效" +
                    "|版本:1.0.5,路径:external_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git"
        )
    }
}
