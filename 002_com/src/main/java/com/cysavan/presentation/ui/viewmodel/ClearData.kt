/*
 * Erases the current call session's board data through its clear call, on the boardRelay context;
 * nothing happens when no session is active.
 */
package com.cysavan.presentation.ui.viewmodel

import com.hileia.common.enginer.LeiaBoxEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

suspend fun InCallViewModel.clearDataBlock() = coroutineScope {
    launch {
        withContext(boardRelay) {
            LeiaBoxEngine.getInstance().callManager().curCallSession?.apply {
                clear()
            }
        }
    }
}
