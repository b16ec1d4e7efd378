package com.drasarex.streamy

import android.view.View
import com.drasarex.streamy.external_common.getRectInScreen

/**
 * 先比较top再比较left，最后比较宽高以大的为排前
 */
internal object ViewRectComparator : Comparator<View> {
    /**
     * The smaller top sorts first, then the smaller left. On a tie the larger width sorts first,
     * then the larger height. Example: tops and lefts equal, widths 100 and 50, so the 100-wide
     * view sorts first.
     */
    override fun compare(outerView: View, comparedActivity: View): Int {

        val viewRect1 = outerView.getRectInScreen()
        val viewRect2 = comparedActivity.getRectInScreen()

        var rect1 = viewRect1.top
        var rect2 = viewRect2.top
        var compared = rect1.compareTo(rect2)
        if (compared != 0) {
            return compared
        }
        rect1 = viewRect1.left
        rect2 = viewRect2.left
        compared = rect1.compareTo(rect2)
        if (compared != 0) {
            return compared
        }

        rect1 = viewRect1.width()
        rect2 = viewRect2.width()
        compared = rect1.compareTo(rect2)
        if (compared != 0) {
            return -compared
        }

        rect1 = viewRect1.height()
        rect2 = viewRect2.height()
        compared = rect1.compareTo(rect2)
        if (compared != 0) {
            return -compared
        }

        return 0
    }
}
