/*
 * An abstract base activity that pins the font scale to 1, styles the status bar, inflates the
 * subclass layout and holds back data setup until runtime permissions are granted. onCreate runs
 * initialize, which sets the content view, makes the root view fit system windows and calls
 * initView. Each onStart fills requestList and asks for those permissions. Once every permission
 * is granted, initData, initListener and requestData run, guarded by hasInit. mStateSaved records
 * whether instance state has been saved, and onKeyDown uses it to swallow key events.
 */
package com.cysavan.presentation.ui.base

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.hileia.common.utils.XLog
import com.cysavan.hileia.R
import com.cysavan.hileiaps.ui.base.BasePSActivity
import com.cysavan.permission.PermissionKit
import com.cysavan.presentation.navigation.NavigatorBack
import com.cysavan.presentation.utils.StatusBarUtil
import com.cysavan.publiclib.toast.ToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.operators.observable.ObservableJust
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancel

/**
 * Activity基类,抽象出了一些公共方法
 */
abstract class BaseActivity : BasePSActivity(), IActivity {

    open var TAG: String = javaClass.simpleName
        protected set
    /**
     * True from onStop or onSaveInstanceState until the next onCreate, onStart or onResume.
     */
    private var mStateSaved = false
    /**
     * True between onResume and onPause.
     */
    var isResume = false
    /**
     * Permissions gathered by requestPermissionList and requested by requestRealPermission.
     */
    protected val requestList = ArrayList<String>()
    /**
     * Set once the post-permission setup has run, so repeated onStart calls do not repeat it;
     * cleared in onCreate and onDestroy.
     */
    private var hasInit = false

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        initFontScale()
        setStatusBar()
        initialize()
        hasInit=false
        mStateSaved = false
    }

    override fun onStart() {
        XLog.d(TAG,"onStart: ")
        super.onStart()
        requestPermissions()
        // The font scale is applied again here as well as in onCreate.
        initFontScale()
        mStateSaved = false
    }

    /**
     * Forces fontScale to 1 so the system font-size setting does not resize this activity's text.
     */
    private fun initFontScale(){
        val res: Resources = resources
        val config: Configuration = resources.configuration
        config.fontScale = 1f
        res.updateConfiguration(config, res.displayMetrics)
    }

    override fun onStop() {
        XLog.d(TAG,"onStop: ")
        super.onStop()
        mStateSaved = true
    }

    override fun onRestart() {
        XLog.i(TAG,"onRestart: ")
        super.onRestart()
    }

    override fun onResume() {
        XLog.d(TAG,"onResume: ")
        isResume = true
        super.onResume()
        mStateSaved = false
    }

    override fun onPause() {
        XLog.d(TAG,"onPause: ")
        isResume = false
        super.onPause()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mStateSaved = true
    }

    override fun onDestroy() {
        hasInit = false
        XLog.d(TAG, "onDestroy: ")
        super.onDestroy()
        // Cancels coroutines started in this activity's CoroutineScope.
        cancel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While state is saved, the event is reported as handled and the default key handling is
        // skipped.
        return if (!mStateSaved) super.onKeyDown(keyCode, event) else true
    }

    private fun restartApp() {
        XLog.w(TAG, "restartApp")
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    open fun onSwitchToBackground() {
        XLog.i(TAG, "onSwitchToBackground")
        // Moves the whole task to the back, then shows a toast whose text is the label format with
        // the app name filled in.
        moveTaskToBack(true)
        val appName: String = resources.getString(R.string.app_name)
        val format: String = getString(R.string.label_backstage)
        val result: String = String.format(format, appName)
        ToastUtils.show(result)
    }

    open fun setStatusBar() {
        // Status bar styling is applied only on API 23 and above; below that the system default is
        // kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isUseFullScreenMode()) {
                StatusBarUtil.transparencyBar(this)
            } else {
                StatusBarUtil.setStatusBarColor(this, setStatusBarColor())
            }
            if (isUserLightMode()) {
                StatusBarUtil.setLightStatusBar(this, true, isUseFullScreenMode())
            }
        }
    }

    protected open fun isUseFullScreenMode(): Boolean {
        return true
    }

    /**  设置 statusbar 背景色*/
    @ColorRes
    protected open fun setStatusBarColor(): Int {
        return R.color.color_primary_dark
    }

    /**  设置 statusbar 模式：text颜色是深色还是浅色
     * return [true]:深色 [false]:浅色
    */
    protected open fun isUserLightMode(): Boolean {
        return true
    }

    protected open fun initialize() {
        XLog.d(TAG, "initialize: ")
        // The layout must be set before process looks up the content child and before initView
        // touches views.
        setContentView(getLayoutId())
        process()
        initView()
    }

    private fun requestPermissions() {
        requestPermissionList()
        requestRealPermission()
    }

    protected open fun requestPermissionList() {
        requestList.add(Manifest.permission.CAMERA)
        requestList.add(Manifest.permission.RECORD_AUDIO)
        requestList.add(Manifest.permission.READ_PHONE_STATE)
        requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    protected open fun requestRealPermission() {
        if (requestList.isNotEmpty()) {
            // If any permission is refused, showDeniedForPermission closes the activity.
            PermissionKit.init(this)
                    .permissions(requestList)
                    .request { allGranted, guaranteed, denied ->
                        if (!allGranted) {
                            showDeniedForPermission()
                            return@request
                        } else {
                            XLog.i(TAG, "onPermissionGranted")
                            // For example, the first onStart grants and runs initData; after
                            // returning from the home screen, onStart requests again, and this
                            // check returns early so setup does not repeat.
                            if(hasInit) return@request
                            hasInit=true
                            initData()
                            initListener()
                            requestData()
                        }
                    }
        } else {
            // With an empty list, setup runs straight away with no permission prompt.
            XLog.i(TAG, "onPermissionGranted")
            if(hasInit) return
            hasInit=true
            initData()
            initListener()
            requestData()
        }
    }

    protected open fun showDeniedForPermission() {
        XLog.i(TAG, "showDeniedForPermission")
        finish()
        ToastUtils.show(R.string.permission_never_ask_again)
    }

    /**
     * True only after the post-permission setup has run.
     */
    protected fun hasPermission() = hasInit

    @SuppressLint("CheckResult")
    fun finishedDelay(delayMills: Int) {
        XLog.i(TAG, "finishedDelay %d", delayMills)
        // Emits one item after delayMills milliseconds and then navigates back on the main thread;
        // finishedDelay(500) navigates back half a second later. onTerminateDetach drops
        // references to the chain once it terminates.
        ObservableJust("finishedDelay")
                .delay(delayMills.toLong(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .subscribe {
                    NavigatorBack.navigateBackCommon(this)
                }
    }

    @LayoutRes
    protected abstract fun getLayoutId(): Int

    override fun initView() {}

    override fun initData() {}

    override fun initListener() {}

    override fun requestData() {}

    override fun refreshView() {}

    open fun startBackgroundService(intent: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, a service started this way must call startForeground shortly
            // after it starts.
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    @SuppressLint("LogNotTimber")
    override fun onTrimMemory(level: Int) {
        // TRIM_MEMORY_UI_HIDDEN means this app's UI is no longer visible, so a garbage collection
        // is requested.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            System.gc()
        }
        super.onTrimMemory(level)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        NavigatorBack.navigateBackCommon(this)
    }

    private fun process(){
        // Let the root content view respect the system bar insets
        val child = findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
        // child is null only when the content frame has no views.
        child?.fitsSystemWindows = true
    }

    /** 扩展函数 **/
    private inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
        // commitAllowingStateLoss does not throw after onSaveInstanceState, but the transaction
        // can be lost if the activity is later restored.
        beginTransaction().func().commitAllowingStateLoss()
    }

    /**
     * These are member extensions, so they can only be called where this activity is the dispatch
     * receiver, such as inside subclasses.
     */
    fun AppCompatActivity.addFragment(fragment: Fragment, frameId: Int) {
        supportFragmentManager.inTransaction { add(frameId, fragment) }
    }

    fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int) {
        // replace removes any fragments currently in frameId before adding the new one.
        supportFragmentManager.inTransaction { replace(frameId, fragment) }
    }
}
