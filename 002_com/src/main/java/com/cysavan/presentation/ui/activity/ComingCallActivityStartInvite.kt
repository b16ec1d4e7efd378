/*
 * Begins the incoming-call invite by either auto-answering or ringing.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS

internal fun ComingCallActivity.startInvite() {
    // Auto-answer happens only when the SDK flag is on and the conference value is exactly "1".
    if (HiLeiaPS.SDKConfig.autoAnswerEnabled && HiLeiaPS.conferenceConfig.currentConference.autoAnswer == "1") {
        enterAutoAnimation()
    } else {
        playRingAndVibrate(true)
        updateCallHint(R.string.voip_video_call_inviting)
        enterAnimation()
    }
}
