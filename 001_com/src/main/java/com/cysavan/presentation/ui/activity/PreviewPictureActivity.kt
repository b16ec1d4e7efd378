/*
 * Shows a set of images in a pager that moves only on the voice commands "prePage" and "nextPage",
 * not on swipes. requestData checks the channel directory and asks the view model for its file
 * paths. The paths come back on the "path_notify" LiveDataBus channel, which refills the adapter,
 * resets to the first page and registers the two commands. currentPosition is the cursor shared by
 * the page callback and the voice handler, so it must be updated before setCurrentItem is called.
 */
package com.cysavan.presentation.ui.activity

import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.drasarex.command.collector.LifecycleCommand
import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.cysavan.hileia.R
import com.cysavan.presentation.ui.adapter.PhotoAdapter
import com.cysavan.presentation.ui.base.BaseActivity
import com.cysavan.presentation.ui.viewmodel.PreviewImgViewModel
import com.cysavan.publiclib.entity.reqresult.ReqResult
import com.cysavan.publiclib.livedatabus.LiveDataBus
import com.cysavan.publiclib.toast.ToastUtils
import com.cysavan.publiclib.utils.LeiaBoxUtils
import kotlinx.android.synthetic.main.activity_preview_picture.*
import java.io.File

class PreviewPictureActivity : BaseActivity(),IVoiceHandle {

    private lateinit var viewModel: PreviewImgViewModel
    override fun getLayoutId() = R.layout.activity_preview_picture
    private val mFileInfos =  arrayListOf<String>()
    private val adapter: PhotoAdapter by lazy { PhotoAdapter() }
    private var currentPosition = 0

    override fun initView() {
        vp_preview.adapter = adapter
        // With swiping off, only setCurrentItem calls in this class move the pager, which keeps
        // currentPosition in step with the page shown.
        vp_preview.isUserInputEnabled = false
        vp_preview.offscreenPageLimit = 3
        vp_preview.registerOnPageChangeCallback(mOnPageChangeCallback)
    }

    private val mOnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            // Reads currentPosition rather than position, which is correct only because every
            // setCurrentItem call here follows an update of currentPosition; for example, index 2
            // of 5 paths gives 3 and 5.
            num_indicator.text = getString(R.string.num_indicator_text,currentPosition + 1,mFileInfos.size)
        }
    }

    override fun initData() {
        viewModel = ViewModelProvider(this).get(PreviewImgViewModel::class.java)
    }

    override fun initListener() {
        LiveDataBus.get("path_notify").observe(this) { it ->
            if ((it as ReqResult<*>?)?.status == 1) {
                (it.data as ArrayList<String>?)?.let { paths ->
                    mFileInfos.clear()
                    // An empty result still replaces the list, but it only shows a toast and
                    // registers no voice commands.
                    mFileInfos.addAll(paths)
                    adapter.setNewInstance(mFileInfos)
                    if (mFileInfos.isEmpty()) {
                        ToastUtils.show("找不到图片资源")
                    } else {
                        currentPosition = 0
                        vp_preview.setCurrentItem(currentPosition, false)
                        num_indicator.text =
                            getString(R.string.num_indicator_text, currentPosition + 1, mFileInfos.size)
                        // Inside with, this is the LifecycleCommand, so the activity is passed as
                        // this@PreviewPictureActivity; clear() runs before the two registrations,
                        // and registerComplete() runs after them.
                        with(LifecycleCommand(this)){
                            clear()
                            register("prePage", this@PreviewPictureActivity, "上一页")
                            register("nextPage", this@PreviewPictureActivity, "下一页")
                            registerComplete()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        vp_preview.unregisterOnPageChangeCallback(mOnPageChangeCallback)
        unregisterLifeCycleObserver()
        super.onDestroy()
    }

    private fun unregisterLifeCycleObserver(){
        LiveDataBus.get("path_notify").removeObservers(this)
    }

    override fun requestData() {
        // If the directory is missing, no request is made and the screen closes.
        val imgDir = File(LeiaBoxUtils.getSettingManager().channelDir)
        if (!imgDir.exists()) {
            ToastUtils.show("找不到图片资源！")
            finish()
        } else {
            viewModel.getFilePath(LeiaBoxUtils.getSettingManager().channelDir)
        }
    }

    override fun handleVoiceResult(key: Any, command: String): Boolean {
        if (key is String && key == "prePage"){
            // Steps first and undoes the step if it leaves the range; at index 0 it becomes -1 and
            // goes back to 0 with a toast.
            currentPosition--
            if (currentPosition < 0){
                // stay on the first page
                currentPosition++
                ToastUtils.show("已经是第一页了")
            }else{
                vp_preview.setCurrentItem(currentPosition,false)
            }
        }else if(key is String && key == "nextPage"){
            // At the last index, say 4 of 5 items, it becomes 5, which fails the bound and goes
            // back to 4.
            currentPosition++
            if (currentPosition >= adapter.data.size){
                // stay on the last page
                currentPosition--
                ToastUtils.show("已经是最后一页了")
            }else{
                vp_preview.setCurrentItem(currentPosition,false)
            }
        }
        // Returns true for every key, including ones it does not handle.
        return true
    }


}
