/*
 * Runs as a foreground service that reads the queued records from RecordDataUtils on an io thread
 * and uploads them one at a time through RetrofitUploadRequest. Each upload finishes before the
 * next begins. When the chain ends, by success or at the first failed upload, the service stops
 * itself on the main thread.
 */
package com.cysavan.hileiaps.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.cysavan.hileia.R
import com.cysavan.hileiaps.database.utils.RecordDataUtils
import com.cysavan.hileiaps.upload.RetrofitUploadRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Uploads every record waiting in the queue, one after the other, in the foreground; stops when
 * the queue is done.
 */
class RecordUploadService : Service() {

    private var uploads: Disposable? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from Android O, so older versions post the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL, "巡检记录上传", NotificationManager.IMPORTANCE_LOW)
            )
        }
        startForeground(
            NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("正在上传巡检记录")
                .build()
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A new chain is built only when none is running, so repeated starts never run two chains
        // at once.
        if (uploads == null || uploads!!.isDisposed) {
            uploads = Observable.fromCallable { RecordDataUtils.getQueuedRecords() }
                .flatMapIterable { it }
                .concatMapCompletable { RetrofitUploadRequest(this, it).upload() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ stopSelf() }, { stopSelf() })
        }
        // If the system kills the service it is not restarted, and the queue waits for the next
        // start.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        uploads?.dispose()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "record_upload"
        private const val NOTIFICATION_ID = 0x5250
    }
}
