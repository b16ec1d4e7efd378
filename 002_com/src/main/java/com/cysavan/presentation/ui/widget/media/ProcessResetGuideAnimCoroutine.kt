package com.cysavan.presentation.ui.widget.media

/**
 * A private suspending wrapper that calls layout.processResetGuideAnim.
 */
private suspend fun processResetGuideAnimCoroutine(layout: SlamLayout) {
    layout.processResetGuideAnim()
}
