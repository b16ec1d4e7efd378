/*
 * Base style that supplies the Application, a root view built once, and bottom gravity with zero
 * offsets by default.
 */
package com.drasarex.streamy.toast.style

import android.app.Application
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.utils.UtilsApp

abstract class AbsToastStyle : IToastStyle {

    protected val application: Application by lazy {
        UtilsApp.getApplicationByReflect() ?: throw IllegalStateException(toStringByVeracityClass())
    }

    /**
     * Final and lazy, so getToastRootView runs at most once per style instance, on first read.
     */
    final override val rootViewByToastStyle: View? by lazy {
        getToastRootView(inflater = LayoutInflater.from(application.applicationContext))
    }

    override val xOffsetByToastStyle = 0

    override val yOffsetByToastStyle = 0

    override val gravityByToastStyle = Gravity.BOTTOM

    protected abstract fun getToastRootView(inflater: LayoutInflater): View

}
