/*
 * Walks every class name in the dex file at apkPath, passes each name to the caller's filter, and
 * collects whatever it returns, nulls included. Each scan clears the list first and returns that
 * same list, so a later scan also empties the list an earlier caller holds.
 */
package com.drasarex.command.collector.helper

import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import dalvik.system.DexFile

class ClassScaner(private val apkPath: String) {

    private val classes: MutableList<Class<*>?> = mutableListOf()

    fun interface ClassFilter {
        fun convert(clzName: String): Class<*>?
    }

    fun scan(classFilter: ClassFilter): List<Class<*>?> {
        classes.clear()
        val dexFile = DexFile(apkPath)
        val entries = dexFile.entries()
        while (entries.hasMoreElements()) {
            entries.nextElement()?.let { className ->
                runCatching {
                    classes.add(classFilter.convert(className))
                }.getOrElse {
                    XLogger.e(
                        "collector2403071700",
                        "${this.toStringByVeracityClass()} -> ${it.message}|版本:1.0.5,路径:external_command_collector_base,提交记录:4b18f0e,分支:beta,仓库:git@git.repo.example:dev.user/StreamyDevKits.git"
                    )
                }
            }
        }
        dexFile.close()
        return classes
    }
}
