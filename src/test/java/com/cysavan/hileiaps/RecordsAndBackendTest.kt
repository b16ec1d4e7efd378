/*
 * Exercises the Retrofit api service, the record database helpers and the upload service against
 * BackendServer, an in-process backend. setUp resets ConferenceServer, starts the backend and sets
 * it as the URL manager's global domain, so that apiService calls reach it. tearDown stops the
 * backend. Results arrive on io threads and the main looper, so tests keep them in local variables
 * and read them through await.
 */
package com.cysavan.hileiaps

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.cysavan.hileiaps.database.entity.MarkEntity
import com.cysavan.hileiaps.database.entity.RecordEntity
import com.cysavan.hileiaps.database.utils.RecordDataUtils
import com.cysavan.hileiaps.net.api.AppException
import com.cysavan.hileiaps.net.api.apiService
import com.cysavan.hileiaps.net.model.ContactResponse
import com.cysavan.hileiaps.net.model.StateResponse
import com.cysavan.hileiaps.service.RecordUploadService
import com.cysavan.hileiaps.upload.RetrofitUploadRequest
import com.cysavan.hileiaps.utils.requestObservable
import com.cysavan.publiclib.urlmanager.RetrofitUrlManager
import com.hileia.backend.BackendServer
import com.hileia.common.server.ConferenceServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordsAndBackendTest {

    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        ConferenceServer.reset()
        backend = BackendServer().start()
        RetrofitUrlManager.getInstance().setGlobalDomain(backend.baseUrl())
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    // idles the main looper while the io threads work
    private fun <T> await(value: () -> T?): T {
        // Up to 500 polls with 10 ms sleeps, about 5 s of real time. Each poll runs the tasks due
        // on the main looper. It returns the first non-null value and otherwise throws.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * The entity takes its id from createNewRecord before the status update is applied to that
     * same entity.
     */
    private fun record(title: String, status: Int) = RecordEntity().apply {
        this.title = title
        category = "设备巡检"
        id = RecordDataUtils.createNewRecord(this)
        RecordDataUtils.updateRecordStatus(this, status)
    }

    @Test
    fun apiServiceAnswersContactAndConferenceStateFromConferenceServer() {
        ConferenceServer.addAccount("1001", "张工", "http://host/1001.png", 0)
        ConferenceServer.login("1002", "李工")
        val roomId = ConferenceServer.session(ConferenceServer.peer("1001").callClient()).roomId
        backend.setAutoAnswer(roomId, "1")
        var state: StateResponse? = null
        var contact: ContactResponse? = null
        // Both requests start before either is awaited, so they run side by side. An error
        // callback fails the test with the server's errorMsg.
        requestObservable({ apiService.checkConferenceState(roomId, "1002") }, { state = it }, { fail(it.errorMsg) })
        requestObservable({ apiService.getInfo("1001") }, { contact = it }, { fail(it.errorMsg) })

        val conference = await { state }.conference
        assertEquals(listOf(roomId, "1001", "1"), listOf(conference.id, conference.creater, conference.autoAnswer))
        // The start time must be formatted as yyyy-MM-dd HH:mm:ss.
        assertTrue(conference.startTime!!.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // The caller 1001 comes first and the logged-in 1002 second.
        assertEquals(listOf("1001" to "张工", "1002" to "李工"), conference.members.map { it.memberID to it.memberName })
        assertEquals(ContactResponse("1001", "张工", avatar = "http://host/1001.png"), await { contact })
    }

    @Test
    fun unknownConferenceFailsWithServerMessageAndUnknownContactSucceedsWithoutBody() {
        var error: AppException? = null
        var contactAnswered = false
        requestObservable({ apiService.checkConferenceState("999", "1002") }, { fail() }, { error = it })
        // An unknown contact still goes to the success callback, with a null body.
        requestObservable({ apiService.getInfo("404") }, { assertNull(it); contactAnswered = true }, { fail(it.errorMsg) })
        assertEquals("会议不存在: 999", await { error }.errorMsg)
        // takeIf turns false into null, so await keeps polling until the flag is set.
        await { contactAnswered.takeIf { it } }
    }

    @Test
    fun recordDataUtilsKeepsRecordAndMarksUntilDeleted() {
        val record = record("巡检一", RecordDataUtils.STATUS_RECORDING)
        RecordDataUtils.insertMark(MarkEntity().apply { markedRecordId = record.id; title = "巡检一"; type = "vr-point"; tick = 3 })
        RecordDataUtils.updateMarkCount(record, 1)
        RecordDataUtils.endRecord(record, 90)
        // saveRecordFile returns the record's id for a known record and -1 when the record is
        // null.
        assertEquals(record.id, RecordDataUtils.saveRecordFile(record, "/sdcard/VIDEO_1.mp4"))
        assertEquals(-1L, RecordDataUtils.saveRecordFile(null, "/sdcard/VIDEO_2.mp4"))
        RecordDataUtils.updateRecordStatus(record, RecordDataUtils.STATUS_QUEUED)

        val stored = RecordDataUtils.getRecordById(record.id)!!
        // The status 5 read back is the STATUS_QUEUED set just above.
        assertEquals(
            listOf<Any?>("巡检一", "设备巡检", 90L, 1, "/sdcard/VIDEO_1.mp4", 5),
            listOf(stored.title, stored.category, stored.duration, stored.markCount, stored.localVideoFilePath, stored.status)
        )
        assertEquals(listOf("vr-point" to 3L), RecordDataUtils.getMarks(record.id).map { it.type to it.tick })
        RecordDataUtils.deleteByRecordId(record.id)
        assertNull(RecordDataUtils.getRecordById(record.id))
        assertTrue(RecordDataUtils.getMarks(record.id).isEmpty())
    }

    @Test
    fun resumeAllStatusQueuesCutOffAndFailedUploadsOnly() {
        // Four records with statuses 6, 4, 7 and 2, in that order.
        val ids = listOf(6, 4, 7, 2).map { record("r$it", it).id }
        RecordDataUtils.resumeAllStatus()
        // resumeAllStatus moves 6 and 4 to 5 (queued) and leaves 7 and 2 untouched.
        assertEquals(listOf(5, 5, 7, 2), ids.map { RecordDataUtils.getRecordById(it)!!.status })
        // Only the first two records are queued, returned in insertion order.
        assertEquals(ids.take(2), RecordDataUtils.getQueuedRecords().map { it.id })
    }

    @Test
    fun uploadServiceUploadsQueuedRecordWithMarksAndStops() {
        val video = File(RuntimeEnvironment.getApplication().filesDir, "VIDEO_1.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val record = record("巡检二", RecordDataUtils.STATUS_SAVED)
        RecordDataUtils.saveRecordFile(record, video.path)
        RecordDataUtils.insertMark(MarkEntity().apply { markedRecordId = record.id; title = "巡检二"; type = "vr-text"; description = "漏油" })
        RecordDataUtils.updateRecordStatus(record, RecordDataUtils.STATUS_QUEUED)

        // The service is created and started with flags 0 and start id 1. Its work continues off
        // the main thread.
        val service = Robolectric.buildService(RecordUploadService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        // The service stops itself once the queued record has been uploaded. takeIf keeps await
        // polling until then.
        await { shadowOf(service).isStoppedBySelf.takeIf { it } }

        assertEquals(RecordDataUtils.STATUS_UPLOADED, RecordDataUtils.getRecordById(record.id)!!.status)
        // Exactly one upload reached the backend, carrying the record's fields, the file's name
        // and its three bytes.
        val upload = backend.uploads().single()
        assertEquals(listOf("巡检二", "设备巡检", "VIDEO_1.mp4"), listOf(upload.title, upload.category, upload.videoName))
        assertArrayEquals(byteArrayOf(1, 2, 3), upload.video)
        // Marks travel as a JSON array. The first mark keeps its description.
        assertEquals("漏油", upload.marks[0].asJsonObject["description"].asString)
    }

    @Test
    fun uploadCutOffByOwnersDestroyIsQueuedForTheService() {
        val app = RuntimeEnvironment.getApplication()
        val record = record("巡检三", RecordDataUtils.STATUS_QUEUED)
        // A minimal lifecycle owner that starts RESUMED. Moving it to DESTROYED below cuts the
        // upload off.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override fun getLifecycle() = registry
        }
        RetrofitUploadRequest(app, record).subscribe(context = app, owner = owner)
        owner.registry.currentState = Lifecycle.State.DESTROYED

        // Destroying the owner hands the record to RecordUploadService. The record stays queued
        // and nothing reaches the backend.
        assertEquals(RecordUploadService::class.java.name, await { shadowOf(app).nextStartedService }.component!!.className)
        assertEquals(RecordDataUtils.STATUS_QUEUED, RecordDataUtils.getRecordById(record.id)!!.status)
        assertTrue(backend.uploads().isEmpty())
    }
}
