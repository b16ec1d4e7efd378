/*
 * Attaches voice-command collection to the calling activity with the given handle. For each target
 * view, it builds a ViewVoiceConfig that wraps only that view.
 */
package com.cysavan.presentation.ui.activity

import android.view.View
import com.drasarex.command.collector.AppCompatActivityCommand
import com.drasarex.command.collector.callback.handle.ViewVoiceHandle
import com.drasarex.command.collector.h100.ViewVoiceConfig

class ViewVoiceCommand(activity:CallingActivity, handle:ViewVoiceHandle):AppCompatActivityCommand<ViewVoiceConfig>(activity,handle) {
    override fun getViewVoiceConfig(targetView: View): ViewVoiceConfig {
        return ViewVoiceConfig(targetView)
    }
}
