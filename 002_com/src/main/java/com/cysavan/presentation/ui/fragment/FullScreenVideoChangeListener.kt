/*
 * Rebuilds the enterFullScreen commands each time the grid's video list changes.
 */
package com.cysavan.presentation.ui.fragment

import com.drasarex.command.collector.LifecycleCommand
import com.cysavan.hileiaps.utils.ExtUtils
import com.cysavan.presentation.ui.adapter.GridVideoAdapter

class FullScreenVideoChangeListener(
    private val lifecycleCommand: LifecycleCommand,
    private val fragment: CallingVideoFragment,
) : GridVideoAdapter.VideoChangeListener {
    /**
     * Old commands are always cleared. With 3 users it registers enterFullScreen:1 to :3, each
     * labelled with a fixed prefix plus ExtUtils.convertNumber(i); 0 or 1 user leaves none
     * registered and skips registerComplete.
     */
    override fun onChange() {
        lifecycleCommand.clear()
        val itemSize = fragment.gridVideoAdapter.getUserInfoList().size
        if (itemSize > 1) {
            for (i in 1..itemSize) {
                lifecycleCommand.register(
                    "enterFullScreen:$i",
                    fragment,
                    "全屏窗口" + ExtUtils.convertNumber(i)
                )
            }
            lifecycleCommand.registerComplete()
        }
    }
}
