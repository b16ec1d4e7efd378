/*
 * Replaces the process-wide WindowManagerGlobal#mViews list, through reflection, with an ArrayList
 * subclass that calls every registered listener after each mutation. It can also pick, for a given
 * window root view, another attached root view that shares a ContextImpl with it. Each root view
 * from mViews is resolved to ContextImpls: candidate contexts are taken from the view, unwrapped
 * by a depth search and filtered by their toString prefix. The results are cached in a weak map,
 * and candidates are compared by set intersection. The list swap happens in the constructor, so
 * listeners only hear about changes made after an instance exists.
 */
package com.drasarex.command.collector.windowchange

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.drasarex.command.collector.windowchange.IWindowChangeObserver.WindowChangeListener
import com.drasarex.streamy.DynamicDebug
import com.drasarex.streamy.external_common.listOrderedChildViews
import com.drasarex.streamy.external_common_jdk.fetchChildElements
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

import java.util.WeakHashMap
import java.util.function.Predicate
import android.app.Application
import android.view.ContextThemeWrapper
import android.view.Window
import com.drasarex.streamy.external_common_jdk.getFieldValueByReflect
import com.drasarex.streamy.external_common_jdk.mutate
import java.lang.ref.WeakReference

class ReflectWindowsChangeObserver : IWindowChangeObserver {

    /**
     * Delegated flag that gates the verbose logs in the list overrides and is passed on as
     * useDebug to the context resolution helpers.
     */
    private val dynamicDebug by DynamicDebug()

    /**
     * Listeners are called in registration order, with no duplicate check, so one listener
     * registered twice gets two onChange calls per mutation.
     */
    private val windowChangeListeners = mutableListOf<WindowChangeListener>()

    /**
     * Keyed weakly by root view so entries can vanish once a view is collected; each value is
     * computed once by getOrPut and never refreshed afterwards.
     */
    private val weakWindowRootViewWithinContextMap = WeakHashMap<View, MutableList<Context>>()

    /**
     * The callback ignores which mutation ran, so addAll of three views fires each listener once,
     * not three times.
     */
    private val observerArrayList = ObservableArrayList<View> {
        windowChangeListeners.forEach {
            it.onChange()
        }
    }

    /**
     * Existing views are copied into the observable list before the field is set, so windows
     * already attached stay visible. If mViews is not an ArrayList, nothing is copied but the
     * field is still replaced. A missing class, method or field throws from the constructor.
     */
    init {
        // Swap WindowManagerGlobal#mViews for an observable list so window changes notify the listeners
        val clzWindowManagerGlobal =
            Class.forName("android.view.WindowManagerGlobal")
        val mGetInstanceMethod = clzWindowManagerGlobal.getDeclaredMethod("getInstance")
        mGetInstanceMethod.isAccessible = true
        // getInstance is static, so the receiver passed to invoke is ignored.
        val mInstance = mGetInstanceMethod.invoke(clzWindowManagerGlobal)
        val mViewsField = clzWindowManagerGlobal.getDeclaredField("mViews")
        mViewsField.isAccessible = true
        val mViews = mViewsField.get(mInstance) as? ArrayList<View>
        mViews?.let {
            observerArrayList.addAll(mViews)
        }
        // A second instance would read the first one's list, copy it and replace it. After that,
        // only the latest instance's listeners are notified.
        mViewsField.set(mInstance, observerArrayList)
    }

    override fun register(windowChangeListener: WindowChangeListener) {
        val tag = "collector2403071700"
        XLogger.i(tag, this.toStringByVeracityClass() + " -> register")
        windowChangeListeners.add(windowChangeListener)
        // Calling onChange at once lets a new listener act on the current windows without waiting
        // for the next mutation.
        windowChangeListener.onChange()
    }

    override fun removeRegister(windowChangeListener: WindowChangeListener) {
        windowChangeListeners.remove(windowChangeListener)
    }

    /**
     * Returns the last attached root view other than the target that shares a ContextImpl with the
     * target and has a clickable descendant. Otherwise it returns the target itself if it
     * qualifies, or null.
     */
    override fun getBestMatchedForegroundView(targetWindowRootView: View): View? {
        val tag = "collector2403071700"
        // Fills the cache for every currently attached root view. The target gets an entry only if
        // it is in mViews at this point.
        reflectWindowManagerGlobalViews().forEach { weakWindowRootViewWithinContextMap.getOrPut(it) { it.getOriginalContextImpls(dynamicDebug).toMutableList() } }
        val pairs =
            weakWindowRootViewWithinContextMap.entries.filter { (windowRootView, _) ->
                val mViews = reflectWindowManagerGlobalViews()
                // Fires when the field no longer holds this class's list, which happens once
                // another instance has replaced it.
                if (mViews !is ObservableArrayList<*>) {
                    XLogger.e(tag, "Duplicate function to reflect WindowManagerGlobal#mViews")
                }
                mViews.contains(windowRootView)
            }.filter { (_, contexts) ->
                weakWindowRootViewWithinContextMap[targetWindowRootView]?.intersect(contexts.toSet())?.isNotEmpty() ?: false
            }
        val windowRootViews = pairs.map { it.key }

        // Example: mViews is [A, B, C], the target is B, and A and C share a ContextImpl with B.
        // lastOrNull checks C first; if only A has a clickable child, A is returned. If neither
        // has one, singleOrNull falls back to B.
        return windowRootViews.filter {
            it != targetWindowRootView
        }.lastOrNull {
            var isExistClickableChildView = false
            // Once a clickable child sets the flag, the lambda returns null instead of the group's
            // children, including for that clickable child itself.
            it.fetchChildElements { _, child ->
                if (child.isClickable) {
                    XLogger.i(tag, "[${targetWindowRootView}]存在Clickable属性的子View -> $child")
                    isExistClickableChildView = true
                }
                if(isExistClickableChildView.not()) {
                    (child as? ViewGroup)?.listOrderedChildViews()
                } else {
                    null
                }
            }
            if(isExistClickableChildView.not()) {
                XLogger.i(tag, "[${targetWindowRootView}]不存在Clickable属性的子View，因此忽略windowRootView")
            }
            isExistClickableChildView
        } ?: windowRootViews.singleOrNull {
            it == targetWindowRootView
        }
    }

    /**
     * Inner so the overrides can read dynamicDebug. Each override runs super first, then logs,
     * then notifies, so listeners always see the already updated list.
     */
    private inner class ObservableArrayList<T>(
        private val notifyDataChange: () -> Unit
    ) : ArrayList<T>() {

        override fun add(element: T): Boolean {
            val tag = "collector2403071700"
            val result = super.add(element)
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#add(element: T) -> $element")
            }
            notifyDataChange.invoke()
            return result
        }

        override fun add(index: Int, element: T) {
            val tag = "collector2403071700"
            super.add(index, element)
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#add(index: Int, element: T) -> $index|$element")
            }
            notifyDataChange.invoke()
        }

        override fun addAll(elements: Collection<T>): Boolean {
            val tag = "collector2403071700"
            val result = super.addAll(elements)
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#addAll(elements: Collection<T>) -> ${elements.size}")
            }
            notifyDataChange.invoke()
            return result
        }

        override fun addAll(index: Int, elements: Collection<T>): Boolean {
            val tag = "collector2403071700"
            val result = super.addAll(index, elements)
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#addAll(index: Int, elements: Collection<T>) -> $index|${elements.size}")
            }
            notifyDataChange.invoke()
            return result
        }

        override fun clear() {
            val tag = "collector2403071700"
            super.clear()
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#clear()")
            }
            notifyDataChange.invoke()
        }

        /**
         * Listeners are notified even when the element was absent and the result is false.
         */
        override fun remove(element: T): Boolean {
            val tag = "collector2403071700"
            val result = super.remove(element)
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#remove(element: T) -> $element")
            }
            notifyDataChange.invoke()
            return result
        }

        override fun removeAll(elements: Collection<T>): Boolean {
            val tag = "collector2403071700"
            val result = super.removeAll(elements)
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#removeAll(elements: Collection<T>) -> ${elements.size}")
            }
            notifyDataChange.invoke()
            return result
        }

        override fun removeAt(index: Int): T {
            val tag = "collector2403071700"
            val result = super.removeAt(index)
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#removeAt(index: Int) -> $index")
            }
            notifyDataChange.invoke()
            return result
        }

        /**
         * Notifies even when no element matched the filter.
         */
        override fun removeIf(filter: Predicate<in T>): Boolean {
            val tag = "collector2403071700"
            val result = super.removeIf(filter)
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#removeIf(filter: Predicate<in T>)")
            }
            notifyDataChange.invoke()
            return result
        }

        override fun removeRange(fromIndex: Int, toIndex: Int) {
            val tag = "collector2403071700"
            super.removeRange(fromIndex, toIndex)
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#removeRange(fromIndex: Int, toIndex: Int) -> $fromIndex|$toIndex")
            }
            notifyDataChange.invoke()
        }

        override fun set(index: Int, element: T): T {
            val tag = "collector2403071700"
            val result = super.set(index, element)
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#set(index: Int, element: T) -> $index|$element")
            }
            notifyDataChange.invoke()
            return result
        }
    }
}


/*
 * 反射获取WindowManagerGlobal # mViews 中的所有窗口根View
 */
@Throws
internal fun reflectWindowManagerGlobalViews(): ArrayList<View> {
    // Reads the field afresh on each call. Once an observer exists, this returns its observable
    // list rather than a copy.
    val windowManagerGlobalCls = Class.forName("android.view.WindowManagerGlobal")
    val getWindowManagerGlobalMtd = windowManagerGlobalCls.getDeclaredMethod("getInstance").apply {
        isAccessible = true
    }
    val windowManagerGlobalInstance = getWindowManagerGlobalMtd.invoke(windowManagerGlobalCls)
    val mViewsFld = windowManagerGlobalCls.getDeclaredField("mViews").apply {
        isAccessible = true
    }
    // Throws NullPointerException if the field is null or holds something other than an ArrayList.
    return (mViewsFld.get(windowManagerGlobalInstance)!! as? ArrayList<View>)!!
}

/*
 * 获取给定view关联的ContextImpl
 */
internal fun View.getOriginalContextImpls(useDebug: Boolean): List<Context> {
    // Candidate contexts are chosen by the view's toString prefix. A DecorView adds its window's
    // context, read through the reflected mWindow field. Any other view type is logged and falls
    // back to its own context.
    val relationContextArr = when {
        this.toString().startsWith("DecorView@") -> {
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
    // Null candidates, such as an unreadable mWindow, are dropped. Each remaining candidate is
    // expanded by the depth search and logged with its candidate index.
    val contextLists = relationContextArr.asSequence().filterNotNull()
        .map { it.findRelationContextsByDepthSearch(useDebug) }.toList()
    contextLists.forEachIndexed { index, contextList ->
        if (useDebug) XLogger.i(
            "collector2403071700",
            "[${ReflectWindowsChangeObserver::class.java.simpleName}]WindowRootView[${this}]在方案[${index}]下解析的关联Context列表:${contextList.map { it.toString() }}"
        )
    }
    // Only contexts whose toString starts with the ContextImpl prefix are kept. Duplicates across
    // candidates remain, but the caller's toSet intersection is unaffected by them.
    return contextLists.flatten()
        .filter { it.toString().startsWith("android.app.ContextImpl@") }
        .toList()
    /*-----------解析ContextImpl完毕-----------*/
}

/*
 * 深度优先遍历:遍历Context关联的所有Context
 */
private fun Context.findRelationContextsByDepthSearch(useDebug: Boolean): List<Context> {
    // The hash set keeps each context reached during the traversal only once.
    val relationContexts = hashSetOf<Context>()
    // Every child handed to the lambda is recorded. The lambda's result is the list of contexts
    // linked to that child, or null when it has none.
    this.fetchChildElements { _, childContext: Context ->
        relationContexts.add(childContext)
        childContext.mutate {
            val childRelationContexts = hashSetOf<Context>()
            // DecorContext is matched by toString prefix and read through reflection.
            // mActivityContext is a WeakReference whose get may return null, which listOfNotNull
            // drops.
            if (it.toString().startsWith("com.android.internal.policy.DecorContext@")) {
                childRelationContexts.addAll(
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
            // An Application is unwrapped to its baseContext.
            childRelationContexts.addAll(
                listOfNotNull(
                    (it as? Application)?.baseContext
                )
            )
            childRelationContexts.addAll(
                listOfNotNull(
                    (it as? ContextThemeWrapper)?.baseContext
                )
            )
            // The AppCompat ContextThemeWrapper is a separate class from the platform one, so both
            // casts are tried.
            childRelationContexts.addAll(
                listOfNotNull(
                    (it as? androidx.appcompat.view.ContextThemeWrapper)?.baseContext
                )
            )
            if (it.toString().startsWith("android.app.ContextImpl@")) {
                childRelationContexts.addAll(listOf())
            }
            childRelationContexts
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
    // The order follows HashSet iteration, not discovery order.
    return relationContexts.toList()
}
