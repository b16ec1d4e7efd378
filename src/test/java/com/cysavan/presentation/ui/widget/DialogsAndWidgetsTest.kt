/*
 * Calls dialogs, voice command views, buttons and list adapters directly on Robolectric
 * activities, with the looper advanced by hand. Before each test the voice collector is reset and
 * the voice service bound, so the spoken-word assertions start fresh. Each test shows or builds
 * one widget and then asserts on the results. It clicks views or speaks a command through
 * HiARSiriService, then checks texts, toasts, stored marks, alpha values or drawables. After each
 * test the looper is idled 15 seconds so that queued toasts finish.
 */
package com.cysavan.presentation.ui.widget

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.cysavan.hileia.R
import com.cysavan.presentation.toast
import com.cysavan.hileiaps.database.entity.RecordEntity
import com.cysavan.hileiaps.database.utils.RecordDataUtils
import com.cysavan.hileiaps.net.model.MemberRes
import com.cysavan.presentation.entiry.RecordCommand
import com.cysavan.presentation.entiry.RecordCommandStatus
import com.cysavan.presentation.ui.adapter.GlobalCommandAdapter
import com.cysavan.presentation.ui.adapter.NoVideoAudioUserAdapter
import com.cysavan.presentation.ui.adapter.record.VideoSourceItem
import com.cysavan.presentation.ui.viewmodel.RecordViewModel
import com.cysavan.presentation.ui.widget.dialog.ControlDialog
import com.cysavan.presentation.ui.widget.dialog.EndRecordDialog
import com.cysavan.presentation.ui.widget.dialog.TextTagDialog
import com.cysavan.presentation.ui.widget.voice.RecordCommandView
import com.drasarex.command.collector.ScreenCommand
import com.drasarex.command.collector.bindVoiceService
import com.drasarex.command.collector.idleUntil
import com.drasarex.command.collector.resetCollector
import com.drasarex.command.collector.resumedActivity
import com.drasarex.command.collector.spokenWords
import com.drasarex.hiarsiri.HiARSiriService
import com.hileia.common.entity.proto.EntityOuterClass.Entity.ChannelUserData
import com.hileia.common.entity.proto.EntityOuterClass.Entity.ChannelUserStateInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The dialogs and voice widgets no screen opens yet, called as the library parts they are. */
@RunWith(RobolectricTestRunner::class)
class DialogsAndWidgetsTest {

    /**
     * A getter, so each use reads the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun voice() {
        // Runs before each test, so the voice assertions start from a reset collector with the
        // voice service bound.
        resetCollector()
        bindVoiceService()
    }

    /** The toast queue is process-wide: its toasts run out before the next test. */
    @After
    fun drain() = idle(15_000)

    /**
     * idleFor moves the paused main looper's clock ahead by ms and runs what falls due; with the
     * default 0 it runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Robolectric's windows have no surface, so a dialog's window never draws by itself. */
    private fun draw(dialog: DialogFragment) {
        // Idles first so the dialog and its window exist before the draw pass is sent.
        idle()
        dialog.requireDialog().window!!.decorView.viewTreeObserver.dispatchOnDraw()
    }

    private fun tagDialog(): TextTagDialog {
        val dialog = TextTagDialog(resumedActivity { View(it) })
        // Seven tags; the adapter holds five, as the test below shows, so page one is 标签1–5 and
        // page two 标签6–7.
        dialog.showDialog(ArrayList((1..7).map { VideoSourceItem("标签$it") }))
        return dialog
    }

    @Test
    fun textTagDialogPagesItsTagsAndTheChosenTagBecomesATextMark() {
        val record = RecordEntity().apply { title = "巡检"; id = RecordDataUtils.createNewRecord(this) }
        val dialog = tagDialog()
        val model = ViewModelProvider(dialog.requireActivity())[RecordViewModel::class.java]
        dialog.setOnConfirmClickListener { model.textRecord(record.id, record.title, it, 12) }
        val tags = dialog.requireView().findViewById<RecyclerView>(R.id.rv_text_tags)
        assertEquals(5, tags.adapter!!.itemCount)
        // The first call moves to page two; the second is already on the last page, so it only
        // raises the toast and curList stays 标签6, 标签7.
        dialog.nextPage()
        dialog.nextPage()
        assertTrue(idleUntil { toast() == "当前是最后一页" })
        assertEquals(listOf("标签6", "标签7"), dialog.curList.map { it.info })
        // Position 1 on page two is 标签7, which becomes choseContent.
        tags.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("标签7", dialog.choseContent)
        dialog.requireView().findViewById<View>(R.id.tag_dialog_confirm).performClick()
        // the model tells the screen once the mark is stored
        assertTrue(idleUntil { model.addMarkLiveData.value == true })
        val mark = RecordDataUtils.getMarks(record.id).single()
        assertEquals(listOf("vr-text", "巡检", "标签7", 12L), listOf(mark.type, mark.title, mark.description, mark.tick))
        // A confirm that passes also dismisses the dialog.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun textTagDialogRefusesAnEmptyOrTooLongTag() {
        val dialog = tagDialog()
        var confirmed = 0
        dialog.setOnConfirmClickListener { confirmed++ }
        val confirm = dialog.requireView().findViewById<View>(R.id.tag_dialog_confirm)
        confirm.performClick()
        // Confirming with no tag chosen or typed gives the empty-title toast.
        assertTrue(idleUntil { toast() == "请输入标题" })
        // 251 characters, one over the 250 limit the toast names.
        dialog.requireView().findViewById<EditText>(R.id.tv_choose_content).setText("字".repeat(251))
        confirm.performClick()
        assertTrue(idleUntil { toast() == "最多输入250个字" })
        // Neither refused confirm reached the listener, and the dialog stays open.
        assertEquals(0, confirmed)
        assertTrue(dialog.isAdded)
    }

    @Test
    fun loadingDialogStaysAtLeastHalfASecond() {
        val dialog = LoadingDialog(resumedActivity { View(it) })
        dialog.showContent("上传中")
        dialog.showDialog()
        assertEquals("上传中", dialog.requireView().findViewById<TextView>(R.id.tv_loading_content).text.toString())
        // hidden at once: it stays for the rest of the half second (the dialog reads the wall clock)
        dialog.hideDialog()
        idle()
        assertTrue(dialog.isAdded)
        // The rest of the half second passes; hidden at about 0 ms, the dialog closes at 500 ms.
        idle(500)
        assertFalse(dialog.isAdded)
        // hidden after the half second: it closes at once
        dialog.showDialog()
        // Real time, not looper time, since the dialog measures with the wall clock.
        Thread.sleep(510)
        dialog.hideDialog()
        idle()
        assertFalse(dialog.isAdded)
    }

    @Test
    fun dialogsShownWhenTheirScreenIsRecreatedCloseWithoutACrash() {
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        LoadingDialog(screen.get()).showDialog()
        EndRecordDialog(screen.get()).showDialog("设备巡检", "2024-05-01", "01:05", 3)
        TextTagDialog(screen.get()).showDialog(arrayListOf(VideoSourceItem("标签1")))
        // Recreating the screen with three dialogs shown must not crash, and leaves no fragment on
        // the new screen.
        screen.recreate()
        idle()
        assertTrue(screen.get().supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun controlDialogClosedByItsButtonOpensAgainOnAnotherScreen() {
        val listener = ControlDialog.OnClickListener { _, _ -> }
        val first = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        ControlDialog.getInstance().show(first.get(), listener)
        idle()
        // Closed with its own close button, then its screen is destroyed.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.img_close).performClick()
        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ControlDialog.getInstance().show(second, listener)
        idle()
        // getInstance returns the same dialog, which must now belong to the second screen.
        assertSame(second, ShadowDialog.getLatestDialog().ownerActivity)
        // Cancelled so this dialog is not left open into the next test.
        ControlDialog.getInstance().cancel()
    }

    @Test
    fun endRecordDialogShowsTheRecordAndItsButtonLabelsAreWords() {
        val screen = resumedActivity { View(it) }
        // A ScreenCommand is made for the screen before the dialog opens; the dialog's button
        // words are then awaited in spokenWords.
        ScreenCommand(screen)
        var saved = 0
        val dialog = EndRecordDialog(screen).setOnCertainButtonClickListener { saved++ }
        dialog.showDialog("设备巡检", "2024-05-01", "01:05", 3)
        val texts = listOf(R.id.save_dialog_title, R.id.tv_save_dialog_time, R.id.save_dialog_duration, R.id.save_dialog_mark)
            .map { dialog.requireView().findViewById<TextView>(it).text.toString() }
        // The mark count is shown with its label, here 3 as "标记：3".
        assertEquals(listOf("设备巡检", "2024-05-01", "01:05", "标记：3"), texts)
        // The words are awaited only after a drawn pass of the dialog's window.
        draw(dialog)
        assertTrue(idleUntil { spokenWords() == setOf("确定", "取消") })
        HiARSiriService.speak("确定")
        // Speaking the confirm word calls the listener once and dismisses the dialog.
        assertTrue(idleUntil { saved == 1 && !dialog.isAdded })
    }

    @Test
    fun recordCommandBarMakesItsRowsAndHelpWords() {
        lateinit var bar: RecordCommandView
        // the second row is only shown, not spoken
        val screen = resumedActivity {
            RecordCommandView(it).apply {
                bar = this
                // The second row is built with false, and only the first row's word is spoken.
                updateCommands(arrayListOf(RecordCommand("开始录制", RecordCommandStatus.START_RECORD),
                    RecordCommand("00:05", RecordCommandStatus.DEFAULT_RECORD, false)))
            }
        }
        var help = 0
        bar.setHelpInfoListener(object : RecordCommandView.HelpInfoListener {
            override fun clickHelpInfo() { help++ }
        })
        ScreenCommand(screen)
        // The spoken words are the help word and the first row only; "00:05" is missing.
        assertTrue(idleUntil { spokenWords() == setOf("帮助", "开始录制") })
        HiARSiriService.speak("帮助")
        assertTrue(idleUntil { help == 1 })
    }

    @Test
    fun recordButtonShowsStopWhileRecording() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.record_drawable, "@drawable/icon_camera_enable")
            .addAttribute(R.attr.stop_drawable, "@drawable/icon_camera_disable").build()
        val button = RecordButton(app, attrs)
        // createdFromResId tells which drawable resource the background was made from.
        val shown = { shadowOf(button.background).createdFromResId }
        assertEquals(R.drawable.icon_camera_enable, shown())
        button.startRecord()
        assertEquals(R.drawable.icon_camera_disable, shown())
        button.stopRecord()
        assertEquals(R.drawable.icon_camera_enable, shown())
    }

    @Test
    fun alphaLayoutDimsWhilePressedOrDisabled() {
        // Made clickable so a press can be set.
        val layout = HiAlphaConstraintLayout(app).apply { isClickable = true }
        layout.isPressed = true
        // Pressed gives 0.5, released 1, disabled 0.5 again.
        assertEquals(0.5f, layout.alpha)
        layout.isPressed = false
        assertEquals(1f, layout.alpha)
        layout.isEnabled = false
        assertEquals(0.5f, layout.alpha)
    }

    @Test
    fun audioUserRowsShowTheNameAndTheCallState() {
        // The self user, with no session state set.
        val me = ChannelUserStateInfo.newBuilder().setUserID("10001").setIsSelf(true).build()
        // A peer with session state 1 and reason 2.
        val lost = ChannelUserStateInfo.newBuilder().setUserID("20001").setSessionState(1).setStateReason(2).build()
        val adapter = NoVideoAudioUserAdapter(app)
        adapter.addAllAvatar(ChannelUserData.newBuilder().addChannelUserArray(me).addChannelUserArray(lost).build(),
            mutableListOf(MemberRes("10001", name = "现场"), MemberRes("20001", memberName = "专家")))
        // A new holder is made and bound for each position, giving one row view per user.
        val rows = (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(FrameLayout(app), 0).also { adapter.bindViewHolder(it, i) }.itemView
        }
        // The self row shows "我" rather than its member name; the peer shows its memberName.
        assertEquals(listOf("我", "专家"), rows.map { it.findViewById<TextView>(R.id.txt_name).text.toString() })
        // The self row hides its status background; the peer row shows the disconnected label.
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.cl_status_bg).visibility)
        assertEquals("连接已断开", rows[1].findViewById<TextView>(R.id.txt_status_label).text.toString())
        adapter.removeAvatar(lost)
        // Removing by the state object leaves only the self user.
        assertEquals(listOf("10001"), adapter.mNoVideoAudioUserList.map { it.userID })
    }

    @Test
    fun globalCommandRowsAreDotted() {
        val adapter = GlobalCommandAdapter().apply { setList(listOf("返回")) }
        val row = adapter.createViewHolder(FrameLayout(app), 0).also { adapter.bindViewHolder(it, 0) }.itemView
        // Each command is shown with a leading dot.
        assertEquals("·返回", row.findViewById<TextView>(R.id.tv_item).text.toString())
    }
}
