/*
 * Passes a drawing notification to the current call session's draw, on the same boardRelay context
 * that clear and erase use; without a session the notification is dropped.
 */
package com.cysavan.presentation.ui.viewmodel

import com.hileia.common.enginer.LeiaBoxEngine
import com.hileia.common.entity.proto.Sync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

suspend fun InCallViewModel.drawDataBlock(dataWebNotify: Sync.CSync.DrawDataWebNotify) = coroutineScope {
    launch {
        withContext(boardRelay) {
            LeiaBoxEngine.getInstance().callManager().curCallSession?.apply {
                draw(dataWebNotify)
            }
        }
    }
}
