package com.cysavan.hileiaps.ui.base

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Vibrator
import androidx.appcompat.app.AppCompatActivity
import com.cysavan.hileiaps.utils.DebugUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Base of the SDK's screens: a coroutine scope bound to the screen (cancelled by the subclass when it is
 * destroyed), the hooks through which HiLeiaPS recognises and closes the call screens, and the ringing.
 */
abstract class BasePSActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    private var toneGenerator: ToneGenerator? = null
    private var vibrating = false

    /**
     * HiLeiaPS closes a call screen through this when the call it shows is over or goes on elsewhere;
     * [endCall] tells whether the call itself ended.
     */
    open fun finishCallActivity(endCall: Boolean) {
        finish()
    }

    open val isCallingActivity: Boolean
        get() = false

    open fun isJoinMeetingActivity(): Boolean = false

    open fun isMakingCallActivity(): Boolean = false

    /**
     * Rings until [stopRingAndVibrate]; with [vibrate] the phone vibrates to the same rhythm.
     */
    fun playRingAndVibrate(vibrate: Boolean = false) {
        DebugUtils.logI("playRingAndVibrate vibrate:$vibrate", 2)
        if (toneGenerator == null) {
            toneGenerator = runCatching { ToneGenerator(AudioManager.STREAM_RING, 80) }.getOrNull()
            toneGenerator?.startTone(ToneGenerator.TONE_SUP_RINGTONE)
        }
        if (vibrate && !vibrating) {
            (getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.let {
                @Suppress("DEPRECATION")
                it.vibrate(longArrayOf(0, 1000, 1000), 0)
                vibrating = true
            }
        }
    }

    /**
     * Stops the ringing; with [vibrate] the vibration too. Safe to call from any thread and more than once.
     */
    fun stopRingAndVibrate(vibrate: Boolean = false) {
        DebugUtils.logI("stopRingAndVibrate vibrate:$vibrate", 2)
        toneGenerator?.let {
            it.stopTone()
            it.release()
        }
        toneGenerator = null
        if (vibrate && vibrating) {
            (getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.cancel()
            vibrating = false
        }
    }
}
