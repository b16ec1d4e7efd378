package com.cysavan.hileiaps.manager.interfaces

import android.app.Activity

/**
 * The overlay permission check the host hands to the SDK (see HiLeiaPS.SDKConfig.floatPermission).
 */
interface IFloatPermission {
    fun checkPermission(activity: Activity)
}
