/*
 * Runs the making-call activity's enter animation by delegating to enterAnimation.
 */
package com.cysavan.presentation.ui.activity

internal fun MakingCallActivity.enterAnimationAfterInit() {
    enterAnimation()
}
