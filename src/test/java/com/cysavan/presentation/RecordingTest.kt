/*
 * Drives the launcher's recording screen end to end under Robolectric, through its button, its
 * dialogs and spoken words. It covers the category chooser, recording camera frames into a video
 * file and a database record, quick marks, the save dialog, the storage and time limits, and the
 * upload service sending the saved record to the test backend. Each test opens the launch intent
 * with the voice service bound, call resolution 0 stored in preferences and 1 GiB of free external
 * storage. Assertions read views, the words in the voice command bar, and the record fetched again
 * from RecordDataUtils by the screen's record id.
 */
package com.cysavan.presentation

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysavan.hileia.R
import com.cysavan.hileiaps.database.utils.RecordDataUtils
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.service.RecordUploadService
import com.cysavan.hileiaps.utils.Storage
import com.cysavan.presentation.ui.activity.RecordingActivity
import com.cysavan.presentation.ui.widget.dialog.EditChooseDialog
import com.cysavan.presentation.ui.widget.voice.VoicesCommandView
import com.cysavan.presentation.utils.TimeUtil
import com.cysavan.publiclib.storage.SettingShared
import com.drasarex.command.collector.bindVoiceService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration

/**
 * The inspection recording screen, the launcher: categories, recording, quick marks, the save dialog, low
 * storage, the upload, driven by its button, its dialogs and the voice assistant stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingTest : AppScreenTestBase() {

    private lateinit var screen: RecordingActivity
    /**
     * The views are looked up again on each access, so each one reads the current screen.
     */
    private val chooser get() = screen.findViewById<EditChooseDialog>(R.id.chooseDialog)
    private val saveDialog get() = screen.findViewById<View>(R.id.endSaveDialog)
    private val bar get() = screen.findViewById<VoicesCommandView>(R.id.vcv).voices.map { it.command }
    /**
     * Queried again on each access, so checks see the stored record, not an in-memory copy; it
     * throws if no recording has created a record yet.
     */
    private val record get() = RecordDataUtils.getRecordById(screen.inspectRecord!!.id)!!

    @Before
    fun openScreen() {
        bindVoiceService()
        // commit() writes synchronously, so the stored resolution is already in place when the
        // screen is built during setup.
        app.getSharedPreferences(SettingShared.NAME, 0).edit().putInt(SettingShared.KEY_CALL_RESOLUTION, 0).commit()
        // 1L shl 30 is 1 GiB, enough for the screen to record; later tests drop it to 99 MiB to
        // hit the low-storage paths.
        freeSpace(1L shl 30)
        screen = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /**
     * setup() runs create through resume; each controller is added to screens and the looper is
     * idled so startup work posted to it has run.
     */
    private fun open(intent: Intent) =
        Robolectric.buildActivity(RecordingActivity::class.java, intent).setup().also { screens += it; idle() }.get()

    private fun freeSpace(bytes: Long) {
        // The shadow reports space in blocks, so the bytes are divided by its block size and
        // truncated, then given as total, free and available counts.
        val blocks = (bytes / ShadowStatFs.BLOCK_SIZE).toInt()
        ShadowStatFs.registerStats(app.getExternalFilesDir(null)!!, blocks, blocks, blocks)
    }

    /** The timer counts its own ticks while the looper runs (the frames the screen draws take time too). */
    private fun runUntil(max: Duration, done: () -> Boolean) =
        (0..max.seconds / 5).any { idle(Duration.ofSeconds(5)); done() }

    private fun recordingShown() = screen.findViewById<View>(R.id.cl_recording).visibility

    /**
     * The start word opens the chooser and the confirm word takes the category selected by
     * default, the first one, as the save dialog title later shows; two seconds of idling let the
     * timer and the frames run.
     */
    private fun startRecording() {
        say("开始录制")
        say("确定")
        idle(Duration.ofSeconds(2))
    }

    /** The camera stand-in stops sending frames: long runs of the timer write no video. */
    private fun cameraOff() = screen.cameraEngine!!.closeCamera()

    /**
     * Picks the laid-out chooser row whose text matches; first() throws if no such row is
     * attached.
     */
    private fun item(text: String) = screen.findViewById<RecyclerView>(R.id.rv_category).let { rv ->
        (0 until rv.childCount).map(rv::getChildAt).first { it.findViewById<TextView>(R.id.item_tv_category).text == text }
    }

    @Test
    fun buttonOpensTheChooserAndConfirmRecordsTheCameraIntoAVideoFileAndARecord() {
        // Opening the launcher has already started the upload service; nextStartedService consumes
        // that start intent.
        assertEquals(RecordUploadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        screen.findViewById<View>(R.id.record_button).performClick()
        assertTrue(idleUntil { chooser.visibility == View.VISIBLE })
        // The first page holds four categories; the fifth one only shows on the next page.
        assertEquals(listOf("设备巡检", "管道", "阀门", "电机"), chooser.curList.map { it.info })
        item("管道").performClick()
        say("确定")
        idle(Duration.ofSeconds(2))

        assertEquals(View.GONE, chooser.visibility)
        assertTrue(screen.recordTimeLong >= 1000)
        // The timer text is formatted from the same millisecond count the screen keeps.
        assertEquals(TimeUtil.formatTime(screen.recordTimeLong), screen.text(R.id.recording_time))
        assertEquals(View.VISIBLE, recordingShown())
        assertEquals(listOf("结束录制", "快速标记", "返回"), bar)
        val video = File(screen.mLocalVideoPath)
        assertEquals(File(Storage.filePath()), video.parentFile)
        assertTrue(video.name.matches(Regex("VIDEO_\\d{8}_\\d{6}\\.mp4")))
        // One frame is 640*360*3/2 = 345600 bytes; the file must hold at least 20 whole frames and
        // end on a frame boundary.
        val frame = 640 * 360 * 3 / 2
        assertTrue(video.length() >= 20L * frame && video.length() % frame == 0L)
        assertEquals(96.toByte(), video.readBytes()[0])
        // The record is created when recording starts, with the chosen category as both its title
        // and its category and with the recording status.
        assertEquals(listOf<Any?>("管道", "管道", "10001", RecordDataUtils.STATUS_RECORDING),
            record.let { listOf(it.title, it.category, it.creater, it.status) })
    }

    @Test
    fun chooserPagesAndPicksByVoiceAndCancelRecordsNothing() {
        say("开始录制")
        say("下一页")
        // The next page holds only the fifth category.
        assertEquals(listOf("仪表"), chooser.curList.map { it.info })
        say("上一页")
        say("阀门")
        assertEquals("阀门", chooser.choseContent)
        // An ordinal word picks by position on the current page: the second entry of the first
        // page is 管道.
        say("第2个")
        assertEquals("管道", chooser.choseContent)
        say("取消")

        assertEquals(View.GONE, chooser.visibility)
        assertEquals(listOf("开始录制", "快速标记", "返回"), bar)
        // Cancelling creates no record at all.
        assertEquals(null, screen.inspectRecord)
    }

    @Test
    fun withoutCategoriesTheChooserStaysClosed() {
        // With an empty category list, the start word toasts instead of opening the chooser.
        HiLeiaPS.getRecordConfig().categoryList = emptyList()
        say("开始录制")
        assertEquals(View.GONE, chooser.visibility)
        assertTrue(toasted("没有可选的分类"))
    }

    @Test
    fun quickMarkOutsideRecordingOnlySaysSo() {
        say("快速标记")
        assertTrue(toasted("当前未在录制"))
        assertEquals(0, screen.markCount)
    }

    @Test
    fun quickMarksCountOnTheRecordWhileRecording() {
        startRecording()
        // Both marks are expected to store this whole-second tick, because no idling happens
        // between taking it and speaking the marks.
        val tick = screen.recordTimeLong / 1000
        say("快速标记")
        assertTrue(awaitIo { screen.markCount == 1 })
        say("快速标记")

        assertTrue(awaitIo { record.markCount == 2 })
        assertTrue(toasted("标记成功"))
        assertEquals(listOf("vr-point" to tick, "vr-point" to tick), RecordDataUtils.getMarks(record.id).map { it.type to it.tick })
        screen.findViewById<View>(R.id.record_button).performClick()
        // The button pressed during recording opens the save dialog, which shows the mark count.
        assertEquals("标记：2", screen.text(R.id.save_dialog_mark))
    }

    @Test
    fun saveStoresTheVideoOnTheRecordAndTheUploadTakesItToTheBackend() {
        startRecording()
        say("快速标记")
        assertTrue(awaitIo { screen.markCount == 1 && record.markCount == 1 })
        screen.findViewById<View>(R.id.record_button).performClick()
        // Read when the dialog opens; the saved duration later equals ms / 1000, so the timer does
        // not advance while the dialog is up.
        val ms = screen.recordTimeLong
        assertEquals(View.VISIBLE, saveDialog.visibility)
        assertEquals(listOf("设备巡检", TimeUtil.formatTimeEndRecord(ms), "标记：1"),
            listOf(R.id.save_dialog_title, R.id.save_dialog_duration, R.id.save_dialog_mark).map { screen.text(it) })
        screen.findViewById<View>(R.id.save_dialog_confirm).performClick()

        // Confirming queues the record, and its duration, mark count and local video path are
        // stored on it.
        assertTrue(awaitIo { record.status == RecordDataUtils.STATUS_QUEUED })
        assertEquals(View.GONE, saveDialog.visibility)
        assertEquals(listOf("开始录制", "快速标记", "返回"), bar)
        assertEquals(listOf<Any?>(ms / 1000, 1, screen.mLocalVideoPath), record.let { listOf(it.duration, it.markCount, it.localVideoFilePath) })
        assertTrue(toasted("录制已结束"))
        val id = record.id
        // Builds the upload service directly and sends one start command; it stops itself once the
        // upload is done.
        val service = Robolectric.buildService(RecordUploadService::class.java).create().startCommand(0, 1).get()
        assertTrue(awaitIo { shadowOf(service).isStoppedBySelf })

        assertEquals(RecordDataUtils.STATUS_UPLOADED, RecordDataUtils.getRecordById(id)!!.status)
        // single() fails unless exactly one upload reached the backend; its video bytes must match
        // the local file.
        val upload = backend.uploads().single()
        assertEquals("设备巡检", upload.title)
        assertArrayEquals(File(screen.mLocalVideoPath).readBytes(), upload.video)
        assertEquals("vr-point", upload.marks[0].asJsonObject["type"].asString)
    }

    @Test
    fun continueByButtonOrVoiceGoesOnRecording() {
        startRecording()
        screen.findViewById<View>(R.id.record_button).performClick()
        // Cancel only hides the dialog; the back word during recording shows it again, and the bar
        // switches to the dialog's words.
        screen.findViewById<View>(R.id.save_dialog_cancel).performClick()
        assertEquals(View.GONE, saveDialog.visibility)
        say("返回")
        assertEquals(View.VISIBLE, saveDialog.visibility)
        assertEquals(listOf("继续录制", "结束并上传", "返回"), bar)
        val ms = screen.recordTimeLong
        say("继续录制")
        idle(Duration.ofSeconds(1))

        assertEquals(View.GONE, saveDialog.visibility)
        // Continuing restarts the timer, so one more idle second makes the time grow.
        assertTrue(screen.recordTimeLong > ms)
        assertEquals(listOf("结束录制", "快速标记", "返回"), bar)
    }

    @Test
    fun saveAndUploadByVoiceStoresTheVideoAndClosesTheScreen() {
        startRecording()
        say("返回")
        val ms = screen.recordTimeLong
        say("结束并上传")

        // Saving by voice finishes the screen; the wait needs the screen closed and the record
        // holding its file path and queued status.
        assertTrue(awaitIo { screen.isFinishing && record.localVideoFilePath != null && record.status == RecordDataUtils.STATUS_QUEUED })
        assertEquals(listOf<Any?>(ms / 1000, screen.mLocalVideoPath, RecordDataUtils.STATUS_QUEUED),
            record.let { listOf(it.duration, it.localVideoFilePath, it.status) })
    }

    @Test
    fun lowStorageShowsTheMemoryDialogInsteadOfTheChooser() {
        // 99 MiB (99 shl 20) is low enough that the button shows the memory dialog and the chooser
        // stays hidden.
        freeSpace(99L shl 20)
        screen.findViewById<View>(R.id.record_button).performClick()
        assertTrue(idleUntil { screen.supportFragmentManager.findFragmentByTag("MemoryLowDialog") != null })
        assertEquals(View.GONE, chooser.visibility)
    }

    @Test
    fun lowStorageWhileRecordingStopsAndSavesIt() {
        startRecording()
        cameraOff()
        freeSpace(99L shl 20)

        // Storage drops to 99 MiB while recording; the screen hides its recording view, queues the
        // record and stores a 10-second duration.
        assertTrue(runUntil(Duration.ofSeconds(30)) { recordingShown() == View.INVISIBLE })
        assertTrue(awaitIo { record.status == RecordDataUtils.STATUS_QUEUED })
        assertEquals(10L, record.duration)
        assertTrue(toasted("录制已结束"))
    }

    @Test
    fun recordingStopsByItselfAtOneHour() {
        startRecording()
        cameraOff()

        // With no frames written, the timer alone ends the recording at 3600 seconds, well inside
        // the two-hour bound.
        assertTrue(runUntil(Duration.ofHours(2)) { recordingShown() == View.INVISIBLE })
        assertTrue(awaitIo { record.status == RecordDataUtils.STATUS_QUEUED })
        assertEquals(3600L, record.duration)
    }

    @Test
    fun failedUploadIsQueuedAgainWhenTheScreenOpens() {
        startRecording()
        screen.findViewById<View>(R.id.record_button).performClick()
        screen.findViewById<View>(R.id.save_dialog_confirm).performClick()
        assertTrue(awaitIo { record.status == RecordDataUtils.STATUS_QUEUED })
        val id = record.id
        // With the backend stopped the upload fails; reopening the launcher must put the failed
        // record back in the queue, and the backend is then started again.
        backend.stop()
        val service = Robolectric.buildService(RecordUploadService::class.java).create().startCommand(0, 1).get()
        assertTrue(awaitIo { shadowOf(service).isStoppedBySelf })
        assertEquals(RecordDataUtils.STATUS_UPLOAD_FAILED, RecordDataUtils.getRecordById(id)!!.status)

        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertTrue(awaitIo { RecordDataUtils.getRecordById(id)!!.status == RecordDataUtils.STATUS_QUEUED })
        backend.start()
    }

    @Test
    fun viewIntentWithActionRecordOpensTheScreenAndABadOneClosesIt() {
        // The view intent must resolve to RecordingActivity through the hileia scheme and the
        // action=record query; a URI without that query, or with another scheme, opens the screen
        // but finishes it at once.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("hileia://app?action=record")).setPackage(app.packageName)
        val resolved = app.packageManager.resolveActivity(view, 0)!!.activityInfo.name
        assertEquals(RecordingActivity::class.java.name, resolved)
        assertFalse(open(view.setClassName(app, resolved)).isFinishing)
        assertTrue(open(Intent(view).setData(Uri.parse("hileia://app"))).isFinishing)
        assertTrue(open(Intent(view).setData(Uri.parse("other://app?action=record"))).isFinishing)
    }

    @Test
    fun hintBarMorePanelListsTheWordsAndATapRunsOne() {
        // The more word opens the panel, which lists the bar's words; tapping the first row runs
        // it as if spoken and closes the panel.
        say("更多")
        val panel = screen.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.more_view).visibility)
        idle()
        val rows = (0 until panel.childCount).map { panel.getChildAt(it).findViewById<TextView>(R.id.tv_command) }
        assertEquals(listOf("开始录制", "快速标记", "返回"), rows.map { it.text.toString() })
        rows[0].performClick()
        assertTrue(idleUntil { chooser.visibility == View.VISIBLE })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.more_view).visibility)
    }
}
