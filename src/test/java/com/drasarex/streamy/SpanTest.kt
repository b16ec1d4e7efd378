/*
 * Robolectric tests for the span builder DSL on a TextView. Each added text piece gets its styles
 * as spans over exactly its own character range, and an image takes one placeholder character.
 * Setting a click handler also turns on link movement. The range helper turns every span of a type
 * into its start-until-end range, so the assertions compare plain lists of ranges.
 */
package com.drasarex.streamy

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.ReplacementSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.widget.TextView
import com.drasarex.streamy.textspan.buildSpannableString
import com.drasarex.streamy.textspan.dsl.toBackgroundSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpanTest {

    private fun Spanned.range(type: Class<*>) = getSpans(0, length, type).map { getSpanStart(it) until getSpanEnd(it) }

    @Test
    fun `T5 span DSL styles each piece and enables its clicks`() {
        val tv = TextView(RuntimeEnvironment.getApplication())
        var clicked = false
        tv.buildSpannableString {
            // The first piece has two characters, so its colour, bold and click spans must all
            // cover 0 until 2 and nothing of the next piece.
            addDslText("红色")?.setDslTextColor(Color.RED)?.addDslTextStyle(Typeface.BOLD)?.setDslClick { clicked = true }
            addDslText("划线")?.setDslTextStrikethrough()?.setDslTextUnderline()?.setDslTextSize(20f)
            // The image adds one placeholder character, the trailing dot, which an ImageSpan
            // covers from 4 until 5.
            addDslImage(ColorDrawable(Color.BLUE))
        }
        val text = tv.text as Spanned
        assertEquals("红色划线.", text.toString())
        listOf(ForegroundColorSpan::class.java, StyleSpan::class.java, ClickableSpan::class.java)
            .forEach { assertEquals(listOf(0 until 2), text.range(it)) }
        listOf(StrikethroughSpan::class.java, UnderlineSpan::class.java, AbsoluteSizeSpan::class.java)
            .forEach { assertEquals(listOf(2 until 4), text.range(it)) }
        assertEquals(listOf(4 until 5), text.range(ImageSpan::class.java))
        // Setting a click makes the builder install LinkMovementMethod, without which a
        // ClickableSpan does not react to touches.
        assertTrue(tv.movementMethod is LinkMovementMethod)
        text.getSpans(0, 2, ClickableSpan::class.java).single().onClick(tv)
        assertTrue(clicked)
    }

    @Test
    fun `blank text and a non-drawable image add nothing, backgrounds cover the whole piece`() {
        val tv = TextView(RuntimeEnvironment.getApplication())
        tv.buildSpannableString {
            // A blank piece returns null, so any setters chained after it with safe calls are
            // skipped.
            assertNull(addDslText(" \n"))
            // A value that is not a Drawable adds no character, which keeps the background piece
            // at 0 until 2.
            addDslImage("not a drawable")
            addDslText("底色")?.setDslBackground(ColorDrawable(Color.GREEN))
        }
        val text = tv.text as Spanned
        assertEquals("底色", text.toString())
        assertEquals(listOf(0 until 2), text.range(BackgroundColorSpan::class.java))
        // With a GradientDrawable the background becomes a drawable span rather than a
        // BackgroundColorSpan; the inclusive range 0..1 on this one-character text yields 0 until
        // 1.
        val drawn = "图".toBackgroundSpan(0..1, GradientDrawable()) as Spanned
        assertEquals(listOf(0 until 1), drawn.range(DynamicDrawableSpan::class.java))
    }

    @Test
    fun `an image piece with a drawable background still draws its image`() {
        val tv = TextView(RuntimeEnvironment.getApplication())
        tv.buildSpannableString { addDslImage(ColorDrawable(Color.BLUE))?.setDslBackground(GradientDrawable()) }
        // The drawable background adds no other ReplacementSpan over the image character, so the
        // single one found there is still the ImageSpan.
        assertTrue((tv.text as Spanned).getSpans(0, 1, ReplacementSpan::class.java).single() is ImageSpan)
    }
}
