/*
 * Three outcomes: granted, denied, or cancel when the permission editor cannot open.
 */
package com.cysavan.publiclib.bgstart.api

/**
 * The outcome of [com.cysavan.publiclib.bgstart.impl.BgStart.requestStartPermission].
 */
interface PermissionListener {
    fun onGranted()
    fun cancel()
    fun onDenied()
}
