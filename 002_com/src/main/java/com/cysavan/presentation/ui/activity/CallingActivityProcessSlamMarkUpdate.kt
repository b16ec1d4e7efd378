/*
 * Switches to the main thread because it touches views. A revoke notice removes that single 2D
 * mark from the rl_slam layout, and a null notice clears every 2D mark.
 */
package com.cysavan.presentation.ui.activity

import com.hileia.common.entity.proto.Sync
import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.media.SlamLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun processSlamMarkUpdateTask(notify: Sync.CSync.DrawRevokeNotify?, activity: CallingActivity) {
    withContext(Dispatchers.Main) {
        if (notify != null) {
            activity.findViewById<SlamLayout>(R.id.rl_slam).removeSlam2dMark(notify)
        } else {
            activity.findViewById<SlamLayout>(R.id.rl_slam).clearSlam2dMark()
        }
    }
}
