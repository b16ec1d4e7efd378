/*
 * Runs the fragment's saveSlamSceneOnIo for the given user ids on the IO dispatcher, suspending
 * the caller until it returns.
 */
package com.cysavan.presentation.ui.fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SlamSceneSaver(
    private val beCtrlUserId: String,
    private val myUserId: String,
    private val fragment: CallingVideoFragment,
) {
    suspend fun saveSlamScene() {
        withContext(Dispatchers.IO) {
            fragment.saveSlamSceneOnIo(beCtrlUserId, myUserId)
        }
    }
}
