/*
 * Runs a landscape camera screen that records an inspection video tied to a RecordEntity, driven
 * by touch and by voice commands. A take moves through integer states: processRecord starts it
 * from SETUP_STATE, startRecordVideo enters RECORDING_STATE, the save dialog pauses into
 * PAUSING_STATE, and the user then resumes, or stops and uploads. While recording, RecordHandler
 * calls updateRecordTime every 100 ms on the main looper, which advances recordTimeLong, checks
 * free storage and ends the take at the time limit. Preview, frames and encoding all go through
 * the view model's surface callback, and addVoiceCommands swaps the active phrase set whenever the
 * screen changes mode.
 */
package com.cysavan.presentation.ui.activity

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.annotation.IntDef
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.activity.viewModels

import com.drasarex.command.collector.LifecycleCommand
import com.hileia.common.utils.XLog
import com.cysavan.hileia.R
import com.cysavan.hileiaps.database.entity.RecordEntity
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.hileiaps.utils.DebugUtils
import com.cysavan.hileiaps.utils.ExtUtils
import com.cysavan.hileiaps.utils.Storage
import com.cysavan.hileiaps.utils.Util
import com.cysavan.hileiaps.utils.VideoFileObserver
import com.cysavan.mediaengine.MediaEngineConstant
import com.cysavan.mediaengine.api.ICameraEngine
import com.cysavan.mediaengine.encoder.MediaEncoder
import com.cysavan.mediaengine.engines.CameraPlugin
import com.cysavan.mediaengine.engines.NativeCameraEngine
import com.cysavan.presentation.Constants
import com.cysavan.presentation.entiry.VoiceCommandBean
import com.cysavan.presentation.ui.adapter.record.VideoSourceItem
import com.cysavan.presentation.ui.base.BaseActivity
import com.cysavan.presentation.ui.viewmodel.RecordViewModel
import com.cysavan.presentation.ui.widget.BadgeImageButton
import com.cysavan.presentation.ui.widget.RecordSurfaceCallback
import com.cysavan.presentation.ui.widget.dialog.EditChooseDialog
import com.cysavan.presentation.ui.widget.dialog.MemoryLowDialog
import com.cysavan.presentation.ui.widget.dialog.SaveRecordDialog
import com.cysavan.presentation.ui.widget.voice.VoicesCommandView
import com.cysavan.presentation.utils.TimeUtil
import com.cysavan.publiclib.storage.SettingShared
import com.cysavan.publiclib.toast.ToastUtils
import com.cysavan.publiclib.utils.DeviceUtil
import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.SoundPlayUtil
import com.cysavan.publiclib.utils.TimeUtils

import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedHashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RecordingActivity : BaseActivity(), VideoFileObserver.OnVideoFileSaved, View.OnClickListener {

    /**
     * Allowed values of mRecordState. The constants are in the companion object, and the
     * annotation exists only in source for lint checks.
     */
    @IntDef(NORMAL_STATE, SETUP_STATE, RECORDING_STATE, PAUSING_STATE, DELETING_STATE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class RecordState

    override fun getLayoutId(): Int {
        return R.layout.activity_recording
    }

    private fun initWindowAttributes() {
        val params = window.attributes
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // 全屏、保持常亮，并在锁屏时点亮屏幕
        params.flags =
            params.flags or (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        // The flags are OR-ed onto the existing ones and the attributes are assigned back, because
        // editing the returned object alone does not update the window.
        window.attributes = params
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature takes effect only before window content is added, so the window
        // setup runs ahead of super.onCreate.
        initWindowAttributes()
        super.onCreate(savedInstanceState)
    }

    /**
     * Current recording phase. startRecordVideo, pauseRecordingVideo and resumeRecordingVideo
     * check it first and return early on a mismatch, so a repeated click or voice command in the
     * wrong phase does nothing.
     */
    @RecordingActivity.RecordState
    var mRecordState: Int = NORMAL_STATE
    /**
     * Set by onBackClick when back is used mid-recording; cleared when recording resumes or the
     * user chooses to end and upload.
     */
    var isQuiting: Boolean = false
    private var orientation: Int = Configuration.ORIENTATION_LANDSCAPE
    var cameraEngine: ICameraEngine? = null
    val mViewModel: RecordViewModel by viewModels()

    /**
     * Found lazily on first use; the trailing !! makes a missing view throw at that point.
     */
    private val voicesCommandView: VoicesCommandView by lazy { VoicesCommandViewLookup(this)()!! }

    var recordTitle = "title"
    private var recordHandler: RecordHandler? = null

    private var mMemoryLowDialog: MemoryLowDialog? = null

    private val lifecycleCommand: LifecycleCommand = LifecycleCommand(this)

    /**
     * True from onStart or onResume until onSaveInstanceState or onStop. startRecordDialog and
     * showLowStorageDlg show their dialogs only while it is true.
     */
    var isStateEnable = false
        private set
    var inspectRecord: RecordEntity? = null;
    /**
     * Returns the bytes of headroom above a 104857600-byte (100 MiB) floor, or -1 below it, and as
     * a side effect sets how often updateRecordTime checks storage. Example: 157286400 bytes (150
     * MiB) falls in the 100–400 MiB band, so checks run every 5000 ms and the result is 52428800;
     * 524288000 bytes selects 10000 ms; 52428800 bytes returns -1 and leaves the interval
     * unchanged.
     */
    fun showStorageWarnWindow(availSize: Long): Long {
        Log.d(TAG, "availSize=$availSize")

        if (availSize > 419430400L) {
            STORAGE_CHECK_TIME_MS = 10000;
        }
        if (availSize <= 419430400L && availSize >= 104857600L) {
            STORAGE_CHECK_TIME_MS = 5000;
        }

        if (availSize < 104857600L) {
            Log.d(TAG, "STORAGE_LOW_100M=104857600")

            return -1;
        }
        Log.d(
            TAG,
            "availSize=$availSize  104857600  ${(availSize - 104857600L)}"
        )


        return (availSize - 104857600L);
    }


    /**
     * Forces landscape, starts the upload work, and attaches the view model's surface callback to
     * the preview SurfaceView so preview follows that surface's lifecycle. The mark badge is
     * zeroed and the timer handler created before the first voice commands are registered.
     */
    override fun initView() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        startUploadService()
        (findViewById<SurfaceView>(R.id.surface_preview)).holder.addCallback(mViewModel.getSurfaceCallback(this))
        (findViewById<BadgeImageButton>(R.id.img_marks))
            .setBadgeColorBackground(
                ContextCompat.getColor(
                    this,
                    R.color.blue_color_level_3
                )
            )
        findViewById<BadgeImageButton>(R.id.img_marks).setBadgeNumber(0)
        // Timer ticks are posted through this handler; while it is null, the ?. calls in the start
        // and resume paths skip scheduling and the clock does not advance.
        recordHandler = RecordHandler(this)
        addVoiceCommands(commonVoiceCommand())
        val recordButton = findViewById<AppCompatImageView>(R.id.record_button)
        recordButton.visibility = View.VISIBLE

    }

    /**
     * Builds the base phrase set: a record phrase, quick mark and back. The record phrase's action
     * depends on its text: one containing "开始" opens the category dialog, and one containing "结束"
     * stops recording. Any other text does nothing. resumeRecordingVideo passes the end-record
     * string so this same slot can act as a stop command.
     */
    fun commonVoiceCommand(recordCommand: String = getString(R.string.bretha_begin_record)) =
        mutableListOf(
            VoiceCommandBean(
                recordCommand,
                null
            ) {
                when {
                    recordCommand.contains("开始") -> {
                        startRecordDialog()
                    }

                    recordCommand.contains("结束") -> {
                        stopRecordingVideo()
                    }

                }
            },

            VoiceCommandBean(
                getString(R.string.quick_mark),
                null
            ) { quickMark() },
            VoiceCommandBean(
                getString(R.string.glass_job_back),
                null
            ) { onBackClick() }
        )

    /**
     * processRecord shows the save dialog while recording, which also pauses. The voice set then
     * becomes continue, end-and-upload and back, where back resumes recording.
     */
    fun voiceEndRecordShowDialog() {
        processRecord()
        addVoiceCommands(
            mutableListOf(
                VoiceCommandBean(getString(R.string.bretha_continue_record), null) {
                    isQuiting = false
                    DismissAndResumeRecordingAgain(this)()
                },
                VoiceCommandBean(getString(R.string.bretha_end_record_and_upload), null) {
                    isQuiting = false
                    endRecordAndDialogTip()
                },
                VoiceCommandBean(getString(R.string.glass_job_back), null) {
                    resumeRecordingVideo()
                })
        )
    }

    fun tripRecord() {
        val recordButton = findViewById<AppCompatImageView>(R.id.record_button)
        recordButton.visibility = View.GONE
        processRecord()
    }

    /**
     * The long and string start times come from the same instant, so they agree. The entity id is
     * filled in asynchronously by createRecordIdForInspect in the lifecycle scope.
     */
    private fun startRecord(recordTitle: String, category: String) {
        inspectRecord = RecordEntity().apply {
            title = recordTitle
            this.category = category
            creater = HiLeiaPS.getCurrentNo()
            createrName = HiLeiaPS.getCurrentName()
        }
        val time = System.currentTimeMillis()
        inspectRecord?.startTimeLong = time
        inspectRecord?.startTime = TimeUtils.milliseconds2String(time)
        inspectRecord?.let {
            lifecycleScope.launch {
                createRecordIdForInspect(it)
            }
        }

    }

    override fun initListener() {
        findViewById<AppCompatImageView>(R.id.record_button).setOnClickListener(this)
    }

    /**
     * lifecycleScope cancels this coroutine when the activity is destroyed.
     */
    private fun startUploadService() {
        lifecycleScope.launch {
            StartUploadServiceWork(this@RecordingActivity).run()
        }
    }

    /**
     * Title and category both take the chosen category. startRecordVideo then begins encoding only
     * if the state is SETUP_STATE.
     */
    fun sureStartRecord(category: String) {
        recordTitle = category
        startRecord(category, category)
        startRecordVideo()
    }

    /**
     * The mark time is sent in whole seconds, for example recordTimeLong 12300 becomes 12. Nothing
     * is sent when there is no inspectRecord.
     */
    private fun sureTextMark(tag: String) {
        inspectRecord?.let {
            mViewModel.textRecord(it.id, recordTitle, tag, recordTimeLong / 1000)
        }
    }

    private fun hideDialog() {
        if (mMemoryLowDialog != null && mMemoryLowDialog!!.isAdded) {
            mMemoryLowDialog?.dismiss()
        }
        mMemoryLowDialog = null
    }

    /**
     * The mark count is not changed here. The addMarkLiveData observer in initData bumps it once
     * the view model reports success.
     */
    private fun markRecord() {
        inspectRecord?.let {
            mViewModel.markRecord(it, recordTitle, recordTimeLong / 1000)
        }
    }

    override fun onClick(v: View) {
        if(v.id == R.id.record_button) {
            processRecord()
        }
    }

    /**
     * RECORDING_STATE opens the save dialog, and SETUP_STATE asks to start a recording. Other
     * states ignore the click.
     */
    private fun processRecord() {
        if(mRecordState == RECORDING_STATE) {
            showSaveRecordDialog()
        }else if(mRecordState == SETUP_STATE) {
            CoroutineScope(Dispatchers.Main).launch {
                requestRecordStart()
            }
        }
    }

    fun quickMark() {
        if(mRecordState == RECORDING_STATE) {
            markRecord()
        }else {
            ToastUtils.show(getString(R.string.not_record_state))
        }
    }

    /**
     * Confirm stops through DismissAndStopRecording and cancel resumes through
     * DismissAndResumeRecording. The dialog shows title, start date, elapsed time and mark count.
     * It then pauses, so the timer is frozen while the dialog is up. The guard means a second call
     * during the same pause returns at once.
     */
    private fun showSaveRecordDialog() {
        if(mRecordState != RECORDING_STATE)return
        (findViewById<SaveRecordDialog>(R.id.endSaveDialog))?.apply {
            setOnCertainButtonClickListener {
                DismissAndStopRecording(this@RecordingActivity)()
            }
        }

        (findViewById<SaveRecordDialog>(R.id.endSaveDialog))?.apply {
            setOnCancelClickListener {
                DismissAndResumeRecording(this@RecordingActivity)()
            }
        }

        (findViewById<SaveRecordDialog>(R.id.endSaveDialog))?.showDialog(
            recordTitle,
            TimeUtils.milliseconds2String(mRecordTimeMillsBeginRecord, TimeUtils.DEFAULT_YMD),
            TimeUtil.formatTimeEndRecord(recordTimeLong),
            markCount
        )

        pauseRecordingVideo()
    }

    /**
     * With an empty category list the user only gets a toast. Otherwise, each category is wrapped
     * in a VideoSourceItem and the dialog is shown, but only while isStateEnable is true.
     */
    fun startRecordDialog() {
        if (HiLeiaPS.getRecordConfig().categoryList.isEmpty()) {
            ToastUtils.show(getString(R.string.no_category_list))
        }else if (isStateEnable) {
            DebugUtils.logI("editChooseDialog showDialog", 1)
            val sourceList = ArrayList<VideoSourceItem>()
            if (HiLeiaPS.getRecordConfig().categoryList.isNotEmpty()) {
                for (category in HiLeiaPS.getRecordConfig().categoryList) {
                    sourceList.add(
                        VideoSourceItem(
                            info = category
                        )
                    )
                }
            }
            // More than one page (four categories) adds previous-page and next-page voice commands.
            startRecordCategoryVoiceCommand(sourceList.count() > 4)
            (findViewById<EditChooseDialog>(R.id.chooseDialog)).showDialog(sourceList)
        }
    }

    /**
     * Commands are built when the dialog reports that it is shown, so they match the page in the
     * dialog's curList at that moment. Each item gets a by-name and a by-number command that mark
     * only that item as selected. Confirm, cancel and back are always added. Example: three items
     * without paging give 3×2+3 = 9 commands; four items with paging give 2+8+3 = 13.
     */
    private fun startRecordCategoryVoiceCommand(needPreAndNextPage: Boolean = false) {
            findViewById<EditChooseDialog>(R.id.chooseDialog).apply {
            setDialogShowListener {
                val commandBeanS = ArrayList<VoiceCommandBean>()
                if (needPreAndNextPage) {
                    commandBeanS.add(
                        VoiceCommandBean(getString(R.string.bretha_last_page), null) {
                            StartRecordCategoryPrePage(this@RecordingActivity)()
                        }
                    )
                    commandBeanS.add(
                        VoiceCommandBean(getString(R.string.bretha_next_page), null) {
                            StartRecordCategoryNextPage(this@RecordingActivity)()
                        }
                    )
                }
                for (i in 0 until curList.count()) {
                    commandBeanS.add(
                        VoiceCommandBean(((curList[i])).info, null) {
                            curList.mapIndexed { index, any ->
                                (curList[index]).selected = index == i
                            }
                            curList.find { any -> any.selected }
                            StartRecordCategoryClickItem(this@RecordingActivity, i)()
                        }
                    )
                    commandBeanS.add(
                        VoiceCommandBean(
                            String.format(getString(R.string.glass_job_kn_index), i + 1), null
                        ) {
                            curList.mapIndexed { index, any ->
                                (curList[index]).selected = index == i
                            }
                            curList.find { any -> any.selected }
                            StartRecordCategoryClickItemByIndex(this@RecordingActivity, i)()

                        }
                    )
                }
                commandBeanS.add(
                    VoiceCommandBean(getString(R.string.confirm), null) {
                        StartRecordCategorySure(this@RecordingActivity)()
                    }
                )
                commandBeanS.add(
                    VoiceCommandBean(getString(R.string.cancel), null) {
                        StartRecordCategoryCancel(this@RecordingActivity)()
                    }
                )
                commandBeanS.add(
                    VoiceCommandBean(getString(R.string.glass_job_back), null) {
                        onBackClick()
                    }
                )
                addVoiceCommands(commandBeanS)
            }
        }
    }

    /**
     * The dialog is created once and reused. If it is already added, the call returns. It is shown
     * only while isStateEnable is true.
     */
    fun showLowStorageDlg() {
        if (null == mMemoryLowDialog) {
            mMemoryLowDialog = MemoryLowDialog(this)
        }

        if (mMemoryLowDialog != null && mMemoryLowDialog!!.isAdded) {
            return
        }
        if (isStateEnable) {
            DebugUtils.logI("showLowStorageDlg showDialog", 1)
            mMemoryLowDialog?.showDialog()
        }
    }

    /**
     * Set only on the non-scheme path of initData; onPause and onResume manage the file observer
     * only when it is true.
     */
    private var mHasPermission = false

    /**
     * An intent that carries a URI scheme goes to handleScheme and skips camera setup, the file
     * observer and the mark observer.
     */
    override fun initData() {
        if (intent != null && intent.data != null && !TextUtils.isEmpty(intent.data!!.scheme)) {
            handleScheme();
        } else {
            mHasPermission = true;
            initCameras();
            mVideoFileObserver = VideoFileObserver(Storage.filePath(), FileObserver.CLOSE_WRITE)
            // Each successful mark bumps markCount, updates the badge and shows a toast. The new
            // count is then written on the IO dispatcher.
            mViewModel.addMarkLiveData.observe(this) {
                if (it) {
                    markCount++
                    findViewById<BadgeImageButton>(R.id.img_marks).setBadgeNumber(markCount)
                    ToastUtils.show(getString(R.string.mark_success))
                    lifecycleScope.launch(Dispatchers.IO) {
                        inspectRecord?.let { record ->
                            mViewModel.updateMarkCount(record.id, markCount)
                        }
                    }
                }
            }
        }
    }

    /**
     * A URL that fails DeviceUtil.schemeValid, or has no action parameter, closes the whole task
     * with finishAffinity. A record action is only logged.
     */
    private fun handleScheme() {
        if (intent.data != null) {
            val uri = intent.data!!
            val url = uri.toString()
            val action = uri.getQueryParameter(Constants.URL_SCHEME_ACTION)
            XLog.e(TAG, "URL:%s, action:%s", url, action);

            if (!DeviceUtil.schemeValid(applicationContext, url)
                || TextUtils.isEmpty(action)
            ) {
                XLog.e(TAG, "参数错误: %s", url);
                finishAffinity();
            } else if (action == Constants.URL_SCHEME_RECORD) {
                DebugUtils.logI("From Scheme:$action", 1)
            }
            return;
        }
    }

    /**
     * The stored call resolution starts the surface callback first. Then a NativeCameraEngine
     * built with false is registered, so openCamera can later fetch it from CameraPlugin.
     */
    private fun initCameras() {
        val resolution: Int = SettingShared.getCallResolution(LeiaBoxUtils.getContext())
        mViewModel.getSurfaceCallback(this).start(resolution)
        val backCamera = NativeCameraEngine(this, false)
        CameraPlugin.getInstance().registerCamera(backCamera)
    }

    /**
     * Starts at 10000 ms, and showStorageWarnWindow may switch it to 5000. It must stay a multiple
     * of TIMERINTERVAL, or the modulo test in updateRecordTime never matches.
     */
    private var STORAGE_CHECK_TIME_MS = 10 * 1000

    /**
     * Set true at each storage check in updateRecordTime and reset in onResume.
     */
    var mPendingUpdateStorageSpace: Boolean = false

    var markCount = 0
    /**
     * Elapsed recording time in ms, built only from 100 ms ticks. Paused time is left out because
     * pausing removes the pending tick.
     */
    var recordTimeLong: Long = 0

    var mLocalVideoPath: String = ""

    private var mVideoFileObserver: VideoFileObserver? = null

    /**
     * Runs only in SETUP_STATE. With no storage path, the record is marked failed and passed to
     * uploadRecord, and the state stays SETUP_STATE. Otherwise, counters and the on-screen clock
     * are reset before encoding starts.
     */
    internal fun startRecordVideo() {
        XLog.i(TAG, "startRecordVideo")
        if(mRecordState != SETUP_STATE)return;
        if (ExtUtils.isNullString(Storage.filePath())) {
            lifecycleScope.launch {
                mViewModel.failRecord(inspectRecord!!.id)
                uploadRecord(inspectRecord!!.id)
            }
        } else {
            mRecordState = RECORDING_STATE
            markCount = 0
            recordTimeLong = 0;
            (findViewById<BadgeImageButton>(R.id.img_marks)).setBadgeNumber(markCount)
            (findViewById<TextView>(R.id.recording_time))?.apply {
                text = "00:00:00"
            }
            (findViewById<ConstraintLayout>(R.id.cl_recording)).visibility = View.VISIBLE
            val videoFilePath = Storage.filePath()
            val videoDirFile = File(videoFilePath!!)
            if (!videoDirFile.exists()) {
                videoDirFile.mkdirs()
            }
            // Produces "<dir>/VIDEO_<record file name>.mp4" inside a directory created above if
            // absent.
            mLocalVideoPath = (videoFilePath + File.separator + "VIDEO_" + Storage.getRecordFileName()
                + ".mp4")
            DebugUtils.logI("startRecordVideo videoPath:" + mLocalVideoPath, 1)

            mViewModel.getSurfaceCallback(this).startRecord(mLocalVideoPath,
                RecordVideoEncoderListener(this))
            // The first tick is queued right after the encoder starts. The wall-clock start then
            // feeds the date shown in the save dialog.
            recordHandler?.sendEmptyMessageDelayed(MSG_UPDATE_RECORDING_TIME, TIMERINTERVAL)
            mRecordTimeMillsBeginRecord = System.currentTimeMillis()
            DebugUtils.logI(
                "startRecordVideo startTime:" + TimeUtils.milliseconds2String(mRecordTimeMillsBeginRecord), 1
            )
        }
    }

    /**
     * The record button and base voice commands are always restored. Teardown happens only from
     * PAUSING_STATE or DELETING_STATE, which is why updateRecordTime pauses before stopping.
     * mRecordState is not changed here.
     */
    fun stopRecordingVideo() {
        val recordButton = findViewById<AppCompatImageView>(R.id.record_button)
        recordButton.visibility = View.VISIBLE
        addVoiceCommands(commonVoiceCommand())
        if (mRecordState != PAUSING_STATE && mRecordState != DELETING_STATE) {
            return;
        } else {
            (findViewById<ConstraintLayout>(R.id.cl_recording)).visibility = View.INVISIBLE
        }
        mRecordTimeMillsBeginRecord = 0
        markCount = 0
        (findViewById<BadgeImageButton>(R.id.img_marks)).setBadgeNumber(markCount)
        DebugUtils.logI("stopRecordingVideo", 1)
        mViewModel.getSurfaceCallback(this).stopRecord()
    }

    /**
     * Order matters: the record is confirmed with its length in seconds, recording is stopped,
     * resume resets the voice set, and the upload is queued before finish. Nothing happens without
     * inspectRecord.
     */
    fun endRecordAndDialogTip() {
        XLog.i(TAG, "endRecordAndDialogTip:$mRecordState")
        lifecycleScope.launch(Dispatchers.Main) {
            inspectRecord?.let{
                mViewModel.sureRecord(recordTitle, recordTimeLong / 1000, it.id)
                stopRecordingVideo()
                resumeRecordingVideo()
                uploadRecord(inspectRecord!!.id)
                finish()
            }
        }
    }

    /**
     * -1L means no record id, and nothing is sent. Otherwise the view model is called on the IO
     * dispatcher.
     */
    fun uploadRecord(uploadId: Long) {
        if (uploadId == -1L) {
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            mViewModel.sureNoCloudRecord(uploadId)
        }
    }

    /**
     * The frame listener is detached and the reference dropped, so openCamera fetches a fresh
     * engine next time.
     */
    private fun closeCamera() {
        XLog.i(TAG, "closeCamera")
        cameraEngine?.closeCamera()
        cameraEngine?.setOnNewFrameListener(null)
        cameraEngine = null
    }

    private var isResourceReleased = false;

    /**
     * While recording, processRecord inside voiceEndRecordShowDialog already shows the dialog and
     * pauses. The following showSaveRecordDialog call then returns at its RECORDING_STATE guard.
     * In any other state, the activity finishes.
     */
    fun onBackClick() {
        if(mRecordState == RECORDING_STATE) {
            isQuiting = true
            voiceEndRecordShowDialog()
            showSaveRecordDialog()
        }else {
            onBackPressed()
        }
    }

    /**
     * Wall-clock ms at which encoding started; reset to 0 on stop.
     */
    private var mRecordTimeMillsBeginRecord: Long = 0

    /**
     * Removing the pending tick freezes recordTimeLong until resumeRecordingVideo queues a new
     * one.
     */
    private fun pauseRecordingVideo() {
        if(mRecordState != RECORDING_STATE)return;
        mRecordState = PAUSING_STATE
        recordHandler?.removeMessages(MSG_UPDATE_RECORDING_TIME)
        DebugUtils.logI("pauseRecordingVideo", 1)
        mViewModel.getSurfaceCallback(this).suspendRecord()
    }

    /**
     * The voice set switches to the end-record variant even when the state check below returns
     * early.
     */
    fun resumeRecordingVideo() {
        addVoiceCommands(commonVoiceCommand(getString(R.string.bretha_end_record)))
        if(mRecordState != PAUSING_STATE)return;
        mRecordState = RECORDING_STATE
        isQuiting = false
        DebugUtils.logI("resumeRecordingVideo", 1)
        recordHandler?.sendEmptyMessageDelayed(MSG_UPDATE_RECORDING_TIME, TIMERINTERVAL)
        mViewModel.getSurfaceCallback(this).continueRecord()
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        finish()

    }

    /**
     * Length of one timer tick and the amount added to recordTimeLong per tick.
     */
    private val TIMERINTERVAL = 100L

    private fun requestAudioFocus(play: Boolean) {
        SoundPlayUtil.getInstance(LeiaBoxUtils.getContext())
            .requestAudioFocus(LeiaBoxUtils.getContext(), play)
    }

    /**
     * Holds the activity weakly, so a queued tick cannot keep a destroyed activity alive. A tick
     * that arrives after collection is dropped, and onDestroy also empties the queue.
     */
    private class RecordHandler(activity: RecordingActivity) : Handler(Looper.getMainLooper()) {
        private val mActivity: WeakReference<RecordingActivity> =
            WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = mActivity.get()
            if (activity != null) {
                when (msg.what) {
                    MSG_UPDATE_RECORDING_TIME -> activity.updateRecordTime()
                }
            }
        }
    }

    private var isPaused = false

    private var mBmpShow: Bitmap? = null

    /**
     * Stops the file observer and clears its callback so saved-file events are not handled while
     * the screen is in the background.
     */
    override fun onPause() {
        DebugUtils.logI("onPause", 1)
        isPaused = true
        Util.releaseWakeLock()
        if (mHasPermission && mVideoFileObserver != null) {
            mVideoFileObserver?.stopWatching()
            mVideoFileObserver?.setVideoSaveCallback(null)
        }
        super.onPause()
    }

    /**
     * Enables dialogs, then on the main dispatcher notifies the view model about the current
     * record before starting the camera and voice help.
     */
    override fun onStart() {
        super.onStart()
        DebugUtils.logI("onStart", 1)
        isStateEnable = true
        CoroutineScope(Dispatchers.Main).launch {
            inspectRecord?.let { mViewModel.onStart(it.id) }
            startCameraOnStart()
            voiceHelp(recordTitle)
        }
    }

    /**
     * Redraws the clock from recordTimeLong and takes audio focus and a wake lock. It also
     * restarts the file observer when initData set it up.
     */
    override fun onResume() {
        DebugUtils.logI("onResume", 1)
        super.onResume()
        isStateEnable = true
        (findViewById<TextView>(R.id.recording_time))?.apply {
            text = TimeUtil.formatTime(recordTimeLong)
        }
        requestAudioFocus(true)
        mPendingUpdateStorageSpace = false
        isPaused = false
        Util.acquireWakeLock(LeiaBoxUtils.getContext())
        if (mHasPermission && mVideoFileObserver != null) {
            mVideoFileObserver?.startWatching()
            mVideoFileObserver?.setVideoSaveCallback(this)
        }
    }

    /**
     * Dialogs are disabled before the state is saved, so none are shown after that point.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        isStateEnable = false
        super.onSaveInstanceState(outState)
    }

    /**
     * The camera is closed only when the surface callback reports it is not recording, so an
     * active take keeps its camera.
     */
    override fun onStop() {
        isStateEnable = false
        super.onStop()
        XLog.i(TAG, "onStop")
        if(!mViewModel.getSurfaceCallback(this).isRecording) {
            cameraEngine?.closeCamera()
        }
    }

    /**
     * releaseResource is guarded by isResourceReleased, so a second release is skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        requestAudioFocus(false)
        hideDialog()
        if (recordHandler != null) {
            recordHandler!!.removeCallbacksAndMessages(null)
        }
        XLog.i(TAG, "onDestroy")
        if (!isResourceReleased) {
            releaseResource()
        }
    }

    /**
     * The camera is closed and the plugin's cameras cleared before recording and the surface
     * callback are stopped.
     */
    private fun releaseResource() {
        XLog.i(TAG, "releaseResource")
        cameraEngine?.closeCamera()
        CameraPlugin.getInstance().clearCamera()
        mViewModel.getSurfaceCallback(this).stopRecord()
        mViewModel.getSurfaceCallback(this).stop()
        isResourceReleased = true;
    }

    /**
     * With no registered engine, it logs and returns with cameraEngine null. Otherwise,
     * orientation and source type are set before the frame listener is attached and the camera
     * opened.
     */
    fun openCamera() {
        cameraEngine = CameraPlugin.getInstance().nextCameraEngine(false)
        if (cameraEngine == null) {
            DebugUtils.loge("switchCamera cameraEngine is null", 1)
            return
        }
        updateOrientation()
        cameraEngine?.setOnNewFrameListener(mViewModel.onFrameListener)
        cameraEngine?.openCamera(SettingShared.getCallResolution(this), SurfaceTexture(-1))
    }

    /**
     * Runs on the UI thread. In both orientations, a NativeCameraEngine selects the landscape
     * front or back source by isFrontCamera, and the engine is set to landscape.
     */
    private fun updateOrientation() {
        XLog.i(TAG, "updateOrientation")
        runOnUiThread {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                XLog.i(TAG, "updateOrientation ORIENTATION_PORTRAIT")
                if (cameraEngine is NativeCameraEngine) {
                    XLog.i(TAG, "updateOrientation NativeCameraEngine")
                    (cameraEngine?.isFrontCamera == true).also {
                        if (it) {
                            mViewModel.getSurfaceCallback(this).updateSource(
                                RecordSurfaceCallback.SourceType.LANDSCAPE_FRONT_CAMERA)
                        } else {
                            mViewModel.getSurfaceCallback(this).updateSource(
                                RecordSurfaceCallback.SourceType.LANDSCAPE_BACK_CAMERA)
                        }
                    }
                }
                cameraEngine?.setOrientation(MediaEngineConstant.ScreenOrientation.LANDSCAPE)
            } else {
                XLog.i(TAG, "updateOrientation ORIENTATION_LANDSCAPE")
                if (cameraEngine is NativeCameraEngine) {
                    XLog.i(TAG, "updateOrientation NativeCameraEngine")
                    (cameraEngine?.isFrontCamera == true).also {
                        if (it) {
                            mViewModel.getSurfaceCallback(this).updateSource(
                                RecordSurfaceCallback.SourceType.LANDSCAPE_FRONT_CAMERA)
                        } else {
                            mViewModel.getSurfaceCallback(this).updateSource(
                                RecordSurfaceCallback.SourceType.LANDSCAPE_BACK_CAMERA)
                        }
                    }
                }
                cameraEngine?.setOrientation(MediaEngineConstant.ScreenOrientation.LANDSCAPE)
            }
        }
    }

    /**
     * Called on CLOSE_WRITE events from the observer. Missing files and events while paused are
     * ignored. Otherwise a thumbnail is built into mBmpShow.
     */
    override fun onVideoFileSaved(path: String) {
        val videoFile = File(path)
        if (!videoFile.exists()) {
            return
        }
        if (isPaused) {
            return
        }
        mBmpShow = Util.createVideoThumbnail(path)
        DebugUtils.logI("onVideoFileSaved:$path", 1)
    }

    /**
     * Called once per tick by RecordHandler. It adds 100 ms, redraws the clock, shows the
     * recording panel if it is hidden, and may check storage or end the take before queueing the
     * next tick.
     */
    private fun updateRecordTime() {
        recordTimeLong += TIMERINTERVAL
        (findViewById<TextView>(R.id.recording_time))?.apply {
            text = TimeUtil.formatTime(recordTimeLong)
        }
        if((findViewById<ConstraintLayout>(R.id.cl_recording)).visibility != View.VISIBLE) {
            (findViewById<ConstraintLayout>(R.id.cl_recording)).visibility = View.VISIBLE
        }
        // With a 10000 ms interval, the check fires on every 100th tick (recordTimeLong 10000,
        // 20000, …). With 5000 ms, it fires on every 50th.
        if (recordTimeLong % STORAGE_CHECK_TIME_MS == 0L) {
            mPendingUpdateStorageSpace = true

            val startCheck = System.nanoTime();
            val bytes = Storage.getAvailableSpace();
            val checkTime = System.nanoTime() - startCheck;
            Log.d("check_storage", "check storage cost:$checkTime")

            val ret = showStorageWarnWindow(bytes);
            if (ret < 0) {
                // exit
                pauseRecordingVideo()
                // Pausing first moves the state to PAUSING_STATE, which stopRecordingVideo
                // requires before it tears anything down.
                stopRecordingVideo()
                return;
            }
        }

        // 录制满一小时自动结束
        if (recordTimeLong >= 3600000L) {
            //执行暂停
            pauseRecordingVideo()
            // 3600000 ms is 36000 ticks. The next tick is not queued on this path, so the clock
            // stops.
            stopRecordingVideo()
            return
        }
        // Re-arming only at the end means every early return above stops the timer.
        recordHandler?.sendEmptyMessageDelayed(MSG_UPDATE_RECORDING_TIME, TIMERINTERVAL)
    }

    /**
     * Replaces the view's command list and clears earlier registrations before registering the new
     * phrases. registerComplete must come last. The LinkedHashSet drops duplicate phrases but
     * keeps their order, and three fixed phrases are always added after the given ones.
     */
    fun addVoiceCommands(commandBeanS: List<VoiceCommandBean>) {
        voicesCommandView.voices = commandBeanS.toMutableList()
        lifecycleCommand.clear()
        val voications = LinkedHashSet<String>()
        commandBeanS.forEach { voications.add(it.command) }
        voications.add(getString(R.string.voice_more))
        voications.add(getString(R.string.voice_close_more))
        voications.add(getString(R.string.bretha_lase_step))
        lifecycleCommand.register(
            "smartPlat",
            voicesCommandView.vHandle,
            *voications.toTypedArray())
        lifecycleCommand.registerComplete();
    }

    /**
     * The state values must match the RecordState annotation. MSG_UPDATE_RECORDING_TIME is the
     * only message RecordHandler handles.
     */
    companion object {
        const val NORMAL_STATE = 0
        const val SETUP_STATE = 1
        const val RECORDING_STATE = 2
        const val PAUSING_STATE = 3
        const val DELETING_STATE = 4

        private const val MSG_UPDATE_RECORDING_TIME = 1
        private const val MSG_RECORDING = 2

        private const val VIDEO_RECORD_MIN_TIME_MS = 2000
    }

}
