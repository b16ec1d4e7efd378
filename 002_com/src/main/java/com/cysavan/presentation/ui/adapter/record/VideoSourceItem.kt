package com.cysavan.presentation.ui.adapter.record

/**
 * A choice of a paged list (a recording category, a text tag): its text and whether it is chosen.
 */
class VideoSourceItem(var info: String, var inChoose: Boolean = false) {
    /**
     * The recording screen's name for [inChoose].
     */
    var selected: Boolean
        get() = inChoose
        set(value) {
            inChoose = value
        }
}
