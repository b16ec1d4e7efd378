/*
 * Adds a received SLAM mark to the fragment's rl_slam SlamLayout; addMark throws if the fragment
 * has no view at that moment.
 */
package com.cysavan.presentation.ui.fragment

import com.hileia.common.entity.proto.Sync
import com.cysavan.hileia.R
import com.cysavan.presentation.ui.widget.media.SlamLayout

/**
 * 向 SLAM 布局添加一个 2D 刺点
 */
class SlamMarkAdder(
    private val fragment: CallingVideoFragment,
    private val mark: Sync.CSync.SlamMarkNotify,
) {
    fun addMark() {
        fragment.view!!.findViewById<SlamLayout>(R.id.rl_slam)
            .addSlam2dMark(mark)
    }
}
