/*
 * Asks the current call session, if there is one, to zoom a user's view by an integer ratio. The
 * session's result code is written into a caller-supplied IntRef.
 */
package com.cysavan.presentation.ui.viewmodel

import com.hileia.common.enginer.LeiaBoxEngine
import com.cysavan.hileia.R
import com.cysavan.publiclib.entity.media.ActionResult
import com.cysavan.publiclib.livedatabus.LiveDataBus
import com.cysavan.publiclib.utils.LeiaBoxUtils
import kotlin.jvm.internal.Ref

internal fun zoomBlock(res: Ref.IntRef, userId: String, ratio: Int) {
    // With no active call session, res keeps whatever value the caller set before the call.
    LeiaBoxEngine.getInstance().callManager().curCallSession?.let {
        res.element = it.zoom(userId, ratio)
        // A non-zero result means the zoom request failed
        if (res.element != 0) {
            // Failures are reported as a ZOOM ActionResult carrying a localized message on
            // "channel_operation_result".
            val actionResult = ActionResult()
            actionResult.type = ActionResult.ACTION_TYPE.ZOOM
            actionResult.description =
                LeiaBoxUtils.getContext().getString(R.string.label_zoom_operation_failed)
            LiveDataBus.get("channel_operation_result")
                .postValue(actionResult)
        }
    }
}
