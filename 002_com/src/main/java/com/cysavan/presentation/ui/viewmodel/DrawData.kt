package com.cysavan.presentation.ui.viewmodel

import com.hileia.common.enginer.LeiaBoxEngine
import com.hileia.common.entity.proto.Sync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun InCallViewModel.drawData(dataWebNotify: Sync.CSync.DrawDataWebNotify) {
    launch {
        withContext(Dispatchers.IO) {
            // The draw happens off the main thread, and the notify is dropped when no call session
            // is current.
            LeiaBoxEngine.getInstance().callManager().curCallSession?.apply {
                draw(dataWebNotify)
            }
        }
    }
}
