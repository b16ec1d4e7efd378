package com.cysavan.presentation.ui.widget

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * Adds, moves and removes as usual, but a changed item is redrawn in place: a volume level or a mic
 * icon does not make the row flicker.
 */
class MyItemAnimator : DefaultItemAnimator() {
    init {
        supportsChangeAnimations = false
    }
}
