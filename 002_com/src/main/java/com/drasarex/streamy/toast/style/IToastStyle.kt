/*
 * Describes a toast's view, placement and how a message is drawn into it.
 */
package com.drasarex.streamy.toast.style

import android.view.View

interface IToastStyle {

    val rootViewByToastStyle: View?

    val xOffsetByToastStyle: Int

    val yOffsetByToastStyle: Int

    val gravityByToastStyle: Int

    fun drawToastMessage(message: CharSequence, extra: List<Any>?)

}
