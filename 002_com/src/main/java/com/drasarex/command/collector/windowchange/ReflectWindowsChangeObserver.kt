package com.drasarex.command.collector.windowchange

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.drasarex.streamy.DynamicDebug
import com.drasarex.streamy.external_common.listOrderedChildViews
import com.drasarex.streamy.external_common_jdk.fetchChildElements
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

import java.util.WeakHashMap
import java.util.function.Predicate

/**
 * Observes window add/remove by replacing WindowManagerGlobal#mViews with a list that calls every
 * registered listener on each mutation.
 */
class ReflectWindowsChangeObserver : IWindowChangeObserver {

    private val dynamicDebug by DynamicDebug()

    private val windowChangeListeners = mutableListOf<WindowChangeListener>()

    private val weakWindowRootViewWithinContextMap = WeakHashMap<View, MutableList<Context>>()

    /**
     * Declared after windowChangeListeners so that list already exists when this lambda first runs
     * during init.
     */
    private val observerArrayList = ObservableArrayList<View> {
        windowChangeListeners.forEach {
            it.onChange()
        }
    }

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
        // If mViews is null or not an ArrayList, the replacement starts empty and only sees
        // windows added afterwards.
        mViews?.let {
            observerArrayList.addAll(mViews)
        }
        // Must come after addAll: the window manager then mutates this list, and every later add
        // or remove reaches the listeners.
        mViewsField.set(mInstance, observerArrayList)
    }

    override fun register(windowChangeListener: WindowChangeListener) {
        val tag = "collector2403071700"
        XLogger.i(tag, this.toStringByVeracityClass() + " -> register")
        windowChangeListeners.add(windowChangeListener)
        // Called once straight away so a new listener reacts to the windows already present, not
        // only to later changes.
        windowChangeListener.onChange()
    }

    override fun removeRegister(windowChangeListener: WindowChangeListener) {
        windowChangeListeners.remove(windowChangeListener)
    }

    /**
     * Returns the last other root, in map iteration order, that is still attached, shares a
     * context with the target and has a clickable descendant; otherwise the target itself if it
     * matched, else null.
     */
    override fun getBestMatchedForegroundView(targetWindowRootView: View): View? {
        val tag = "collector2403071700"
        val pairs =
            weakWindowRootViewWithinContextMap.entries.filter { (windowRootView, _) ->
                val mViews = reflectWindowManagerGlobalViews()
                // Logs when mViews no longer holds the list installed in init, since changes then
                // stop notifying the listeners.
                if (mViews !is ObservableArrayList<*>) {
                    XLogger.e(tag, "Duplicate function to reflect WindowManagerGlobal#mViews")
                }
                mViews.contains(windowRootView)
            }.filter { (_, contexts) ->
                weakWindowRootViewWithinContextMap[targetWindowRootView]?.intersect(contexts.toSet())?.isNotEmpty() ?: false
            }
        val windowRootViews = pairs.map { it.key }

        val view = windowRootViews.filter {
            it != targetWindowRootView
        }.lastOrNull {
            var isExistClickableChildView = false
            fetchChildElements(it) { _, child ->
                if (child.isClickable) {
                    XLogger.i(tag, "[${targetWindowRootView}]存在Clickable属性的子View -> $child")
                    isExistClickableChildView = true
                }
                // Returning null once a clickable child is found stops queuing further children
                // from this branch.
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

        return view
    }

    /**
     * Inner so it can read dynamicDebug; each override notifies after the super call, even when
     * nothing changed, such as a remove that returns false.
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
            val removeAt = super.removeAt(index)
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#removeAt(index: Int) -> $index")
            }
            notifyDataChange.invoke()
            return removeAt
        }

        override fun removeIf(filter: Predicate<in T>): Boolean {
            val tag = "collector2403071700"
            val removeIf = super.removeIf(filter)
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#removeIf(filter: Predicate<in T>)")
            }
            notifyDataChange.invoke()
            return removeIf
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
            val set = super.set(index, element)
            if (dynamicDebug) {
                XLogger.i(tag, this.toStringByVeracityClass() + "#set(index: Int, element: T) -> $index|$element")
            }
            notifyDataChange.invoke()
            return set
        }
    }
}
