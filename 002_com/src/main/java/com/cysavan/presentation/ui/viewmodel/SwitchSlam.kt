/*
 * Suspends the caller while switchSlamOnIo runs with the same arguments on the IO dispatcher.
 */
package com.cysavan.presentation.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun switchSlamBlock(onOff: Boolean, id: String) {
    withContext(Dispatchers.IO) {
        switchSlamOnIo(onOff, id)
    }
}
