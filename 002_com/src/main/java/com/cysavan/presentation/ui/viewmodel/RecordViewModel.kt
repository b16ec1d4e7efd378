/*
 * Keeps the recording screen's state: it owns one recording surface callback and one camera frame
 * listener that feeds camera frames into it, and it writes record and mark changes through
 * RecordDataUtils. The screen must call getSurfaceCallback before frames can reach a recorder,
 * because until then the frame listener has nowhere to send them. Record status changes run on the
 * IO dispatcher as suspend calls. Mark inserts are launched in viewModelScope and then signal
 * addMarkLiveData.
 */
package com.cysavan.presentation.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.hileia.common.utils.XLog
import com.cysavan.hileiaps.database.entity.MarkEntity
import com.cysavan.hileiaps.database.entity.RecordEntity
import com.cysavan.hileiaps.database.utils.RecordDataUtils
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.service.RecordUploadService
import com.cysavan.mediaengine.MediaEngineConstant
import com.cysavan.mediaengine.api.ICameraEngine
import com.cysavan.mediaengine.vslam.SlamInfo
import com.cysavan.presentation.Constants
import com.cysavan.presentation.ui.widget.RecordSurfaceCallback
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.TimeUtils
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordViewModel : ViewModel() {


    companion object {
        private const val TAG = "RecordViewModel"
    }

    /**
     * Only true is ever posted here, once after each mark insert from markRecord or textRecord, so
     * observers can treat any emission as "a mark was added".
     */
    var addMarkLiveData = MutableLiveData<Boolean>()
    /**
     * Creates a single OnNewFrame on first access and returns that same instance afterwards.
     */
    val onFrameListener: ICameraEngine.OnNewFrameListener
        get() {
            if (frameListener == null) {
                frameListener = OnNewFrame()
            }
            return frameListener!!
        }
    private var surfaceCallback: RecordSurfaceCallback? = null

    private var frameListener: OnNewFrame? = null

    /**
     * The callback is built only on the first call, with the root directory from the setting
     * manager. Later calls return that same instance whatever context they pass, so the first
     * context is the one kept.
     */
    fun getSurfaceCallback(context: Context): RecordSurfaceCallback {
        if (surfaceCallback == null) {
            val rootDir = LeiaBoxUtils.getSettingManager().rootDir
            surfaceCallback = RecordSurfaceCallback(context, rootDir)
        }
        return surfaceCallback!!
    }

    private val compositeDisposable = CompositeDisposable()

    // Forwards camera frames to the recording surface callback, if one exists.
    inner class OnNewFrame : ICameraEngine.OnNewFrameListener {
        // The byte length comes from the array itself, the frame is stamped with the wall-clock
        // milliseconds at arrival, and an empty SlamInfo is attached. The rotation argument is not
        // passed on.
        override fun onNewFrame(data: ByteArray, width: Int, height: Int, rotation: Int) {
            surfaceCallback?.inputVideoFrame(
                data,
                data.size,
                width,
                height,
                MediaEngineConstant.VideoFMT.VIDEO_FMT_NV21,
                MediaEngineConstant.MirrorMode.VIDEO_MIRROR_MODE_DISABLED,
                System.currentTimeMillis(),
                SlamInfo()
            )
        }

        override fun onTextureFrame(
            surfaceTexture: SurfaceTexture?,
            matrix: FloatArray?,
            width: Int,
            height: Int,
            rotation: Int
        ) {
            // The texture path sends 0 as the second argument and the OES texture format, with the
            // same arrival timestamp. Rotation is not passed on here either.
            surfaceCallback?.inputVideoFrameGLES(
                surfaceTexture,
                0,
                matrix,
                width,
                height,
                MediaEngineConstant.VideoFMT.VIDEO_FMT_TEXTURE_OES,
                MediaEngineConstant.MirrorMode.VIDEO_MIRROR_MODE_DISABLED,
                System.currentTimeMillis()
            )
        }

        override fun onError(error: Int) {
            XLog.i(TAG, "onError: %d", error)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes the composite when the view model is cleared.
        compositeDisposable.dispose()
    }

    fun updateUploadStatus() {
    }

    /**
     * Back on the screen: a record still marked as recording while nothing records any more was cut
     * off, and fails.
     */
    suspend fun onStart(id: Long) = withContext(Dispatchers.IO) {
        // An unknown id returns without any change.
        val record = RecordDataUtils.getRecordById(id) ?: return@withContext
        // Because the check is != true, a missing callback counts as not recording. A record still
        // in recording state when no callback was ever created is therefore also set to failed.
        if (record.status == RecordDataUtils.STATUS_RECORDING && surfaceCallback?.isRecording != true) {
            RecordDataUtils.updateRecordStatus(record, RecordDataUtils.STATUS_FAILED)
        }
    }

    suspend fun failRecord(id: Long) = withContext(Dispatchers.IO) {
        RecordDataUtils.updateRecordStatus(RecordDataUtils.getRecordById(id), RecordDataUtils.STATUS_FAILED)
    }

    /**
     * The recording of record [id] ended: its [title] and length in seconds are kept.
     */
    suspend fun sureRecord(title: String, durationSec: Long, id: Long) = withContext(Dispatchers.IO) {
        // An unknown id saves nothing. The title is set on the entity before it is handed to
        // endRecord together with the duration.
        RecordDataUtils.getRecordById(id)?.let {
            it.title = title
            RecordDataUtils.endRecord(it, durationSec)
        }
    }

    /**
     * Record [id] is not on the server yet: it joins the upload queue, which the upload service works off.
     */
    suspend fun sureNoCloudRecord(id: Long) {
        // The queued status is written and this call waits for it before the service starts. The
        // upload service can therefore already see the record in the queue. The service is started
        // with the context from LeiaBoxUtils rather than a screen context.
        withContext(Dispatchers.IO) {
            RecordDataUtils.updateRecordStatus(RecordDataUtils.getRecordById(id), RecordDataUtils.STATUS_QUEUED)
        }
        val context = LeiaBoxUtils.getContext()
        ContextCompat.startForegroundService(context, Intent(context, RecordUploadService::class.java))
    }

    suspend fun updateMarkCount(id: Long, count: Int) = withContext(Dispatchers.IO) {
        RecordDataUtils.updateMarkCount(RecordDataUtils.getRecordById(id), count)
    }

    /**
     * Inserts a point mark at position tick with an empty description. The creator number, name
     * and token are read from HiLeiaPS at insert time. Observers are signalled only after the
     * insert has finished.
     */
    fun markRecord(record: RecordEntity, title: String, tick: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                RecordDataUtils.insertMark(MarkEntity().apply {
                    markedRecordId = record.id
                    this.title = title
                    type = Constants.MARK_TYPE_POINT
                    description = ""
                    clientTime = TimeUtils.getCurTimeString()
                    creater = HiLeiaPS.currentNo
                    createrName = HiLeiaPS.currentName
                    token = HiLeiaPS.getSDKConfig().token
                    this.tick = tick
                })
            }
            withContext(Dispatchers.Main) {
                addMarkLiveData.postValue(true)
            }
        }

    }

    /**
     * Same flow as markRecord, but it stores a text mark that carries the given description. It
     * takes the record id directly instead of an entity.
     */
    fun textRecord(recordId: Long, title: String, description: String, tick: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                RecordDataUtils.insertMark(
                    MarkEntity().apply {
                        markedRecordId = recordId
                        this.title = title
                        this.description = description
                        type = Constants.MARK_TYPE_TEXT
                        clientTime = TimeUtils.getCurTimeString()
                        creater = HiLeiaPS.currentNo
                        createrName = HiLeiaPS.currentName
                        token = HiLeiaPS.getSDKConfig().token
                        this.tick = tick
                    }
                )
            }
            withContext(Dispatchers.Main) {
                addMarkLiveData.postValue(true)
            }
        }
    }

}
