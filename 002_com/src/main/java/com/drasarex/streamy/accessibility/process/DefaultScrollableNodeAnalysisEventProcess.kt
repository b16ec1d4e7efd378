package com.drasarex.streamy.accessibility.process

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityWindowInfo

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import java.util.concurrent.atomic.AtomicReference

/**
 * Keeps the most recently rendered scrollable nodes and relays page-turn setting changes to them.
 */
abstract class DefaultScrollableNodeAnalysisEventProcess(
    context: Context,
    listAccessibilityRootWindowInfos: () -> List<AccessibilityWindowInfo>
) :
    AbsScrollableNodeAnalysisEventProcess<DefaultScrollableNodeAnalysisEventProcess.DefalultScrollableAnalysisNodeInfo>(
        context,
        listAccessibilityRootWindowInfos,
    ) {
    inner class DefalultScrollableAnalysisNodeInfo(
        node: AccessibilityNodeInfoCompat,
        parent: DefalultScrollableAnalysisNodeInfo?,
        isTrackProcess: Boolean = true
    ) : AbsScrollableAnalysisNodeInfo<DefalultScrollableAnalysisNodeInfo>(node, parent, isTrackProcess) {
        override fun createChildNodeInfoBy(
            node: AccessibilityNodeInfoCompat,
            parentNode: DefalultScrollableAnalysisNodeInfo
        ): DefalultScrollableAnalysisNodeInfo? {
            // Children are built by the same factory as roots, so the whole tree shares one node
            // type and debug flag.
            return createPotentialableNodeInfoBy(node, parentNode)
        }
    }

    override fun createPotentialableNodeInfoBy(
        node: AccessibilityNodeInfoCompat,
        parentNode: DefalultScrollableAnalysisNodeInfo?
    ): DefalultScrollableAnalysisNodeInfo? {
        // isTrackProcess follows useDebug(), so tracking is on only while debugging.
        return DefalultScrollableAnalysisNodeInfo(node, parentNode, useDebug())
    }

    /**
     * Written by notifyRenderPotentialNode and read on the main looper by the observers. It stays
     * null until the first render, so earlier changes do nothing.
     */
    private val cacheNodes by lazy { AtomicReference<List<DefalultScrollableAnalysisNodeInfo>>()  }
    private val pageTurnObservers = mutableListOf<ContentObserver>()
    init {
        // Page turns are triggered by changes to these Settings.Global URIs
        context.contentResolver.registerContentObserver(Settings.
            Global.getUriFor("${context.packageName}/performPageForward"),
            true, object : ContentObserver(Handler(Looper.getMainLooper())){
                override fun onChange(selfChange: Boolean) {
                    super.onChange(selfChange)
                    cacheNodes.get()?.forEach {
                        it.performPageForward()
                    }
                }
            }.also { pageTurnObservers.add(it) })
        context.contentResolver.registerContentObserver(Settings.
            Global.getUriFor("${context.packageName}/performPageBackward"),
            true, object : ContentObserver(Handler(Looper.getMainLooper())){
                override fun onChange(selfChange: Boolean) {
                    super.onChange(selfChange)
                    cacheNodes.get()?.forEach {
                        it.performPageBackward()
                    }
                }
            }.also { pageTurnObservers.add(it) })
    }

    override fun onDestroy() {
        super.onDestroy()
        pageTurnObservers.forEach { context.contentResolver.unregisterContentObserver(it) }
    }
    override fun notifyRenderPotentialNode(nodes: List<DefalultScrollableAnalysisNodeInfo>) {
        // Replaces the whole list, so page turns reach only the latest render's nodes.
        cacheNodes.set(nodes)
    }
}
