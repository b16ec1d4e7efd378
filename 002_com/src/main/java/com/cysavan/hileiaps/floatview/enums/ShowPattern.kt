package com.cysavan.hileiaps.floatview.enums

/**
 * When a floating window shows: BACKGROUND floats above other apps while this one is in the background.
 */
enum class ShowPattern {
    BACKGROUND,
}
