/*
 * Recording and paging command states, each with an Int code; DEFAULT_RECORD uses -1.
 */
package com.cysavan.presentation.entiry

enum class RecordCommandStatus(val value:Int) {
    DEFAULT_RECORD(-1),
    START_RECORD(0),
    STOP_RECORD(1),
    PAUSE_RECORD(2),
    CONTINUE_RECORD(3),
    MARK_RECORD(4),
    LAST_PAGE(5),
    NEXT_PAGE(6),
    SURE_CHOOSE(7)
}
