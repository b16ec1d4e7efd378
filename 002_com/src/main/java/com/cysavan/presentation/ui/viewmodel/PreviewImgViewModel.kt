/*
 * Lists image paths for a file or directory off the main thread and posts them on the
 * "path_notify" bus channel, wrapped in a ReqResult with status 1. A path that does not exist
 * shows a toast and posts nothing. The withoutDir flag is passed through unchanged to
 * FileBrowserUtils.
 */
package com.cysavan.presentation.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cysavan.hileia.R
import com.cysavan.presentation.utils.FileBrowserUtils
import com.cysavan.publiclib.entity.reqresult.ReqResult
import com.cysavan.publiclib.livedatabus.LiveDataBus
import com.cysavan.publiclib.toast.ToastUtils
import com.cysavan.publiclib.utils.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PreviewImgViewModel : ViewModel() {

    fun getFilePath(fileAbsolutePath: String, withoutDir: Boolean = false) {
        // The existence check runs on the calling thread before any coroutine starts.
        if (!FileUtils.isFileExists(fileAbsolutePath)) {
            ToastUtils.show(R.string.not_available)
            return
        }
        // The coroutine runs in viewModelScope, so clearing the ViewModel cancels it and nothing
        // is posted.
        viewModelScope.launch {
            val files = withContext(Dispatchers.IO) {
                getFileList(fileAbsolutePath, withoutDir)
            }
            withContext(Dispatchers.Main) {
                val fileData = ReqResult<ArrayList<String>>()
                fileData.status = 1
                fileData.data = files
                LiveDataBus.get("path_notify")
                    .postValue(fileData)
            }
        }
    }

    private fun getFileList(path: String, withoutDir: Boolean = false): ArrayList<String> {
        return FileBrowserUtils.getImgListByDirPath(path, withoutDir)
    }
}
