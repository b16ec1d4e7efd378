/*
 * Wraps a view's accessibility delegate so that each click event reported through
 * sendAccessibilityEvent also runs a callback. Every other delegate method forwards unchanged to
 * base, which is either the wrapped delegate or a fresh default one, so the view's existing
 * accessibility behavior is kept. The callback runs only for TYPE_VIEW_CLICKED, and only after the
 * forwarded dispatch has finished.
 */
package com.drasarex.streamy.focus_animator_border

import android.os.Bundle
import android.view.View
import android.view.View.AccessibilityDelegate
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider

import com.drasarex.streamy.external_common.getRectInScreen
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

class ClickAccessibilityDelegate(
    private val clickInvoke: () -> Unit,
    private val originalDelegate: AccessibilityDelegate? = null
) : AccessibilityDelegate() {
  /**
   * The original delegate, or the default handling when there is none, serves every call.
   */
  private val base = originalDelegate ?: AccessibilityDelegate()

  /**
   * Each override passes its arguments and return value straight through, so wrapping changes
   * nothing but click handling.
   */
  override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) = base.sendAccessibilityEventUnchecked(host, event)
  override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) = base.dispatchPopulateAccessibilityEvent(host, event)
  override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) = base.onPopulateAccessibilityEvent(host, event)
  override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) = base.onInitializeAccessibilityEvent(host, event)
  override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) = base.onInitializeAccessibilityNodeInfo(host, info)
  override fun addExtraDataToAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo, extraDataKey: String, arguments: Bundle?) =
    base.addExtraDataToAccessibilityNodeInfo(host, info, extraDataKey, arguments)
  override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent) = base.onRequestSendAccessibilityEvent(host, child, event)
  override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProvider? = base.getAccessibilityNodeProvider(host)
  override fun performAccessibilityAction(host: View, action: Int, args: Bundle?) = base.performAccessibilityAction(host, action, args)

  override fun sendAccessibilityEvent(host: View?, eventType: Int) {
    // The original (or default) dispatch runs first, so the event is still sent before the callback.
    base.sendAccessibilityEvent(host, eventType)
    // Every other event type passes through with no extra work.
    when (eventType) {
      AccessibilityEvent.TYPE_VIEW_CLICKED -> {
        // The host may be null here, and both the host and its rect then print as "null".
        XLogger.i(tag = "inter_common2403071700", msg = "${toStringByVeracityClass()}#sendAccessibilityEvent -> $host|${host?.getRectInScreen()}")
        // The callback runs synchronously after the event has been sent, so any exception it
        // throws propagates out of sendAccessibilityEvent.
        clickInvoke()
      }
    }
  }
}
