/*
 * Updates the SLAM layout's 2D marks on the main dispatcher: a revoke notice removes the mark for
 * that notice, while a null notice clears all 2D marks.
 */
package com.cysavan.presentation.ui.activity

import com.hileia.common.entity.proto.Sync
import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.media.SlamLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CallingActivity.processSlamMarkUpdate(drawRevokeNotify: Sync.CSync.DrawRevokeNotify?) {
    // The view is looked up and changed on Main, so callers may suspend here from any dispatcher.
    withContext(Dispatchers.Main) {
        if (drawRevokeNotify != null) {
            findViewById<SlamLayout>(R.id.rl_slam).removeSlam2dMark(drawRevokeNotify)
        } else {
            findViewById<SlamLayout>(R.id.rl_slam).clearSlam2dMark()
        }
    }

}
