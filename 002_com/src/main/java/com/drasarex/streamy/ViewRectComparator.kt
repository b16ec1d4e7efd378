/*
 * Orders views by their screen rectangles from getRectInScreen, so the upper-left one sorts first
 * and larger size breaks ties.
 */
package com.drasarex.streamy

import android.view.View
import com.drasarex.streamy.external_common.getRectInScreen

/**
 * 先比较top再比较left，最后比较宽高以大的为排前
 */
internal object ViewRectComparator : Comparator<View> {
    override fun compare(view1: View, view2: View): Int {

        val viewRect1 = view1.getRectInScreen()
        val viewRect2 = view2.getRectInScreen()

        var value1 = viewRect1.top
        var value2 = viewRect2.top
        var compared = value1.compareTo(value2)
        if (compared != 0) {
            return compared
        }
        value1 = viewRect1.left
        value2 = viewRect2.left
        compared = value1.compareTo(value2)
        if (compared != 0) {
            return compared
        }

        value1 = viewRect1.width()
        value2 = viewRect2.width()
        compared = value1.compareTo(value2)
        if (compared != 0) {
            // The sign is flipped so the wider view ranks earlier: widths 200 and 100 compare to
            // 1, returned as -1, which puts view1 first.
            return -compared
        }

        value1 = viewRect1.height()
        value2 = viewRect2.height()
        compared = value1.compareTo(value2)
        if (compared != 0) {
            return -compared
        }

        // Identical rectangles give 0, so a stable sort such as sortedWith keeps their input
        // order.
        return 0
    }
}
