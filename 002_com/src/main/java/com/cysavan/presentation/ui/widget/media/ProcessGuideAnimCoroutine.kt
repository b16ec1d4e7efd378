package com.cysavan.presentation.ui.widget.media

/**
 * A private suspending wrapper that passes the given state on to layout.processGuideAnim.
 */
private suspend fun processGuideAnimCoroutine(layout: SlamLayout, state: Int) {
    layout.processGuideAnim(state)
}
