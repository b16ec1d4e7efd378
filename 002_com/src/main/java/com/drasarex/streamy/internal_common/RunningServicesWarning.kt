/*
 * Passes a running-service count through unchanged, writing an info log line first when the count
 * is above zero.
 */
package com.drasarex.streamy.internal_common

import com.drasarex.streamy.log.XLogger

internal val runningServicesWarning: (runningServices: Int) -> Int = { runningServices ->

    if (runningServices > 0) {
        XLogger.i(
            "inter_common2403071700",
            "Activity.getTotalRunningServices RunningServices预警:$runningServices"
        )
    }
    runningServices
}
