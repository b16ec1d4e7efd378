/*
 * Orders users with open video first. The arguments are swapped, so comparing a with video open
 * against b without it gives -1.
 */
package com.cysavan.presentation.ui.fragment

import com.hileia.common.entity.proto.EntityOuterClass.Entity.ChannelUserStateInfo

import java.util.Comparator

class VideoOpenComparator : Comparator<ChannelUserStateInfo> {
    override fun compare(a: ChannelUserStateInfo, b: ChannelUserStateInfo): Int = compareValues(
        b.isVideoOpen,
        a.isVideoOpen
    )

}
