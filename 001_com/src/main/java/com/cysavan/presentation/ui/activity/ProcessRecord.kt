/*
 * Gates the start of recording: it returns early if the surface callback is already recording,
 * suspends for record permissions, then checks free storage before opening the start dialog. A
 * denied permission arrives as an exception and becomes a toast; a negative storage-warning result
 * shows the low-storage dialog instead.
 */
package com.cysavan.presentation.ui.activity

import android.util.Log
import com.cysavan.hileia.R
import com.cysavan.hileiaps.utils.Storage
import com.cysavan.presentation.utils.PermissionUtil
import com.cysavan.publiclib.toast.ToastUtils
import com.cysavan.publiclib.utils.permissions.InlineRequestPermissionException
import com.cysavan.publiclib.utils.permissions.requestPermissionsForResult

internal suspend fun RecordingActivity.requestRecordStart() {
    try {
        if (mViewModel.getSurfaceCallback(this).isRecording) return
        requestPermissionsForResult(this, *PermissionUtil.recordPermission)
        //可使用空间大小检查
        val mStorageSpaceBytes = Storage.getAvailableSpace()
        Log.d(TAG, "check disk size=$mStorageSpaceBytes");

        mPendingUpdateStorageSpace = false;

        val ret = showStorageWarnWindow( mStorageSpaceBytes);
        Log.d(TAG, "ret=$ret:");
        if (ret < 0) {
            showLowStorageDlg();
            return;
        }
        startRecordDialog()
    } catch (e: InlineRequestPermissionException) {
        ToastUtils.show(R.string.permission_denied)
    }
}
