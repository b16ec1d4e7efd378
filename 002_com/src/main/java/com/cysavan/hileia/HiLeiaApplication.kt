package com.cysavan.hileia

import android.app.Application
import android.content.Context
import com.drasarex.command.collector.driver.IVoiceCommandDriver
import com.drasarex.command.collector.h100.H100VoiceCommandDriver

/**
 * The program's Application: the libraries ask it for the voice-command driver.
 */
class HiLeiaApplication : Application(), IVoiceCommandDriver.VoiceCommandDriverGenerator {

    /**
     * The glasses' voice assistant is reached through the H100 driver.
     */
    override fun generateVoiceCommandDriver(context: Context): IVoiceCommandDriver = H100VoiceCommandDriver(context)
}
