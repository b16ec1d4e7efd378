/*
 * A labelled button that can register its label as a voice command. Building it inflates
 * voice_button, reads lottie_text and drawable_lottie_src from XML, and shows the logo only when a
 * drawable is given. Each text path follows the same pattern. Non-empty text gets the gray stroke
 * background, number display turned on and the text set as the view's command through
 * ViewVoiceConfig. Otherwise the background is cleared and number display is hidden.
 */
package com.cysavan.presentation.ui.widget.voice

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.drasarex.command.collector.h100.ViewVoiceConfig
import com.cysavan.hileia.R
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.hileiaps.utils.ExtUtils

class VoiceButton(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private var label: TextView? = null
    private var rlMainContent: RelativeLayout? = null
    private var voiceBg: RelativeLayout? = null
    private var appLogo: ImageView? = null
    private val tag = VoiceButton::class.java.simpleName

    private var drawableNormal: Drawable? = null

    init {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.voice_button, this, true)
        label = view.findViewById(R.id.voice_button_text)
        rlMainContent = view.findViewById(R.id.rl_main_content)
        voiceBg = view.findViewById(R.id.voice_bg)
        appLogo = view.findViewById(R.id.left_drawable_logo)
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.VoiceButton
        )
        // A missing attribute becomes an empty string, which sends the button down the transparent
        // branch below.
        val text = a.getString(R.styleable.VoiceButton_lottie_text) ?: ""
        drawableNormal =
            a.getDrawable(R.styleable.VoiceButton_drawable_lottie_src)
        a.recycle()
        label?.text = text
        if (!ExtUtils.isNullString(text)) {
            voiceBg?.setBackgroundResource(R.drawable.menu_bg_gray_stroke)
            // Two separate ViewVoiceConfig instances each call config. Number display is switched
            // on before the command text is set.
            ViewVoiceConfig(this).ignoreNumberShow(false).config()
            ViewVoiceConfig(this).setViewCommands(
                text
            ).config()
        } else {
            voiceBg?.setBackgroundResource(R.drawable.transparent)
            ViewVoiceConfig(this).ignoreNumberShow(true).config()
        }
        // Without a drawable the logo is GONE, so it takes up no space.
        if (drawableNormal != null) {
            appLogo?.visibility = VISIBLE
            appLogo?.setImageDrawable(drawableNormal)
        } else {
            appLogo?.visibility = GONE
        }
    }

    /**
     * The label comes from the resource, and the registration branch follows the same rules as in
     * init.
     */
    fun setText(resId: Int) {
        val text = context.getString(resId)
        label?.setText(resId)
        if (!ExtUtils.isNullString(text)) {
            voiceBg?.setBackgroundResource(R.drawable.menu_bg_gray_stroke)
            ViewVoiceConfig(this).ignoreNumberShow(false).config()
            ViewVoiceConfig(this).setViewCommands(text).config()
        } else {
            voiceBg?.setBackgroundResource(R.drawable.transparent)
            ViewVoiceConfig(this).ignoreNumberShow(true).config()
        }
    }

    /**
     * With non-empty content and needRegister false, the label still updates but gets the
     * transparent background and hidden numbers. With empty content the label keeps its previous
     * text and the background becomes trans.
     */
    fun setText(content: String?, needRegister: Boolean) {
        if (!ExtUtils.isNullString(content)) {
            label?.text = content
            DebugUtils.logI("registerCommands:$content,$needRegister", 1)
            if (needRegister) {
                voiceBg?.setBackgroundResource(R.drawable.menu_bg_gray_stroke)
                ViewVoiceConfig(this).ignoreNumberShow(false).config()
                ViewVoiceConfig(this)
                    .setViewCommands(content!!).config()
            } else {
                voiceBg?.setBackgroundResource(R.drawable.transparent)
                ViewVoiceConfig(this).ignoreNumberShow(true).config()
            }
        } else {
            voiceBg?.setBackgroundResource(R.drawable.trans)
            ViewVoiceConfig(this).ignoreNumberShow(true).config()
        }


    }
}
