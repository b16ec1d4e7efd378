package com.drasarex.command.collector.windowchange

import android.app.Application
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.Window
import com.drasarex.streamy.external_common_jdk.fetchChildElements
import com.drasarex.streamy.external_common_jdk.getFieldValueByReflect
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.log.XLogger
import java.lang.ref.WeakReference

/*
 * 反射获取WindowManagerGlobal # mViews 中的所有窗口根View
 */
@Throws
internal fun reflectWindowManagerGlobalViews(): ArrayList<View> {
    // Throws ClassNotFoundException or NoSuchMethodException when the hidden class or member is
    // absent; callers must handle the failure.
    val windowManagerGlobalCls = Class.forName("android.view.WindowManagerGlobal")
    val getWindowManagerGlobalMtd = windowManagerGlobalCls.getDeclaredMethod("getInstance").apply {
        isAccessible = true
    }
    // For a static method the receiver argument is ignored.
    val windowManagerGlobalInstance = getWindowManagerGlobalMtd.invoke(windowManagerGlobalCls)
    val mViewsFld = windowManagerGlobalCls.getDeclaredField("mViews").apply {
        isAccessible = true
    }
    // A null field or a non-ArrayList value ends in a NullPointerException here.
    return (mViewsFld.get(windowManagerGlobalInstance)!! as? ArrayList<View>)!!
}

/*
 * 获取给定view关联的ContextImpl
 */
internal fun View.getOriginalContextImpls(useDebug: Boolean): List<Context> {
    val relationContextArr = when {
        // The view type is matched by its toString prefix; a subclass with another class name
        // falls to the else branch.
        this.toString().startsWith("DecorView@") -> {
            // The view context and the window context can differ, so both are expanded.
            arrayListOf<Context?>(
                this.context,
                (this.getFieldValueByReflect("mWindow", false) as Window?)?.context,
            )
        }

        this.toString()
            .startsWith("android.widget.PopupWindow\$PopupDecorView{") -> {
            arrayListOf<Context>(
                this.context
            )
        }

        else -> {
            XLogger.e(
                "collector2403071700",
                "getOriginalContextImpls unknown view type:${this}"
            )
            arrayListOf<Context>(this.context)
        }
    }
    // Null contexts are dropped, and each starting context keeps its own list so the debug log can
    // show them by index.
    val planContxtLss = relationContextArr.asSequence().filterNotNull()
        .map { it.findRelationContextsByDepthSearch(useDebug) }.toList()
    planContxtLss.forEachIndexed { index, planContxtList ->
        if (useDebug) XLogger.i(
            "collector2403071700",
            "[${ReflectWindowsChangeObserver::class.java.simpleName}]WindowRootView[${this}]在方案[${index}]下解析的关联Context列表:${planContxtList.map { it.toString() }}"
        )
    }
    // Only ContextImpl instances are kept. Duplicates across lists are not removed.
    return planContxtLss.flatten()
        .filter { it.toString().startsWith("android.app.ContextImpl@") }
        .toList()
    /*-----------解析ContextImpl完毕-----------*/
}

/*
 * 深度优先遍历:遍历Context关联的所有Context
 */
private fun Context.findRelationContextsByDepthSearch(useDebug: Boolean): List<Context> {
    // The set collapses a child reached from more than one path into one entry.
    val relationContexts = hashSetOf<Context>()
    this.fetchChildElements { _, childContext: Context ->
        relationContexts.add(childContext)
        childContext.mutate {
            val _relationContexts = hashSetOf<Context>()
            // The activity is held weakly and may already be cleared; listOfNotNull drops it then.
            if (it.toString().startsWith("com.android.internal.policy.DecorContext@")) {
                _relationContexts.addAll(
                    listOfNotNull(
                        (it.getFieldValueByReflect(
                            "mPhoneWindow",
                            false
                        ) as Window?)?.context,
                        (it.getFieldValueByReflect(
                            "mActivityContext",
                            false
                        ) as WeakReference<Context>?)?.get()
                    )
                )
            }
            _relationContexts.addAll(
                listOfNotNull(
                    (it as? Application)?.baseContext
                )
            )
            _relationContexts.addAll(
                listOfNotNull(
                    (it as? ContextThemeWrapper)?.baseContext
                )
            )
            // The androidx wrapper does not extend the android.view one, so it needs its own cast.
            _relationContexts.addAll(
                listOfNotNull(
                    (it as? androidx.appcompat.view.ContextThemeWrapper)?.baseContext
                )
            )
            if (it.toString().startsWith("android.app.ContextImpl@")) {
                _relationContexts.addAll(listOf())
            }
            _relationContexts
        }.toList().takeIf { it.isNotEmpty() }?.mutate { contexts ->
            if (useDebug) XLogger.i(
                "collector2403071700",
                "[${ReflectWindowsChangeObserver::class.java.simpleName}]${childContext}内部关联Context集合 -> ${
                    contexts.map {
                        it.toString()
                    }
                }"
            )
            contexts
        }
    }
    return relationContexts.toList()
}
