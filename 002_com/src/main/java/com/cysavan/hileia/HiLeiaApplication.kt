package com.cysavan.hileia

import android.app.Application
import android.content.Context
import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.presentation.navigation.DefaultEngine
import com.cysavan.presentation.permission.DefaultFloatPermission
import com.cysavan.publiclib.base.AppManager
import com.cysavan.publiclib.urlmanager.RetrofitUrlManager
import com.drasarex.command.collector.driver.IVoiceCommandDriver
import com.drasarex.command.collector.h100.H100VoiceCommandDriver
import com.drasarex.streamy.toast.ToastUtils
import com.drasarex.streamy.toast.style.IToastStyle
import com.drasarex.streamy.toast.style.impl.ToastH100Style

/**
 * The program's Application: it joins the activity stack, the SDK (with the screens' navigator, float
 * permission and record categories) and the conference engine, points the SDK at the backend and signs the
 * user in with the account of the settings, and gives the libraries the voice-command driver and the toast
 * style of the glasses.
 */
class HiLeiaApplication : Application(), IVoiceCommandDriver.VoiceCommandDriverGenerator, ToastUtils.Style {

    override fun onCreate() {
        super.onCreate()
        AppManager.getAppManager().register(this)
        HiLeiaPS.init(this)
        HiLeiaPS.SDKConfig.navigatorEngine = DefaultEngine.getInstance()
        HiLeiaPS.SDKConfig.floatPermission = DefaultFloatPermission.getInstance()
        HiLeiaPS.getRecordConfig().categoryList = resources.getStringArray(R.array.record_categories).toList()
        val settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        RetrofitUrlManager.getInstance().setGlobalDomain(settings.getString(BACKEND_URL, "") ?: "")
        HiLeiaPS.login(
            settings.getString(ACCOUNT_NO, DEFAULT_NO) ?: DEFAULT_NO,
            settings.getString(ACCOUNT_NAME, getString(R.string.app_name))
        )
    }

    /**
     * The glasses' voice assistant is reached through the H100 driver.
     */
    override fun generateVoiceCommandDriver(context: Context): IVoiceCommandDriver = H100VoiceCommandDriver(context)

    /**
     * Toasts look as on the H100 glasses, whatever the model says.
     */
    override fun createToastStyle(): IToastStyle = ToastH100Style(this)

    companion object {
        /**
         * The settings: the backend's base URL and the signed-in account's number and name.
         */
        const val SETTINGS = "hileia_settings"
        const val BACKEND_URL = "backend_url"
        const val ACCOUNT_NO = "account_no"
        const val ACCOUNT_NAME = "account_name"
        private const val DEFAULT_NO = "10001"
    }
}
