/*
 * Drives collaboration modes on the call screen from both sides. Each test first calls talking,
 * which answers the expert's call and waits for the video grid. The expert peer then announces
 * modes, draws, marks and sends files through ConferenceServer. Each test checks both the screen
 * (visible layers, log rows, drawn pixels, the control mode) and the conference session. The
 * HiLeiaPS flags are process-wide, so they are reset to 0 after every test.
 */
package com.cysavan.presentation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.ToneGenerator
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.net.model.MeetingTagEntity
import com.cysavan.mediaengine.MediaEngineHolder
import com.cysavan.mediaengine.leiartcimpl.LeiaRtcMediaEngine
import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.presentation.ui.widget.media.DragEditText
import com.cysavan.presentation.ui.widget.media.DragLayout
import com.cysavan.presentation.ui.widget.media.markColor
import com.cysavan.publiclib.utils.GsonUtils
import com.cysavan.publiclib.utils.SpKeyUtil
import com.drasarex.command.collector.bindVoiceService
import com.drasarex.command.collector.spokenWords
import com.hileia.common.enginer.LeiaBoxEngine
import com.hileia.common.entity.proto.EntityOuterClass.Entity.ChannelCooperationInfo
import com.hileia.common.entity.proto.EntityOuterClass.Entity.CooperationType
import com.hileia.common.server.ConferenceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File
import java.time.Duration
import kotlin.math.roundToInt

/**
 * Collaboration in a call: this client (10001) answers the expert (20001) and both work on the call screen
 * through the conference and RTC stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CollaborationTest : AppScreenTestBase() {

    /**
     * The expert's side of the conference, used to act on the call from the other end.
     */
    private val expert = ConferenceServer.peer("20001")
    /**
     * Set by talking, which each test calls before touching the screen.
     */
    private lateinit var screen: CallingActivity

    @After
    fun noFlags() {
        HiLeiaPS.getInstance().flags = 0
    }

    /** The expert calls, this client answers on the ringing screen and the call screen joins the channel. */
    private fun talking(expertCamera: Boolean = true) {
        screen = answeredCall()
        if (expertCamera) expert.switchCamera(true)
        // The grid holds this client's tile plus the expert's, or only its own when the expert's
        // camera stays off.
        assertTrue(idleUntil { videos().size == if (expertCamera) 2 else 1 })
    }

    /**
     * The call this client is in. The !! fails any test that runs without one.
     */
    private fun session() = ConferenceServer.currentSession("10001")!!

    private fun videos() = screen.mCallingVideoFragment.gridVideoAdapter.getUserInfoList().map { it.userID }

    private fun <T : View> view(id: Int): T = screen.findViewById(id)

    /**
     * isShown needs the view and every ancestor visible, so a hidden parent layer also reads
     * false.
     */
    private fun shown(id: Int) = view<View>(id).isShown

    /**
     * Reads only the rows the list has laid out as children.
     */
    private fun logLines(): List<String> = view<RecyclerView>(R.id.log_recycler_view).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    /** This client owns a mode the conference announces (as when it is handed the mode). */
    private fun ownMode(type: CooperationType, beCtrlId: String) =
        ConferenceServer.setCooperation(session().id, "10001", type, beCtrlId, "")

    /** A tap at (x, y), parts of the target's size. */
    private fun touch(target: View, x: Float, y: Float) {
        // Down then up at the same point, scaled to the view. For example, x 0.2 on a 1000 px wide
        // view lands at 200 px.
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            target.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * target.width, y * target.height, 0))
        }
    }

    /**
     * Renders the view into a new bitmap and reads one pixel. A value of 0 is fully transparent,
     * meaning nothing is drawn there.
     */
    private fun pixel(target: View, x: Float, y: Float): Int {
        val bitmap = Bitmap.createBitmap(target.width, target.height, Bitmap.Config.ARGB_8888)
        target.draw(Canvas(bitmap))
        return bitmap.getPixel((x * target.width).toInt(), (y * target.height).toInt())
    }

    @Test
    fun modesAnnouncedByTheConferenceSwitchTheScreen() {
        talking()
        // For each mode, the expert announces it, the screen shows its layer, then Normal hides
        // the layer and brings mControlMode back to 0.
        for ((type, beCtrlId, layer) in listOf(
            Triple(CooperationType.WhiteBoard, "", R.id.cl_graffiti_layout),
            Triple(CooperationType.Freeze, "10001", R.id.cl_graffiti_layout),
            Triple(CooperationType.RealTimeAnnotation, "10001", R.id.rl_pointer),
            Triple(CooperationType.SlamAnnotation, "10001", R.id.rl_slam)
        )) {
            // changeCooperation returns 0 when the conference accepts the change.
            assertEquals(0, expert.changeCooperation(type, beCtrlId, ""))
            assertTrue("$type", idleUntil { shown(layer) })
            expert.changeCooperation(CooperationType.Normal, "", "")
            assertTrue("$type ends", idleUntil { CallingActivity.mControlMode == 0 && !shown(layer) })
        }
        expert.changeCooperation(CooperationType.ScreenShare, "20001", "")
        // Screen sharing shows no layer of its own, so only the control mode (5) is checked.
        assertTrue(idleUntil { CallingActivity.mControlMode == 5 })
        expert.changeCooperation(CooperationType.Normal, "", "")
        assertTrue(idleUntil { CallingActivity.mControlMode == 0 })
        assertTrue(logLines().containsAll(listOf("专家 开启了冻屏", "专家 结束了AR标注", "专家 停止了屏幕共享")))
    }

    @Test
    fun ownWhiteboardWithFlag64TagsItsStartTheSentImageAndItsEnd() {
        // With flag 64 set, the whiteboard's start, the sent file and its end are stored as
        // meeting tags, read back below.
        HiLeiaPS.getInstance().flags = 64
        talking()
        ownMode(CooperationType.WhiteBoard, "")
        assertTrue(idleUntil { shown(R.id.cl_graffiti_layout) })

        val image = File(app.cacheDir, "board.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Sending the image logs it, shows it in img_receive and adds it to the session's files.
        screen.mCallingVideoFragment.sendBoardImageFile(image.path)
        assertTrue(idleUntil { "我 已发送 board.png" in logLines() })
        assertTrue(idleUntil { view<ImageView>(R.id.img_receive).drawable != null })
        assertEquals("board.png", File(session().files.single().localPath).name)

        // Freeing its own whiteboard returns the conference to Normal.
        view<View>(R.id.tv_graffiti_free).performClick()
        assertTrue(idleUntil { !shown(R.id.cl_graffiti_layout) })
        assertEquals(CooperationType.Normal, session().cooperation.type)
        val tags = GsonUtils.fromJson(SpKeyUtil.getInstance().meetingContent, MeetingTagEntity::class.java).tags
        assertEquals(listOf("开启白板", "发送文件", "结束白板"), tags.map { it.tagName })
        // The file tag's extra ends with the file's path under the session's room folder.
        assertTrue(tags[1].extra!!.endsWith("channel/${session().roomId}/board.png\"}"))
    }

    @Test
    fun strokesGoToTheConferenceAndThePeersStrokesAreDrawn() {
        talking()
        expert.changeCooperation(CooperationType.WhiteBoard, "", "")
        assertTrue(idleUntil { shown(R.id.cl_graffiti_layout) })
        val board = view<View>(R.id.ly_graffiti)

        // A single tap leaves one stroke from this client on the session's board.
        touch(board, 0.2f, 0.5f)
        assertTrue(idleUntil { session().board.map { it.userId } == listOf("10001") })
        // The expert's stroke in colour 3 covers the board's centre pixel once it is drawn.
        val drawId = expert.sendDraw(0, 3, 0.5f, 0.2f, 0.5f, 0.8f)
        assertTrue(idleUntil { pixel(board, 0.5f, 0.5f) == markColor(3) })

        // Revoking by the returned id erases the expert's stroke. The own revoke button then
        // removes this client's stroke from the board.
        expert.revoke(drawId)
        assertTrue(idleUntil { pixel(board, 0.5f, 0.5f) == 0 })
        view<View>(R.id.tv_graffiti_revoke).performClick()
        assertTrue(idleUntil { session().board.isEmpty() })
        expert.sendDraw(0, 3, 0.5f, 0.2f, 0.5f, 0.8f)
        // clearDraw removes every stroke from both the session and the drawing.
        expert.clearDraw()
        assertTrue(idleUntil { session().board.isEmpty() && pixel(board, 0.5f, 0.5f) == 0 })
    }

    @Test
    fun pointerMarksGoBothWays() {
        talking()
        // This client owns real-time annotation with 20001 as the controlled user.
        ownMode(CooperationType.RealTimeAnnotation, "20001")
        assertTrue(idleUntil { shown(R.id.rl_pointer) })
        val pointer = view<View>(R.id.rl_pointer)

        // A tap records a mark from this client on the expert's view.
        touch(pointer, 0.75f, 0.75f)
        assertTrue(idleUntil { session().marks.any { it.userId == "10001" && it.beCtrlUserId == "20001" } })
        // The expert's colour-4 mark must appear at the quarter point of this client's pointer
        // layer.
        expert.sendMark("20001", 4, 0.25f, 0.25f)
        assertTrue(idleUntil { pixel(pointer, 0.25f, 0.25f) == markColor(4) })

        view<View>(R.id.tv_pointer_free).performClick()
        assertTrue(idleUntil { !shown(R.id.rl_pointer) })
        assertEquals(CooperationType.Normal, session().cooperation.type)
    }

    @Test
    fun slamMarksArePlacedAndShownOnTheSceneOfThisDevice() {
        talking()
        // This client owns SLAM annotation on its own scene, so the guide is shown as well.
        ownMode(CooperationType.SlamAnnotation, "10001")
        assertTrue(idleUntil { shown(R.id.rl_slam) && shown(R.id.tv_slam_guide) })
        val engine = MediaEngineHolder.getInstance().mediaEngine as LeiaRtcMediaEngine

        // The text tool puts a DragEditText in the drag layout. Confirming sends its text as a
        // SLAM mark.
        view<View>(R.id.tv_slam_text).performClick()
        (view<DragLayout>(R.id.drag_slam).currentView() as DragEditText).setText("阀门")
        view<View>(R.id.tv_slam_confirm).performClick()
        assertTrue(idleUntil { session().slamMarks.map { it.text } == listOf("阀门") })

        val markId = expert.sendSlamMark("10001", 1, 0.3f, 0.3f, "压力")
        // The expert's mark reaches the engine. The marks layer then holds this client's mark
        // first and the expert's second.
        assertTrue(idleUntil { engine.slamMarks.map { it.text } == listOf("压力") })
        val marks = view<ViewGroup>(R.id.fl_slam_marks)
        assertTrue(idleUntil { marks.childCount == 2 && (marks.getChildAt(1) as TextView).text == "压力" })
        expert.removeSlamMark(markId)
        assertTrue(idleUntil { marks.childCount == 1 })

        // Ending the mode also empties the engine's marks.
        view<View>(R.id.tv_slam_free).performClick()
        assertTrue(idleUntil { !shown(R.id.rl_slam) })
        assertTrue(engine.slamMarks.isEmpty())
    }

    @Test
    fun saveBoardWritesAPngToTheSdkFolder() {
        talking()
        expert.changeCooperation(CooperationType.WhiteBoard, "", "")
        assertTrue(idleUntil { shown(R.id.cl_graffiti_layout) })
        view<View>(R.id.tv_graffiti_save).performClick()
        // After the toast there is exactly one PNG in the SDK folder, as wide as the whiteboard
        // layout.
        assertTrue(idleUntil { toast() == "保存成功" })
        val png = File(HiLeiaPS.getInstance().getSDKFileDir()!!).listFiles()!!.single { it.name.endsWith(".png") }
        assertEquals(view<View>(R.id.cl_graffiti_layout).width, BitmapFactory.decodeFile(png.path).width)
    }

    @Test
    fun receivedFilesAreLoggedSavedAndBoardImagesShown() {
        talking()
        val sent = File(app.cacheDir, "manual.txt").apply { writeText("手册") }
        expert.sendFile(sent.path, 2)
        // A received file logs both its start and its end, plays the ack tone, and is saved to the
        // SDK folder with the same content.
        assertTrue(idleUntil { logLines().containsAll(listOf("正在接收 manual.txt", "已接收 manual.txt")) })
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_PROP_ACK })
        val saved = File(HiLeiaPS.getInstance().getSDKFileDir(), "manual.txt")
        assertTrue(idleUntil { saved.isFile && saved.readText() == "手册" })

        expert.changeCooperation(CooperationType.WhiteBoard, "", "")
        assertTrue(idleUntil { shown(R.id.cl_graffiti_layout) })
        val image = File(app.cacheDir, "plan.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // With the whiteboard open, a received image is shown in img_receive and also saved.
        expert.sendFile(image.path, 1)
        assertTrue(idleUntil { view<ImageView>(R.id.img_receive).drawable != null })
        assertTrue(idleUntil { File(HiLeiaPS.getInstance().getSDKFileDir(), "plan.png").isFile })
    }

    @Test
    fun oneVideoFullScreenByVoiceAndBack() {
        // Bound before the call, so the screen registers its voice words with the service.
        bindVoiceService()
        talking()
        say("全屏窗口二")
        assertTrue(idleUntil { shown(R.id.fl_full_screen) })
        assertEquals("专家", view<TextView>(R.id.txt_video_name).text.toString())
        // Back leaves full screen and brings the grid back.
        screen.onBackPressed()
        assertFalse(shown(R.id.fl_full_screen))
        assertTrue(shown(R.id.recycler_video))
    }

    @Test
    fun avatarStripShowsWhoSpeaks() {
        talking()
        val strip = view<RecyclerView>(R.id.recycler_view)
        // Both strip rows show the mic level 5000 while speaking. Turning the expert's mic off
        // drops one row to 0.
        assertTrue(idleUntil {
            strip.childCount == 2 && (0..1).all { strip.getChildAt(it).findViewById<ImageView>(R.id.img_mic).drawable.level == 5000 }
        })
        expert.switchMic(false)
        assertTrue(idleUntil { (0..1).any { strip.getChildAt(it).findViewById<ImageView>(R.id.img_mic).drawable.level == 0 } })
    }

    @Test
    fun ownStrokesReachTheConferenceInTheOrderDrawn() {
        talking()
        expert.changeCooperation(CooperationType.WhiteBoard, "", "")
        assertTrue(idleUntil { shown(R.id.cl_graffiti_layout) })
        val board = view<View>(R.id.ly_graffiti)
        // the conference answers slowly, as over a network: every relay waits for it
        synchronized(ConferenceServer::class.java.getDeclaredField("LOCK").apply { isAccessible = true }.get(null)!!) {
            (1..30).forEach { touch(board, it / 31f, 0.5f) }
            view<View>(R.id.tv_graffiti_revoke).performClick()
            Thread.sleep(200)
        }
        // The wait's result is not asserted. The next line checks the board itself.
        idleUntil { session().board.size == 29 }
        // Stroke n's first x was n/31, so x times 31, rounded, gives n back. For example, 29/31 ×
        // 31 = 29, and the list must run 1 to 29.
        assertEquals((1..29).toList(), session().board.map { (it.pointsList.first().x * 31).roundToInt() })
    }

    @Test
    fun aModeThisVersionDoesNotKnowLeavesTheScreenAsItIs() {
        talking()
        val lines = logLines()
        // Calls the engine's listener directly with type value 9 from the expert.
        LeiaBoxEngine.getInstance().eventListener.onCooperationModeChanged(
            ChannelCooperationInfo.newBuilder().setTypeValue(9).setOwnerId("20001").build()
        )
        idle(Duration.ofSeconds(1))
        // A second of looper time later the mode, the log and every layer are unchanged.
        assertEquals(0, CallingActivity.mControlMode)
        assertEquals(lines, logLines())
        listOf(R.id.cl_graffiti_layout, R.id.rl_pointer, R.id.rl_slam, R.id.fl_full_screen).forEach { assertFalse(shown(it)) }
    }

    @Test
    fun withOneVideoNoFullScreenWordIsOffered() {
        bindVoiceService()
        talking(expertCamera = false)
        // With a single video the screen still registers its other words, but no word starting
        // with 全屏窗口.
        assertTrue(idleUntil { "打开图片显示" in spokenWords() })
        assertTrue(spokenWords().none { it.startsWith("全屏窗口") })
        assertFalse(shown(R.id.fl_full_screen))
    }
}
