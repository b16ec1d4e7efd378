package com.cysavan.hileiaps.upload

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.cysavan.hileiaps.database.entity.RecordEntity
import com.cysavan.hileiaps.database.utils.RecordDataUtils
import com.cysavan.hileiaps.net.api.apiService
import com.cysavan.hileiaps.service.RecordUploadService
import com.cysavan.publiclib.utils.NetworkUtils
import com.hileia.common.utils.XLog
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/**
 * Uploads one record: its fields, its marks and its video file, marking the record uploading,
 * then uploaded or upload failed.
 */
class RetrofitUploadRequest(private val ctx: Context, private val record: RecordEntity) {

    // set when the owner's end cut the upload off; no status is written after it
    private var cancelled = false

    /**
     * The upload on the io scheduler; it completes in every case. Offline it leaves the record
     * as it is.
     */
    fun upload(): Completable = Completable.defer {
        if (!NetworkUtils.isConnected(ctx)) {
            return@defer Completable.complete()
        }
        setStatus(RecordDataUtils.STATUS_UPLOADING)
        val file = File(record.localVideoFilePath ?: "")
        val video = MultipartBody.Part.createFormData(
            "video", file.name, RequestBody.create(MediaType.parse("video/mp4"), file)
        )
        apiService.uploadRecord(record, RecordDataUtils.getMarks(record.id), video).ignoreElements()
            .doOnComplete { setStatus(RecordDataUtils.STATUS_UPLOADED) }
            .doOnError {
                XLog.e("RetrofitUploadRequest", "upload %d: %s", record.id, it)
                setStatus(RecordDataUtils.STATUS_UPLOAD_FAILED)
            }
            .onErrorComplete()
    }.subscribeOn(Schedulers.io())

    /**
     * Uploads while [owner] lives; if it is destroyed first, the upload stops, cut-off uploads go
     * back to the queue and [RecordUploadService] finishes them.
     */
    fun subscribe(context: Context, owner: LifecycleOwner) {
        val app = context.applicationContext
        lateinit var watcher: LifecycleEventObserver
        val disposable = upload().observeOn(AndroidSchedulers.mainThread())
            .subscribe { owner.lifecycle.removeObserver(watcher) }
        watcher = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && !disposable.isDisposed) {
                synchronized(this) { cancelled = true }
                disposable.dispose()
                Completable.fromAction { RecordDataUtils.resumeAllStatus() }
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe { ContextCompat.startForegroundService(app, Intent(app, RecordUploadService::class.java)) }
            }
        }
        owner.lifecycle.addObserver(watcher)
    }

    private fun setStatus(status: Int) = synchronized(this) {
        if (!cancelled) RecordDataUtils.updateRecordStatus(record, status)
    }
}
