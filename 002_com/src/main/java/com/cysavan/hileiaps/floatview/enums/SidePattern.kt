package com.cysavan.hileiaps.floatview.enums

/**
 * Where a floating window sits: RESULT_SIDE keeps it at a side of the screen, vertically centred.
 */
enum class SidePattern {
    RESULT_SIDE,
}
