package com.cysavan.publiclib.utils

import android.content.Context
import android.media.AudioManager
import android.media.MediaActionSound
import android.media.ToneGenerator

/**
 * The short sounds of a call: the system's camera shutter for a shot, and tones for a received
 * message and the end of a call.
 */
class SoundPlayUtil private constructor() {

    private val shutter by lazy { MediaActionSound().apply { load(MediaActionSound.SHUTTER_CLICK) } }

    private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }

    private val focusListener = AudioManager.OnAudioFocusChangeListener { }

    /**
     * gain: takes transient focus on the voice-call stream, so other audio pauses; otherwise gives
     * it back.
     */
    @Suppress("DEPRECATION")
    fun requestAudioFocus(ctx: Context, gain: Boolean) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (gain) {
            am.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        } else {
            am.abandonAudioFocus(focusListener)
        }
    }

    fun playShootSound() {
        shutter.play(MediaActionSound.SHUTTER_CLICK)
    }

    fun playReceiveMsgSound() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 150)
    }

    fun playEndCallSound() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT, 300)
    }

    companion object {
        private val instance = SoundPlayUtil()

        @JvmStatic
        fun getInstance(ctx: Context): SoundPlayUtil = instance
    }
}
