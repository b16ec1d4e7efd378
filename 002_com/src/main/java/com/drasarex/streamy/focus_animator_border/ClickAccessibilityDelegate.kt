package com.drasarex.streamy.focus_animator_border

import android.view.View
import android.view.View.AccessibilityDelegate
import android.view.accessibility.AccessibilityEvent

import com.drasarex.streamy.external_common.getRectInScreen
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

class ClickAccessibilityDelegate(
    private val clickInvoke: () -> Unit,
    private val originalDelegate: AccessibilityDelegate? = null
) : AccessibilityDelegate() {
  override fun sendAccessibilityEvent(host: View?, eventType: Int) {
    // Default dispatch runs first, so the event is still sent before the callback.
    super.sendAccessibilityEvent(host, eventType)
    // Only click events trigger the callback; other event types get just the default handling.
    when (eventType) {
      AccessibilityEvent.TYPE_VIEW_CLICKED -> {
        XLogger.i(tag = "inter_common2403071700", msg = "${toStringByVeracityClass()}#sendAccessibilityEvent -> $host|${host?.getRectInScreen()}")
        clickInvoke()
      }
    }
  }
}
