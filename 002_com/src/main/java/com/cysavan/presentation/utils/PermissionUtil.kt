/*
 * Runs the runtime-permission flow for an activity, using state held in the companion object; an
 * instance of the class carries no state. checkPermissions runs on the main thread and keeps only
 * the permissions that are not yet granted. If any remain, it asks the caller for a rationale, and
 * requestPermissions then sends that reduced set to the activity. The activity's result goes to
 * onRequestPermissionResult, which splits denials by whether a rationale can still be shown. Only
 * one request can be tracked at a time, because each checkPermissions call replaces the shared
 * fields.
 */
package com.cysavan.presentation.utils

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

class PermissionUtil{
    interface PermissionResultCallBack{
        fun showRationaleForPermission()
        fun onPermissionGranted()
        fun showNeverAskForPermission(permissions: Array<String>)
        fun showDeniedForPermission(permissions: Array<String>)
    }

    class MyPermissionInfo{
        var name = ""
        var isRationalNeed = true
    }

    companion object {
        /**
         * Created without locking, so the first access should come from a single thread.
         */
        val instance: PermissionUtil by lazy(LazyThreadSafetyMode.NONE) {
            PermissionUtil()
        }

        private var TAG = this.javaClass.simpleName

        private var mRequestCode = 0
        /**
         * Held weakly so a finished screen can be collected, after which every report is skipped.
         * Only checkPermissions sets it, so a report method throws if it runs before that call.
         */
        private lateinit var mPermissionResultCallBack: WeakReference<PermissionResultCallBack>
        /**
         * Holds the ungranted permissions in the same order as the filtered mPermissions, so
         * result index i maps to entry i.
         */
        private var  mPermissionListNeedReq: MutableList<MyPermissionInfo>? = null
        private var mPermissions: Array<out String?>? = null
        private var mActivity: WeakReference<Activity>? = null


        /**
         * Preset permission groups for callers to pass to checkPermissions.
         */
        val recordPermission: Array<String> = arrayOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        val cameraPermission = arrayOf(
            Manifest.permission.CAMERA
        )

        val recordAudioPermission = arrayOf(
            Manifest.permission.RECORD_AUDIO
        )

        val pushPermission = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )

        val locationPermission = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        fun checkPermissions(@NonNull context: Context?, @NonNull permissions: Array<out String?>?, @NonNull requestCode: Int, callBack: PermissionResultCallBack) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw RuntimeException("request permission only can run in MainThread!")
            }
            // An empty array returns before the callback is stored, so none of its methods is ever
            // called.
            if(permissions?.isEmpty() == true) {
                return
            }
            mPermissionResultCallBack = WeakReference(callBack)

            //如果当前版本小于6.0,则不需要请求权限
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // This runs before mPermissions and mRequestCode are assigned, so the previous
                // request state is left in place.
                onGranted()
                return
            }
            mPermissions = permissions
            mRequestCode = requestCode
            // Each call gets a fresh list for the private needToRequest to fill. Reusing the old
            // list would shift the result indices.
            mPermissionListNeedReq = ArrayList<MyPermissionInfo>()

            //当权限没有授权的需要请求的时候
            if (needToRequest(context)) {
                // Nothing is requested here; requestPermissions must be called afterwards to show
                // the system dialog.
                callBack.showRationaleForPermission()
            }
            else {
                //权限都允许了
                onGranted()
            }
        }

        /**
         * Checks any array without touching the shared request state and returns true when at
         * least one permission is not granted.
         */
        fun needToRequest(context: Context?, @NonNull permissions: Array<String>?): Boolean {
            val permissionListNeedReq: MutableList<MyPermissionInfo> = ArrayList<MyPermissionInfo>()
            for (permission in permissions!!) {
                val checkRes = ContextCompat.checkSelfPermission(context!!, permission)
                if (checkRes != PackageManager.PERMISSION_GRANTED) {
                    val info = MyPermissionInfo()
                    info.name = permission
                    permissionListNeedReq.add(info)
                }
            }
            return permissionListNeedReq.size > 0
        }


        /**
         * Collects the ungranted permissions into mPermissionListNeedReq, then narrows
         * mPermissions to their names so that only those are requested. For example, with CAMERA
         * and RECORD_AUDIO where CAMERA is already granted, both end up holding only RECORD_AUDIO.
         * If every permission is granted, mPermissions is left unchanged.
         */
        private fun needToRequest(context: Context?): Boolean {
            var info: MyPermissionInfo
            var checkRes: Int
            for (permission in mPermissions!!) {
                checkRes =
                    ContextCompat.checkSelfPermission(
                        context!!,
                        permission ?: ""
                    )
                if (checkRes != PackageManager.PERMISSION_GRANTED) {
                    info = MyPermissionInfo()
                    info.name = permission ?: ""
                    mPermissionListNeedReq!!.add(info)
                }
            }
            if (mPermissionListNeedReq!!.size > 0) {
                mPermissions = Array(mPermissionListNeedReq!!.size) {
                    this.mPermissionListNeedReq!!.get(it).name
                }
                return true
            }
            else {
                return false
            }
        }



        /**
         * Keeps the activity weakly for the rationale lookup in onRequestPermissionResult. Below
         * Android 6 nothing is requested.
         */
        fun requestPermissions(context: Activity) {
            val activityRef = WeakReference<Activity>(context)
            mActivity = activityRef
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activityRef.get()?.requestPermissions(mPermissions!!, mRequestCode)
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        fun onRequestPermissionResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
        ) {
            // Results for other request codes are ignored, and the pending state stays as it was.
            if (requestCode == mRequestCode) {
                // Empty arrays mean the request was interrupted: nothing was granted.
                var isAllGranted = permissions.isNotEmpty()
                val needRationalPermissionList:MutableList<MyPermissionInfo> = ArrayList<MyPermissionInfo>()
                val deniedPermissionList = ArrayList<MyPermissionInfo>()
                for (i in permissions.indices) {
                    //如果有权限未授予
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        isAllGranted = false
                        // A denial the system will no longer ask about clears isRationalNeed; those go
                        // to showNeverAskForPermission, the rest to showDeniedForPermission.
                        mActivity?.get()?.let {
                            // If the activity has been collected, the default true stays, so the
                            // denial is reported as one that can still be explained.
                            this.mPermissionListNeedReq!![i].isRationalNeed = it.shouldShowRequestPermissionRationale(permissions[i])
                        }
                        if(this.mPermissionListNeedReq!![i].isRationalNeed) {
                            needRationalPermissionList.add(this.mPermissionListNeedReq!![i])
                        }
                        else {
                            deniedPermissionList.add(this.mPermissionListNeedReq!![i])
                        }
                    }
                }
                // Both reports can fire for a single result. For example, GRANTED then DENIED with
                // no rationale sends only the second name to showNeverAskForPermission and skips
                // onPermissionGranted.
                if(needRationalPermissionList.size != 0) {
                    showRational(needRationalPermissionList)
                }
                if(deniedPermissionList.size != 0) {
                    onDenied(deniedPermissionList)
                }
                //请求权限全部被允许
                if (isAllGranted) {
                    onGranted()
                }
            }
        }

        private fun onGranted() {
            mPermissionResultCallBack.get()?.onPermissionGranted()
        }

        private fun onDenied(list: List<MyPermissionInfo>?) {
            if(list != null && !list.isEmpty()) {
                val denyPermissions =  Array(list.size) {
                    list[it].name
                }
                if(denyPermissions.isNotEmpty()){
                    mPermissionResultCallBack.get()?.showNeverAskForPermission(denyPermissions)
                }
            }
        }

        private fun showRational(list: List<MyPermissionInfo>?) {
            if(list != null && !list.isEmpty()) {
                val denyPermissions =  Array(list.size) {
                    list[it].name
                }
                mPermissionResultCallBack.get()?.showDeniedForPermission(denyPermissions)
            }
        }

        /**
         * Opens this app's system details screen, where a permanently blocked permission can be
         * switched on. The new-task flag lets a context that is not an activity start it.
         */
        fun skipAppIfo(context: Context) {
            val localIntent = Intent()
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= 9) {
                localIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                localIntent.setData(Uri.fromParts("package", context.packageName, null));
            } else if (Build.VERSION.SDK_INT <= 8) {
                localIntent.action = Intent.ACTION_VIEW;
                localIntent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
                localIntent.putExtra("com.android.settings.ApplicationPkgName", context.packageName);
            }
            context.startActivity(localIntent);
        }
    }
}
