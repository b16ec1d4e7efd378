package com.cysavan.hileiaps.extensions

import com.cysavan.hileiaps.utils.DebugUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Work of the SDK that outlives a screen, such as releasing the media engine.
 */
val hiLeiaPSGlobalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * Logs what fails in the global scope instead of crashing the app.
 */
val hiLeiaPSGlobalExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    DebugUtils.loge("hiLeiaPSGlobalScope -> ${throwable.message}")
}
