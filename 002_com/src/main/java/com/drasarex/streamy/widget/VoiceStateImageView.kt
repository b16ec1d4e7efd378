/*
 * Shows a voice icon whose image and visibility follow the global ar_voice_control setting and the
 * focus state of an optional referenced view. While attached to a window, it watches the setting's
 * global URI and focus changes across its view tree, and each event recomputes the icon. Detaching
 * removes both listeners. XML attributes choose whether a disabled state hides the view and which
 * view's focus picks the enabled image.
 */
package com.drasarex.streamy.widget

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.use
import androidx.core.view.isVisible

import com.cysavan.hileia.R

@Deprecated("扩展性较差,不建议使用")
internal class VoiceStateImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
	
	private val contentResolver by lazy { context.contentResolver }
	/**
	 * Callbacks are posted to the main looper, so onChange may change the image and visibility
	 * directly.
	 */
	private val contentObserver by lazy {
		object : ContentObserver(Handler(Looper.getMainLooper())) {
			override fun onChange(selfChange: Boolean, uri: Uri?) {
				super.onChange(selfChange, uri)
				onVoiceStateChanged()
			}
		}
	}
	private val focusChangeListener by lazy {
		ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
			onVoiceStateChanged()
		}
	}
	private var hide_if_voice_disabled = false
	/**
	 * -1 means no reference view, so an enabled state always shows ic_voice.
	 */
	private var focus_reference = -1
	private val AR_VOICE_CONTROL = "ar_voice_control"
	
	init {
		context.obtainStyledAttributes(attrs, R.styleable.VoiceImageView).use {
			hide_if_voice_disabled = it.getBoolean(
				R.styleable.VoiceImageView_hide_if_voice_disabled, false
			)
			focus_reference = it.getResourceId(R.styleable.VoiceImageView_focus_reference, -1)
		}
	}
	
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		// Observers report only later changes, so the current state is applied at once.
		onVoiceStateChanged()
		contentResolver.registerContentObserver(Settings.Global.getUriFor(AR_VOICE_CONTROL), true, contentObserver)
		rootView.viewTreeObserver.addOnGlobalFocusChangeListener(focusChangeListener)
	}
	
	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		contentResolver.unregisterContentObserver(contentObserver)
		// Detaching removes the same lazily created instances that attach registered.
		rootView.viewTreeObserver.removeOnGlobalFocusChangeListener(focusChangeListener)
	}
	
	private fun onVoiceStateChanged() {
		// A missing setting counts as enabled through the default 1. Any value other than 1, such
		// as 0 or 2, counts as disabled.
		val voiceEnabled = Settings.Global.getInt(context.contentResolver, AR_VOICE_CONTROL, 1) == 1
		if (voiceEnabled) {
			this.isVisible = true
			if (-1 != focus_reference) {
				// hasFocus is true when the referenced view or any of its descendants holds focus.
				if (rootView.findViewById<View>(focus_reference).hasFocus()) {
					setImageResource(R.drawable.ic_voice)
				} else {
					setImageResource(R.drawable.voicelogo_enable_notfocused)
				}
			} else {
				setImageResource(R.drawable.ic_voice)
			}
		} else {
			if (hide_if_voice_disabled) {
				this.isVisible = false
			} else {
				this.isVisible = true
				setImageResource(R.drawable.ic_voice_disable_focus)
			}
		}
	}
	
	private fun View.findParent(depth: Int): View? {
		return if (depth > 0) {
			(parent as? View)?.findParent(depth - 1)
		} else {
			this
		}
	}
	
}
