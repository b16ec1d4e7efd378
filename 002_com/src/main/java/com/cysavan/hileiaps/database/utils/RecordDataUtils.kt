package com.cysavan.hileiaps.database.utils

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cysavan.hileiaps.database.entity.MarkEntity
import com.cysavan.hileiaps.database.entity.RecordEntity
import com.cysavan.publiclib.utils.LeiaBoxUtils

/**
 * The inspection records and their marks, in the app's SQLite database. Blocking: call off the
 * main thread.
 *
 * A record's status:
 * - 0 [STATUS_RECORDING]: created, the video is being recorded
 * - 1 [STATUS_ENDED]: recording ended, duration known
 * - 2 [STATUS_SAVED]: the video file is saved
 * - 3 [STATUS_FAILED]: the recording failed
 * - 4 [STATUS_UPLOAD_FAILED]: the last upload failed
 * - 5 [STATUS_QUEUED]: waiting for upload
 * - 6 [STATUS_UPLOADING]: being uploaded
 * - 7 [STATUS_UPLOADED]: on the server
 */
object RecordDataUtils {
    const val STATUS_RECORDING = 0
    const val STATUS_ENDED = 1
    const val STATUS_SAVED = 2
    const val STATUS_FAILED = 3
    const val STATUS_UPLOAD_FAILED = 4
    const val STATUS_QUEUED = 5
    const val STATUS_UPLOADING = 6
    const val STATUS_UPLOADED = 7

    private class Helper(val context: Context) : SQLiteOpenHelper(context, "record.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE record (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, category TEXT, " +
                    "creater TEXT, createrName TEXT, startTimeLong INTEGER, startTime TEXT, duration INTEGER, " +
                    "localVideoFilePath TEXT, markCount INTEGER, status INTEGER)"
            )
            db.execSQL(
                "CREATE TABLE mark (id INTEGER PRIMARY KEY AUTOINCREMENT, markedRecordId INTEGER, title TEXT, " +
                    "type TEXT, description TEXT, clientTime TEXT, creater TEXT, createrName TEXT, token TEXT, tick INTEGER)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    private var helper: Helper? = null

    // one helper per application
    private val db: SQLiteDatabase
        @Synchronized get() {
            val context = LeiaBoxUtils.getContext()
            if (helper?.context != context) {
                helper = Helper(context)
            }
            return helper!!.writableDatabase
        }

    /** Stores a new record as recording; returns its id. */
    fun createNewRecord(record: RecordEntity): Long {
        record.status = STATUS_RECORDING
        return db.insert("record", null, values(record))
    }

    /** Records the duration (seconds) of an ended recording. */
    fun endRecord(record: RecordEntity?, durationSec: Long): RecordEntity? {
        record ?: return null
        record.duration = durationSec
        record.status = STATUS_ENDED
        update(record, "title", "duration", "status")
        return record
    }

    /** Records the video file of an ended recording; returns the id to upload it by, -1 for none. */
    fun saveRecordFile(record: RecordEntity?, path: String): Long {
        record ?: return -1
        record.localVideoFilePath = path
        record.status = STATUS_SAVED
        update(record, "localVideoFilePath", "status")
        return record.id
    }

    fun updateMarkCount(record: RecordEntity?, count: Int) {
        record ?: return
        record.markCount = count
        update(record, "markCount")
    }

    fun updateRecordStatus(record: RecordEntity?, status: Int) {
        record ?: return
        record.status = status
        update(record, "status")
    }

    fun deleteByRecordId(id: Long) {
        val args = arrayOf(id.toString())
        db.delete("mark", "markedRecordId = ?", args)
        db.delete("record", "id = ?", args)
    }

    fun insertMark(mark: MarkEntity) {
        db.insert("mark", null, ContentValues().apply {
            put("markedRecordId", mark.markedRecordId)
            put("title", mark.title)
            put("type", mark.type)
            put("description", mark.description)
            put("clientTime", mark.clientTime)
            put("creater", mark.creater)
            put("createrName", mark.createrName)
            put("token", mark.token)
            put("tick", mark.tick)
        })
    }

    /** Puts uploads cut off or failed back in the upload queue. */
    fun resumeAllStatus() {
        db.update(
            "record", ContentValues().apply { put("status", STATUS_QUEUED) }, "status IN (?, ?)",
            arrayOf(STATUS_UPLOADING.toString(), STATUS_UPLOAD_FAILED.toString())
        )
    }

    fun getRecordById(id: Long): RecordEntity? =
        records("SELECT * FROM record WHERE id = ?", id.toString()).firstOrNull()

    /** The records waiting for upload, oldest first. */
    fun getQueuedRecords(): List<RecordEntity> =
        records("SELECT * FROM record WHERE status = ? ORDER BY id", STATUS_QUEUED.toString())

    /** A record's marks in the order they were made. */
    fun getMarks(recordId: Long): List<MarkEntity> =
        rows("SELECT * FROM mark WHERE markedRecordId = ? ORDER BY id", recordId.toString()) { c ->
            MarkEntity().apply {
                markedRecordId = c.getLong(c.getColumnIndexOrThrow("markedRecordId"))
                title = c.string("title") ?: ""
                type = c.string("type") ?: ""
                description = c.string("description") ?: ""
                clientTime = c.string("clientTime") ?: ""
                creater = c.string("creater")
                createrName = c.string("createrName")
                token = c.string("token")
                tick = c.getLong(c.getColumnIndexOrThrow("tick"))
            }
        }

    // Writes only [columns]: what other copies of the record wrote (the screen's copy and the
    // database's both change it) stays.
    private fun update(record: RecordEntity, vararg columns: String) {
        val values = values(record)
        values.keySet().filter { it !in columns }.forEach { values.remove(it) }
        db.update("record", values, "id = ?", arrayOf(record.id.toString()))
    }

    private fun values(record: RecordEntity) = ContentValues().apply {
        put("title", record.title)
        put("category", record.category)
        put("creater", record.creater)
        put("createrName", record.createrName)
        put("startTimeLong", record.startTimeLong)
        put("startTime", record.startTime)
        put("duration", record.duration)
        put("localVideoFilePath", record.localVideoFilePath)
        put("markCount", record.markCount)
        put("status", record.status)
    }

    private fun records(sql: String, arg: String): List<RecordEntity> =
        rows(sql, arg) { c ->
            RecordEntity().apply {
                id = c.getLong(c.getColumnIndexOrThrow("id"))
                title = c.string("title") ?: ""
                category = c.string("category") ?: ""
                creater = c.string("creater")
                createrName = c.string("createrName")
                startTimeLong = c.getLong(c.getColumnIndexOrThrow("startTimeLong"))
                startTime = c.string("startTime") ?: ""
                duration = c.getLong(c.getColumnIndexOrThrow("duration"))
                localVideoFilePath = c.string("localVideoFilePath")
                markCount = c.getInt(c.getColumnIndexOrThrow("markCount"))
                status = c.getInt(c.getColumnIndexOrThrow("status"))
            }
        }

    /** Every row the query finds, each read by [row]. */
    private fun <T> rows(sql: String, arg: String, row: (Cursor) -> T): List<T> =
        db.rawQuery(sql, arrayOf(arg)).use { c -> generateSequence { if (c.moveToNext()) c else null }.map(row).toList() }

    private fun Cursor.string(column: String): String? = getString(getColumnIndexOrThrow(column))
}
