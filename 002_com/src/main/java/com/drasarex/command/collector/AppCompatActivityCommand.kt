/*
 * Abstract base for commands bound to an AppCompatActivity, handing the activity and
 * ViewVoiceHandle to ActivityCommandV2 for the view-voice configuration type T.
 */
package com.drasarex.command.collector

import androidx.appcompat.app.AppCompatActivity
import com.drasarex.command.collector.callback.handle.ViewVoiceHandle
import com.drasarex.command.collector.helper.ActivityCommandV2
import com.drasarex.command.collector.helper.IViewVoiceConfig
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass

abstract class AppCompatActivityCommand<T : IViewVoiceConfig<T>>(
    act: AppCompatActivity,
    callback: ViewVoiceHandle,
) : ActivityCommandV2<T>(act, callback) {
    /**
     * Appends the activity's string form in brackets to the class-based tag, so instances of one
     * subclass bound to different activities can get different tags.
     */
    override val uniqTag: String
        get() = "${toStringByVeracityClass{it.name}}[$act]"

}
