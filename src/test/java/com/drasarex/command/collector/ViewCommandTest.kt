/*
 * Tests commands harvested from view trees. Text of views marked as allowed becomes a spoken word,
 * and speaking it clicks the view. A per-view config can replace words or hide subtrees, covered
 * views are skipped, and dialogs add or take over words while they are shown. Each test resets the
 * collector and binds the service, then builds a resumed activity and waits through idleUntil
 * until the service holds the expected words.
 */
package com.drasarex.command.collector

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.cysavan.hileia.R
import com.drasarex.command.collector.callback.handle.ViewVoiceHandle
import com.drasarex.command.collector.h100.ViewVoiceConfig
import com.drasarex.command.collector.helper.CommandObserabeDialog
import com.drasarex.command.collector.helper.isDataChangeed
import com.drasarex.hiarsiri.HiARSiriService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewCommandTest {

    @Before
    fun freshCollector() {
        resetCollector()
        bindVoiceService()
    }

    /** The words the screen's command harvests from [content], once the service holds [expected]. */
    private fun harvest(expected: Set<String>, content: (Context) -> View): Set<String> {
        // The result of idleUntil is ignored. The command's own list is returned instead, so a
        // missing or extra word still fails the caller's equality check.
        val command = ScreenCommand(resumedActivity(content))
        idleUntil { spokenWords().containsAll(expected) }
        return command.registedCommands.toSet()
    }

    /** Shows [dialog] and lets its window draw: Robolectric's window has no surface, so ViewRootImpl never draws. */
    private fun showAndDraw(dialog: Dialog) {
        dialog.show()
        shadowOf(Looper.getMainLooper()).idle()
        // Firing the draw callback by hand gives the dialog's tree the draw its listeners would
        // otherwise never receive.
        dialog.window!!.decorView.viewTreeObserver.dispatchOnDraw()
    }

    @Test
    fun viewTextIsHarvestedAndSpeakingItClicksTheView() {
        var clicks = 0
        // voiceAllowed marks the button, so its text may register.
        val act = resumedActivity { Button(it).apply { text = "确定"; setOnClickListener { clicks++ } }.voiceAllowed() }
        ScreenCommand(act)
        assertTrue(idleUntil { "确定" in spokenWords() })
        assertEquals(1, HiARSiriService.speak("确定"))
        assertTrue(idleUntil { clicks == 1 })
    }

    @Test
    fun contentDescriptionConfigGivesWordsAndHidesSubtrees() {
        // The back word comes from a string resource, so the test reads it instead of hard-coding
        // it.
        val back = RuntimeEnvironment.getApplication().getString(R.string.glass_job_back)
        val words = harvest(setOf("拍照", back)) { ctx ->
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(Button(ctx).apply {
                    text = "拍摄"
                    // The config gives "拍照" in place of the button's text "拍摄", so the visible
                    // text is not expected among the words.
                    ViewVoiceConfig(this).setViewCommands("拍照", "voice_system_command").config()
                })
                addView(FrameLayout(ctx).apply {
                    // Neither the frame's child "删除" nor the text "拍摄" is in the expected set. The
                    // back word is expected alongside "拍照".
                    ViewVoiceConfig(this).asTransparentByViewCommandParseWithinChilds(true).config()
                    addView(Button(ctx).apply { text = "删除" })
                })
            }.voiceAllowed()
        }
        assertEquals(setOf("拍照", back), words)
    }

    @Test
    fun coveredViewsAreSkipped() {
        val words = harvest(setOf("取消")) { ctx ->
            FrameLayout(ctx).apply {
                // Both buttons sit at the frame's top-left corner, so the later-added "取消" draws
                // over "确定" and only it is harvested.
                addView(Button(ctx).apply { text = "确定" })
                addView(Button(ctx).apply { text = "取消" })
            }.voiceAllowed()
        }
        assertEquals(setOf("取消"), words)
    }

    /**
     * A dialog that supplies the per-view config the collector applies to each view in its
     * content.
     */
    class VoiceDialog(context: Context) : CommandObserabeDialog<ViewVoiceConfig>(context, ViewVoiceHandle()) {
        override fun getViewVoiceConfig(targetView: View) = ViewVoiceConfig(targetView)
    }

    @Test
    fun dialogWordsLiveWhileTheDialogShows() {
        val act = resumedActivity { View(it) }
        val dialog = VoiceDialog(act)
        dialog.setContentView(Button(act).apply { text = "关闭"; setOnClickListener { dialog.dismiss() } }.voiceAllowed())
        // The loop runs twice, to show that the dialog's words return after a dismiss followed by
        // a new show.
        repeat(2) {
            showAndDraw(dialog)
            assertTrue("show $it", idleUntil { "关闭" in spokenWords() })
            assertEquals(1, HiARSiriService.speak("关闭"))
            // The click listener dismisses the dialog, so speaking the word both closes it and
            // withdraws the word.
            assertTrue(idleUntil { !dialog.isShowing && "关闭" !in spokenWords() })
        }
    }

    @Test
    fun aShownDialogTakesOverTheScreensWords() {
        val act = resumedActivity { Button(it).apply { text = "开始" }.voiceAllowed() }
        ScreenCommand(act)
        assertTrue(idleUntil { "开始" in spokenWords() })
        // A plain Dialog, not the command-aware subclass, still takes over: while it shows, the
        // service holds only its word.
        val dialog = Dialog(act)
        dialog.setContentView(Button(act).apply { text = "关闭"; setOnClickListener { dialog.dismiss() } }.voiceAllowed())
        showAndDraw(dialog)
        assertTrue(idleUntil { spokenWords() == setOf("关闭") })
        assertEquals(1, HiARSiriService.speak("关闭"))
        // After dismissal, the screen's word alone is back.
        assertTrue(idleUntil { spokenWords() == setOf("开始") })
    }

    @Test
    fun setChangeMeansOtherMembersNotOtherSize() {
        // Order does not matter, a different member counts as a change, and null counts as a
        // change from a non-empty set.
        assertFalse(setOf("a", "b").isDataChangeed(setOf("b", "a")))
        assertTrue(setOf("a", "b").isDataChangeed(setOf("a", "c")))
        assertTrue(setOf("a").isDataChangeed(null))
    }
}
